package com.nx.android.feature.drivers

import com.nx.android.domain.drivers.Driver
import com.nx.android.domain.drivers.DriverRelease

/**
 * [shippedReleaseFile] is the file of the repository's shipped release.
 * [shippedFileAvailable] records whether the shipped archive is present.
 */
data class DriverUiState(
    val installed: List<Driver> = emptyList(),
    val releases: List<DriverRelease> = emptyList(),
    val shippedReleaseFile: String = "",
    val shippedFileAvailable: Boolean = false,
    val workingFile: String? = null,
    val progress: Float = 0f,
    val message: DriverOperationMessage? = null,
)
