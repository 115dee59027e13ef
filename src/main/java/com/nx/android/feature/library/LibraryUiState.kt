/*
 * Immutable library screen snapshot; its defaults describe an empty, idle library before any scan.
 */
package com.nx.android.feature.library

import com.nx.android.domain.GameEntry

data class LibraryUiState(
    val games: List<GameEntry> = emptyList(),
    val scanning: Boolean = false,
    val heroIndex: Int = 0,
    val selectedTitleId: String? = null,
    val buildsTarget: String? = null,
)
