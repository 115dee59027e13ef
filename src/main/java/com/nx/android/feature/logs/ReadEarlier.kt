package com.nx.android.feature.logs

import androidx.compose.runtime.MutableLongState

/** Reads the bytes from [start] up to the current [offset] position. */
suspend fun readEarlier(
    readRange: suspend (Long, Int) -> String,
    start: Long,
    offset: MutableLongState,
): String = readRange(start, (offset.longValue - start).toInt())
