package com.nx.android

import com.nx.android.domain.GameEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [Flow] mapping each (flag, games) pair of the source through
 * [ShortcutGamesCollector].
 */
internal class ShortcutGamesFlow(
    private val source: Flow<Pair<Boolean, List<GameEntry>>>,
) : Flow<List<GameEntry>?> {
    override suspend fun collect(collector: FlowCollector<List<GameEntry>?>) {
        // Every collection wraps its own downstream in a new collector and re-collects the source.
        source.collect(ShortcutGamesCollector(collector))
    }
}
