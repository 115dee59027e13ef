package com.nx.android

import com.nx.android.domain.GameEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Passes an emission on only when its flag is set or its list is non-empty.
 */
internal fun Flow<Pair<Boolean, List<GameEntry>>>.onShortcutFilter(): Flow<Pair<Boolean, List<GameEntry>>> = flow {
    // Each upstream value passes through OnShortcutFilterCollector, which drops only false-flag
    // empty-list pairs.
    collect(OnShortcutFilterCollector(this))
}
