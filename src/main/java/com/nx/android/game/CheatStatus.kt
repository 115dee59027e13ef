package com.nx.android.game

/**
 * Cheat state reported by the host: whether cheats are downloaded, the
 * download state, the credit text and whether a download is possible.
 */
data class CheatStatus(
    val downloaded: Boolean = false,
    val download: CheatDownload = CheatDownload.NONE,
    val credit: String = "",
    val canDownload: Boolean = false,
)
