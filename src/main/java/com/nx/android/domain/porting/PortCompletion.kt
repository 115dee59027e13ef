/*
 * Record of a finished port; an empty id makes the processor derive a key from startedAt and game.
 */
package com.nx.android.domain.porting

data class PortCompletion(
    val game: String,
    val phase: PortPhase,
    val output: String,
    val startedAt: Long,
    val id: String = ""
)
