/*
 * Immutable state of one port build, keyed by id, holding phase, output text, timing, stage and
 * progress.
 */
package com.nx.android.domain.porting

import com.nx.android.domain.GameConfig

data class BuildSession(
    val id: String,
    val game: String,
    val phase: PortPhase,
    val output: String,
    val startedAt: Long,
    val seconds: Long = 0,
    val config: GameConfig? = null,
    val stage: String = "",
    val progress: Float = 0f,
    val legacy: Boolean = false,
    val logAvailable: Boolean = true
) {
    /**
     * True for DONE, FAILED, CANCELLED or INTERRUPTED, the same four phases
     * PortCompletionProcessor accepts.
     */
    val terminal: Boolean get() = phase in setOf(PortPhase.DONE, PortPhase.FAILED, PortPhase.CANCELLED, PortPhase.INTERRUPTED)
}
