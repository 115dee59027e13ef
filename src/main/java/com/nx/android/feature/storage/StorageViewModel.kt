package com.nx.android.feature.storage

import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.nx.android.domain.StorageUsage
import com.nx.android.domain.StorageUsageController
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class StorageViewModel @Inject constructor(
    private val usage: StorageUsageController
) : ViewModel() {

    /**
     * This emits only when Compose state read in the block changes, and stays shared for 5 s after
     * the last collector leaves.
     */
    val uiState: StateFlow<StorageUiState> = snapshotFlow {
        StorageUiState(usage.snapshot)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), StorageUiState())

    private var job: Job? = null
    private var visible = false
    /**
     * With visible false by default, nothing loads until setVisible(true) is called.
     */
    private var foreground = true

    fun setVisible(value: Boolean) {
        visible = value
        // This restarts even when the value is unchanged, which resets the 400 ms delay.
        restartScan()
    }

    fun setForeground(value: Boolean) {
        foreground = value
        restartScan()
    }

    fun measureNow() {
        if (visible && foreground) {
            // Only one job is kept at a time, so a forced scan replaces any pending delayed scan.
            job?.cancel()
            job = viewModelScope.launch {
                usage.load()
                usage.prepare()
                // Explicit request: force the scan.
                usage.scan(force = true)
            }
        }
    }

    /**
     * Cancels the running scan and, while the screen is visible and in the
     * foreground, loads and prepares the usage data, then scans after a
     * short delay.
     */
    private fun restartScan() {
        // The cancel comes before the visibility check, so hiding or backgrounding also stops a
        // scan already in progress.
        job?.cancel()
        if (!visible || !foreground) return
        job = viewModelScope.launch {
            usage.load()
            usage.prepare()
            delay(StorageUsage.SCAN_GATE_MS)   // short delay before scanning
            if (!visible || !foreground) return@launch   // hidden or backgrounded meanwhile
            usage.scan()
        }
    }

    override fun onCleared() {
        job?.cancel()
        super.onCleared()
    }
}
