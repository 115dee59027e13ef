package com.nx.android.feature.logs

/** Measures the length of a log file/source. */
suspend fun measureLength(latestLength: suspend () -> Long): Long = latestLength()
