package com.nx.android.feature.logs

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Prepends the bytes between [start] and the current offset to the content and stops following. */
suspend fun loadEarlier(
    start: Long,
    readRange: suspend (Long, Int) -> String,
    offset: MutableLongState,
    following: MutableState<Boolean>,
    content: MutableState<String>,
) {
    // The read length comes from the current offset, so this must run before offset moves to
    // start.
    val added = withContext(Dispatchers.IO) {
        readEarlier(readRange, start, offset)
    }
    following.value = false
    content.value = added + content.value
    // Offset now marks where content begins.
    offset.longValue = start
}
