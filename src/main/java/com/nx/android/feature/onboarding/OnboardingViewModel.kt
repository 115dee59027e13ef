/*
 * Exposes OnboardingState to the UI as one StateFlow and forwards user actions to it unchanged.
 * The snapshotFlow block reads the listed fields together, so a change to any snapshot-backed
 * field, or a bump of the recheck counter, rebuilds the whole OnboardingUiState. Actions only
 * reach the model; their effects come back to the UI through that same flow.
 */
package com.nx.android.feature.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nx.android.appstate.OnboardingState
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class OnboardingViewModel @Inject constructor(val onboarding: OnboardingState) : ViewModel() {
    /**
     * Storage access and free space are not snapshot state, so this counter, bumped by [recheck],
     * makes the flow below read them again.
     */
    private var rechecks by mutableIntStateOf(0)

    /**
     * Collection stops five seconds after the last subscriber leaves, so a short gap such as a
     * configuration change keeps the flow alive.
     */
    val uiState: StateFlow<OnboardingUiState> = snapshotFlow {
        // Read only so the block depends on it; incrementing it re-runs the block even when no
        // other state changed.
        rechecks
        OnboardingUiState(
            active = onboarding.active,
            step = onboarding.step,
            facts = onboarding.facts(),
            envReady = onboarding.envReady,
            unpacking = onboarding.unpacking,
            unpackStep = onboarding.unpackStep,
            unpackError = onboarding.unpackError,
            keysOk = onboarding.keysOk,
            keysChecking = onboarding.keysChecking,
            keysPath = onboarding.keysPath,
            keysDetail = onboarding.keysDetail,
            keysSkipped = onboarding.keysSkipped,
            keysStartDir = onboarding.getKeysStartDir(),
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), OnboardingUiState())

    /** Reads storage access and free space again, e.g. back from the permission screen. */
    fun recheck() { rechecks++ }

    fun openLibrary() = onboarding.openLibrary()

    fun next() = onboarding.next()

    fun back() = onboarding.back()

    fun unpack() = onboarding.unpack()

    fun chooseKeys(path: String) = onboarding.chooseKeys(path)

    fun skipKeys() = onboarding.skipKeys()

    fun unskipKeys() = onboarding.unskipKeys()
}
