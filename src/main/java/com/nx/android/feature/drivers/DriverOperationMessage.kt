package com.nx.android.feature.drivers

/** A one-shot result shown after a download-and-install finishes. */
sealed interface DriverOperationMessage {
    /**
     * Holds the failure passed through from the repository download.
     */
    data class Failed(val cause: Throwable) : DriverOperationMessage
    data class Installed(val label: String) : DriverOperationMessage
}
