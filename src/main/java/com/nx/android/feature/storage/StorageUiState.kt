/*
 * Immutable UI state holding one StorageUsage snapshot, default-constructed when none is given.
 */
package com.nx.android.feature.storage

import com.nx.android.domain.StorageUsage

data class StorageUiState(
    val snapshot: StorageUsage.Snapshot = StorageUsage.Snapshot(),
)
