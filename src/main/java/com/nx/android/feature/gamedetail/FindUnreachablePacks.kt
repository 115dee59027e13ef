/*
 * Forwards to the library state for this entry's unreachable pack files, unchanged.
 */
package com.nx.android.feature.gamedetail

import com.nx.android.appstate.LibraryState
import com.nx.android.domain.GameEntry
import java.io.File

internal suspend fun findUnreachablePacks(
    lib: LibraryState,
    entry: GameEntry,
): List<File> = lib.unreachablePacks(entry)
