package com.nx.android.data

/** Result of a runtime update. */
data class RuntimeUpdateResult(
    val success: Boolean,
    val reason: String = "",
)
