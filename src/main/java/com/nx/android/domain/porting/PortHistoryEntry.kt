/*
 * One port history record holding game, phase, out, startedAt and seconds.
 */
package com.nx.android.domain.porting

data class PortHistoryEntry(
    val game: String,
    val phase: String,
    val out: String,
    val startedAt: Long,
    val seconds: Long,
)
