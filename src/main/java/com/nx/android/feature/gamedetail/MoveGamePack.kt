package com.nx.android.feature.gamedetail

import androidx.compose.runtime.MutableState
import com.nx.android.appstate.LibraryState
import com.nx.android.domain.GameEntry
import com.nx.android.domain.PackMover
import java.io.File

/** Relocate this game to [target], reporting live progress into [moveProgress]. Mirrors [exportGamePack]:
 * the move work runs in [LibraryState.movePack], whose outcome is returned directly. */
internal suspend fun moveGamePack(
    lib: LibraryState,
    entry: GameEntry,
    target: File,
    moveProgress: MutableState<PackMover.Progress?>,
): PackMover.Result =
    lib.movePack(entry, target) { moveProgress.value = it }
