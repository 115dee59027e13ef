package com.nx.android.feature.gamedetail

import androidx.compose.runtime.MutableState
import com.nx.android.appstate.LibraryState
import com.nx.android.domain.GameEntry
import com.nx.android.domain.PortablePack
import java.io.File

/** Write this game's pack to [target], reporting live progress into [exportProgress].
 * Returns the outcome from [LibraryState.exportPack]. */
internal suspend fun exportGamePack(
    lib: LibraryState,
    entry: GameEntry,
    target: File,
    exportProgress: MutableState<PortablePack.Progress?>,
): PortablePack.Result =
    lib.exportPack(entry, target) { exportProgress.value = it }
