package com.nx.android.game

/**
 * Decides which system night mode is forwarded to the game.
 */
object GameMode {
    /**
     * Forward [systemMode] only for graphics backends in [HOST_DRAWN]
     * (case-insensitive); every other backend gets 0.
     */
    fun forward(systemMode: Int, graphics: String): Int =
        if (graphics.lowercase() in HOST_DRAWN) systemMode else 0

    // Graphics backends that receive the system night mode.
    private val HOST_DRAWN = setOf("nvn", "vulkan")
}
