package com.nx.android.feature.gamedetail

import com.nx.android.appstate.LibraryState
import com.nx.android.domain.GameCleanup
import com.nx.android.domain.GameEntry

/** Estimate what the removal [kind] would reclaim. [Removal.CACHE] measures the cache
 * ([LibraryState.planCache]); plain uninstall uses [LibraryState.planRemoval]; "forget" frees
 * nothing, so its plan is empty. */
internal suspend fun planRemoval(
    kind: Removal,
    lib: LibraryState,
    entry: GameEntry,
): GameCleanup.Plan = when (kind) {
    Removal.CACHE -> lib.planCache(entry)
    // Forget deletes no files, so its plan lists nothing; every kind other than CACHE and FORGET
    // uses planRemoval.
    Removal.FORGET -> GameCleanup.Plan(emptyList(), true)
    else -> lib.planRemoval(entry)
}
