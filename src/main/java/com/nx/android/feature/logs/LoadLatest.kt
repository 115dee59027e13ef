package com.nx.android.feature.logs

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the most recent 65536 bytes of the current log source, updates the
 * content, offset, length and following state, and scrolls to the end.
 */
suspend fun loadLatest(
    scroll: ScrollState,
    latestLength: suspend () -> Long,
    readRange: suspend (Long, Int) -> String,
    content: MutableState<String>,
    offset: MutableLongState,
    fileLength: MutableLongState,
    following: MutableState<Boolean>,
) {
    val len = withContext(Dispatchers.IO) { measureLength(latestLength) }
    // Start at the tail: the last 65536 bytes, or the whole source if it is shorter.
    val start = (len - PAGE_BYTES).coerceAtLeast(0L)
    // For a 100000-byte source, start is 34464, so the chunk covers only the tail.
    val chunk = withContext(Dispatchers.IO) { readChunk(readRange, start) }
    content.value = chunk
    offset.longValue = start
    fileLength.longValue = len
    following.value = true
    // ScrollState clamps Int.MAX_VALUE to its maximum, so this lands at the bottom.
    scroll.scrollTo(Int.MAX_VALUE)
}
