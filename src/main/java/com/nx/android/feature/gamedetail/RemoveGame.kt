package com.nx.android.feature.gamedetail

import com.nx.android.appstate.LibraryState
import com.nx.android.domain.GameCleanup
import com.nx.android.domain.GameEntry

/** Remove this game per the user's chosen [request]:
 *  - [Removal.CACHE]:  [LibraryState.clearCache].
 *  - [Removal.FORGET]: [LibraryState.forgetImported], reported as DONE or FAILED.
 *  - otherwise:        [LibraryState.remove]. */
internal suspend fun removeGame(
    request: RemovalRequest,
    lib: LibraryState,
    entry: GameEntry,
): GameCleanup.Result = when (request.kind) {
    Removal.CACHE -> lib.clearCache(entry)
    // forgetImported reports only a Boolean, so it is wrapped here into a GameCleanup.Result to
    // match what the other branches return.
    Removal.FORGET ->
        if (lib.forgetImported(entry)) GameCleanup.Result(GameCleanup.Outcome.DONE)
        else GameCleanup.Result(GameCleanup.Outcome.FAILED)
    else -> lib.remove(entry)
}
