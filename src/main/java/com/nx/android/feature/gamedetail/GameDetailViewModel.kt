package com.nx.android.feature.gamedetail

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nx.android.data.saves.SaveIo
import com.nx.android.domain.playback.RunOptionsRepository
import com.nx.android.domain.saves.SaveRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Owns the dialog's run options and the title id the dialog is showing.
 *
 * <p>The id is mirrored into [SavedStateHandle] so the dialog reopens after process death.
 *
 * <p>A read or save failure is surfaced in the UI state rather than swallowed.
 */
@HiltViewModel
class GameDetailViewModel @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
    val saveRepository: SaveRepository,
    val saveIo: SaveIo,
    private val runOptionsRepository: RunOptionsRepository
) : ViewModel() {

    /**
     * Only the title id survives process death; run options stay empty until open() supplies the
     * pack again.
     */
    private val mutableUiState = MutableStateFlow(GameDetailUiState(savedStateHandle[KEY_TITLE_ID]))
    val uiState: StateFlow<GameDetailUiState> = mutableUiState

    /** The pack backing the open dialog. */
    private var activePack: File? = null
    private var runOptionsJob: Job? = null

    /**
     * Points the dialog at [titleId] and, when [pack] is known, (re)loads its run options.
     *
     * <p>The state is only reset when the title actually changes.
     */
    fun open(titleId: String, pack: File?) {
        // Checked before the handle is rewritten, so reopening the same title keeps its loaded
        // options and any shown error.
        val unchanged = mutableUiState.value.titleId == titleId
        savedStateHandle[KEY_TITLE_ID] = titleId
        activePack = pack
        if (!unchanged) mutableUiState.value = GameDetailUiState(titleId)
        if (pack == null) return

        // Reads and updates share one job, so the newest request wins and an older one cannot
        // overwrite it.
        runOptionsJob?.cancel()
        runOptionsJob = viewModelScope.launch {
            // runCatching also catches cancellation; the failure branch rethrows it, so a
            // superseded job is never shown as an error.
            runCatching { runOptionsRepository.read(pack) }
                .onSuccess { options ->
                    // A read outliving its title would describe a pack the dialog no longer shows.
                    if (mutableUiState.value.titleId == titleId) {
                        mutableUiState.value = mutableUiState.value.copy(runOptions = options, runOptionsFailure = null)
                    }
                }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    if (mutableUiState.value.titleId == titleId) {
                        mutableUiState.value = mutableUiState.value.copy(runOptionsFailure = e)
                    }
                }
        }
    }

    /** Pins the title to [language], keeping the currently selected driver. */
    fun selectLanguage(language: String?) =
        updateRunOptions(language = language, driver = mutableUiState.value.runOptions?.driver)

    /** Pins the title's GPU driver to [driver], keeping the currently selected language. */
    fun selectDriver(driver: String?) =
        updateRunOptions(language = mutableUiState.value.runOptions?.language, driver = driver)

    private fun updateRunOptions(language: String?, driver: String?) {
        // Without a pack, as after process death, the selection is dropped.
        val pack = activePack ?: return
        val titleId = mutableUiState.value.titleId ?: return
        // This also cancels a pending read, so older options cannot replace the update's result.
        runOptionsJob?.cancel()
        runOptionsJob = viewModelScope.launch {
            runCatching { runOptionsRepository.update(pack, language, driver) }
                .onSuccess { options ->
                    if (mutableUiState.value.titleId == titleId) {
                        mutableUiState.value = mutableUiState.value.copy(runOptions = options, runOptionsFailure = null)
                    }
                }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    if (mutableUiState.value.titleId == titleId) {
                        mutableUiState.value = mutableUiState.value.copy(runOptionsFailure = e)
                    }
                }
        }
    }

    /** Tears down the dialog's state, if it still shows [titleId]. */
    fun close(titleId: String) {
        // A late close for a title the dialog has already left must not clear the newer one.
        if (mutableUiState.value.titleId != titleId) return
        runOptionsJob?.cancel()
        runOptionsJob = null
        activePack = null
        // Cleared so a closed dialog does not reopen after process death.
        savedStateHandle[KEY_TITLE_ID] = null
        mutableUiState.value = GameDetailUiState()
    }

    private companion object {
        const val KEY_TITLE_ID = "gameDetailTitleId"
    }
}
