/*
 * Builds the driver screen state from the repository's installed-driver flow plus four local
 * flows, shared while subscribed and kept five seconds after the last subscriber leaves. On
 * creation it refreshes the repository, then records whether the shipped archive exists. Downloads
 * run one at a time and end in a message the UI clears with dismissMessage.
 */
package com.nx.android.feature.drivers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.nx.android.domain.drivers.DriverRelease
import com.nx.android.domain.drivers.DriverRepository

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class DriverViewModel @Inject constructor(
    private val repository: DriverRepository,
) : ViewModel() {

    /**
     * A non-null value names the file being downloaded and makes download return at once until it
     * is cleared.
     */
    private val workingFile = MutableStateFlow<String?>(null)
    private val progress = MutableStateFlow(0f)
    private val message = MutableStateFlow<DriverOperationMessage?>(null)
    private val shippedFileAvailable = MutableStateFlow(false)

    /**
     * Releases and the shipped file name are read from the repository on each emission, not
     * observed, so they update only when one of the five flows emits.
     */
    val uiState: StateFlow<DriverUiState> =
        combine(repository.drivers, workingFile, progress, message, shippedFileAvailable) {
            installed,
            working,
            fraction,
            msg,
            shipped,
            ->
            DriverUiState(
                installed = installed,
                releases = repository.releases,
                shippedReleaseFile = repository.shippedRelease.file,
                shippedFileAvailable = shipped,
                workingFile = working,
                progress = fraction,
                message = msg,
            )
        }.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            DriverUiState(
                releases = repository.releases,
                shippedReleaseFile = repository.shippedRelease.file,
            ),
        )

    init {
        // Refresh once, then check whether the shipped archive is present.
        viewModelScope.launch {
            repository.refresh()
            shippedFileAvailable.value = repository.shippedArchivePresent()
        }
    }

    fun download(release: DriverRelease) {
        if (workingFile.value != null) return
        viewModelScope.launch {
            workingFile.value = release.file
            progress.value = 0f
            message.value = null
            // Callback fractions go straight into progress; the returned Result becomes Installed
            // with its label, or Failed with its cause.
            repository.download(release) { progress.value = it }
                .onSuccess { message.value = DriverOperationMessage.Installed(it.label) }
                .onFailure { message.value = DriverOperationMessage.Failed(it) }
            // Cleared after either outcome so the next download is accepted.
            workingFile.value = null
        }
    }

    fun dismissMessage() {
        message.value = null
    }
}
