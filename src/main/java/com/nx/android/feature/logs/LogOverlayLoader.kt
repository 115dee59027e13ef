package com.nx.android.feature.logs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Подгружает следующий чанк лога на IO-диспетчере, снимает следование
 * и дописывает прочитанное к контенту.
 */
internal suspend fun loadNextChunk(
    readRange: suspend (offset: Long, length: Int) -> String?,
    nextOffset: Long,
    size: Int,
    following: MutableState<Boolean>,
    content: MutableState<String>,
) {
    // Only the read runs on the IO dispatcher; the state writes below happen after it returns,
    // back in the caller's context.
    val more = withContext(Dispatchers.IO) {
        readRange(nextOffset, size)
    }
    following.value = false
    // A read that returns nothing adds nothing.
    content.value = content.value + more.orEmpty()
}
