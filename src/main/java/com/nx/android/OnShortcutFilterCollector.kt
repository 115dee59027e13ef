package com.nx.android

import com.nx.android.domain.GameEntry
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards an emission downstream only when its flag is set or its list is non-empty.
 */
internal class OnShortcutFilterCollector(private val downstream: FlowCollector<Pair<Boolean, List<GameEntry>>>) : FlowCollector<Pair<Boolean, List<GameEntry>>> {
    override suspend fun emit(value: Pair<Boolean, List<GameEntry>>) {
        val (scanning, games) = value
        // Only (false, empty) is dropped. A set flag passes even with an empty list, and the pair
        // is forwarded unchanged.
        if (scanning || games.isNotEmpty()) downstream.emit(value)
    }
}
