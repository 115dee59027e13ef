package com.nx.android

import com.nx.android.domain.GameEntry
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards the game list of each emitted pair downstream, or null when the
 * pair's flag is set.
 */
internal class ShortcutGamesCollector(
    private val downstream: FlowCollector<List<GameEntry>?>,
) : FlowCollector<Pair<Boolean, List<GameEntry>>> {
    override suspend fun emit(value: Pair<Boolean, List<GameEntry>>) {
        val (scanning, games) = value
        // A set flag yields null even for a non-empty list, while an empty list still passes
        // through.
        downstream.emit(if (scanning) null else games)
    }
}
