/*
 * Lifecycle states of a port run; PortPhaseTransitions decides moves between them.
 */
package com.nx.android.domain.porting

enum class PortPhase {
    IDLE,
    RUNNING,
    DONE,
    FAILED,
    CANCELLED,
    INTERRUPTED,
}
