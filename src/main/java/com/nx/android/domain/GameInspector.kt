package com.nx.android.domain

/** Inspects a game file with the given keys. */
interface GameInspector {
    /**
     * Returns a GameInfo rather than null, unlike GameInfoJson.decode.
     */
    suspend fun inspect(
        gameFile: String,
        keys: String,
    ): GameInfo
}
