package com.nx.android.domain

/**
 * What a game needs to boot, and whether it will — the structured form of `gameinfo --json`.
 */
data class GameInfo(
    val titleId: String = "",
    val name: String = "",
    val status: GameProfileStatus = GameProfileStatus.UNSUPPORTED,
    val supported: Boolean = false,
    val experimental: Boolean = false,
    val reason: String = "",
    /** The base version the pack targets, e.g. "1.0.0". Empty when the profile has no opinion. */
    val base: String = "",
    val updates: List<GameFile> = emptyList(),
    val dlc: List<GameFile> = emptyList(),
    /** The pack revision this title's profile was written against. */
    val packVersion: String = "",
)
