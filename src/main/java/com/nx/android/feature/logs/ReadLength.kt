package com.nx.android.feature.logs

/** Measures the length of a log file/source. */
suspend fun readLength(latestLength: suspend () -> Long): Long = latestLength()
