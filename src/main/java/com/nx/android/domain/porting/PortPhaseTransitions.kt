/*
 * Pure functions for the next port phase: finish and cancel act only on RUNNING, and interrupted
 * needs the marker plus IDLE or RUNNING; otherwise the current phase is returned.
 */
package com.nx.android.domain.porting

object PortPhaseTransitions {
    fun finish(current: PortPhase, hasArtifact: Boolean): PortPhase =
        if (current != PortPhase.RUNNING) current else if (hasArtifact) PortPhase.DONE else PortPhase.FAILED

    fun cancel(current: PortPhase): PortPhase =
        if (current == PortPhase.RUNNING) PortPhase.CANCELLED else current

    fun interrupted(current: PortPhase, markerPresent: Boolean): PortPhase =
        if (markerPresent && current in setOf(PortPhase.IDLE, PortPhase.RUNNING)) PortPhase.INTERRUPTED else current
}
