package com.nx.android.domain

/**
 * The per-game launch settings, persisted under the game's title id.
 *
 * `sharedFont` is the chosen font file's name; "" by default.
 * `aliasHeadroom` defaults to -1.
 * `mtReplay` defaults to off.
 */
data class GameConfig(
    val touch: Boolean = false,
    val fps60: Boolean = false,
    val experimental: Boolean = false,
    val aliasHeadroom: Int = ALIAS_AUTO,
    val sharedFont: String = "",
    val mtReplay: Boolean = false,
)
