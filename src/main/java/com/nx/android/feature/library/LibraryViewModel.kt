/*
 * Bridges the shared LibraryState to the library screen: uiState reads it, and the action methods
 * write it directly, so any change they make to snapshot-backed fields reaches collectors in the
 * next uiState emission.
 */
package com.nx.android.feature.library

import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nx.android.appstate.LibraryState
import com.nx.android.domain.GameEntry
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class LibraryViewModel @Inject constructor(
    val library: LibraryState,
) : ViewModel() {
    /**
     * snapshotFlow re-runs this block whenever snapshot state it read changes; sharing stops five
     * seconds after the last collector leaves, and LibraryUiState() is shown until the first
     * value.
     */
    val uiState: StateFlow<LibraryUiState> = snapshotFlow {
        LibraryUiState(
            games = library.games,
            scanning = library.scanning,
            heroIndex = library.heroIndex,
            selectedTitleId = library.selected?.titleId,
            buildsTarget = library.buildsTarget?.absolutePath,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), LibraryUiState())

    fun refresh() {
        library.rescan()
    }

    fun selectHero(index: Int, count: Int) {
        library.selectHero(index, count)
    }

    fun selectGame(game: GameEntry?) {
        library.selected = game
    }

    fun setBuildTarget(file: File?) {
        library.buildsTarget = file
    }
}
