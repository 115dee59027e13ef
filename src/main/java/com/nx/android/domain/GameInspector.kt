package com.nx.android.domain

/** Inspects a game file with the given keys. */
interface GameInspector {
    /**
     * Null when the tool can't be launched or its output decodes to nothing, as GameInfoJson.decode.
     */
    suspend fun inspect(
        gameFile: String,
        keys: String,
    ): GameInfo?
}
