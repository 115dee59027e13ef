package com.nx.android.feature.logs

/** Reads up to 65536 bytes starting at byte offset [start]. */
suspend fun readChunk(
    readRange: suspend (Long, Int) -> String,
    start: Long,
): String = readRange(start, PAGE_BYTES)
