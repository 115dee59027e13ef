/*
 * Synchronized, insertion-ordered set of completion IDs that drops its oldest entries once over
 * limit.
 */
package com.nx.android.domain.porting

class PortCompletionLedger(initial: Collection<String> = emptyList(), private val limit: Int = 40) {
    /**
     * Empty IDs are dropped and only the last limit initial entries are kept.
     */
    private val ids = LinkedHashSet(initial.filter { it.isNotEmpty() }.takeLast(limit))

    @Synchronized
    fun contains(id: String): Boolean = id in ids

    @Synchronized
    fun record(id: String) {
        if (id.isEmpty()) return
        ids += id
        // With limit 40, recording a 41st ID evicts the oldest; re-recording an existing ID
        // doesn't move it.
        while (ids.size > limit) ids -= ids.first()
    }

    @Synchronized
    fun snapshot(): List<String> = ids.toList()
}
