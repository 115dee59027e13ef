/*
 * Runs a completion's apply action only for terminal phases whose ID the ledger hasn't recorded,
 * then records that ID.
 */
package com.nx.android.domain.porting

class PortCompletionProcessor(private val ledger: PortCompletionLedger) {
    @Synchronized
    fun complete(task: PortCompletion, apply: () -> Unit): Boolean {
        if (task.phase !in setOf(PortPhase.DONE, PortPhase.FAILED, PortPhase.CANCELLED, PortPhase.INTERRUPTED)) return false
        // Fallback key, e.g. startedAt 1000 and game "g" gives "1000:g".
        val id = task.id.ifEmpty { "${task.startedAt}:${task.game}" }
        if (ledger.contains(id)) return false
        // apply runs before record, so if it throws the ID stays unrecorded and a later call can
        // retry.
        apply()
        ledger.record(id)
        return true
    }
}
