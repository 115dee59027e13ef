package com.nx.android.game.hud

/** Cumulative host counters (deltas over the elapsed window yield rates). */
data class HostSample(
    val gameFrames: Long,
    val genFrames: Long,
    val spanNs: Long,
    val spanCount: Long,
    /** Vsync period in ns. */
    val refreshNs: Long
)
