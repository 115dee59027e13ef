package com.nx.android.domain

/** An update or DLC title the build picked up (`gameinfo --json`). */
data class GameFile(
    val version: String = "",
    val name: String = "",
    val folder: String = "",
)
