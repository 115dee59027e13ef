package com.nx.android.feature.gamedetail

/**
 * How much of a game leaves the device, as a scope for [com.nx.android.domain.GameCleanup].
 */
internal enum class Removal {
    CACHE,
    DELETE,
    FORGET
}
