package com.nx.android.game.hud

/**
 * A point-in-time snapshot of the metrics the HUD can display. Every field is
 * optional and defaults to null (or false for [charging]).
 */
data class HudSample(
    val gameFps: Double? = null,
    val presentedFps: Double? = null,
    val frameMs: Double? = null,
    val fgState: Int? = null,
    val cpuPercent: Float? = null,
    val gpuPercent: Float? = null,
    val appRamMb: Long? = null,
    val sysRamUsedMb: Long? = null,
    val sysRamTotalMb: Long? = null,
    val tempC: Float? = null,
    val powerW: Float? = null,
    val capacity: Int? = null,
    val charging: Boolean = false,
)
