package com.nx.android.feature.library

import com.nx.android.domain.GameEntry

/**
 * The library's action callbacks, hoisted out of the screen and supplied by the caller.
 */
data class LibraryActions(
    val onSelect: (Int) -> Unit,
    val onBuild: (GameEntry) -> Unit,
    val onRun: (GameEntry) -> Unit,
    val onViewBuild: (GameEntry) -> Unit,
    val onConfigure: (GameEntry) -> Unit,
)
