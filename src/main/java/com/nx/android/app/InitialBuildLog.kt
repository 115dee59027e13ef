package com.nx.android.app

/** Initial build-log text plus its source range. */
data class InitialBuildLog(
    /** Loaded log text. */
    val text: String,
    /** Source byte offset where loading began. */
    val offset: Long,
    /** Observed source byte length. */
    val length: Long,
)
