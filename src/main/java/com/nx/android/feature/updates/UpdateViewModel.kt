/*
 * Exposes the UpdateController's phase, text fields and later flag to the UI as one StateFlow, and
 * passes check and postpone actions straight to the controller.
 */
package com.nx.android.feature.updates

import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nx.android.domain.UpdateController
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class UpdateViewModel @Inject constructor(
    val update: UpdateController
) : ViewModel() {
    /**
     * snapshotFlow re-runs this block and emits a new state when snapshot state read inside it
     * changes; upstream stops 5 s after the last collector leaves, and UpdateUiState() is the
     * value until the first emission.
     */
    val uiState: StateFlow<UpdateUiState> = snapshotFlow {
        UpdateUiState(update.phase, update.latest, update.mine, update.notes, update.later)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UpdateUiState())

    fun checkNow() {
        update.checkNow()
    }

    fun postpone() {
        update.postpone()
    }
}
