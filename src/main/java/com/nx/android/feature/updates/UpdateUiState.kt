/*
 * Immutable update UI state; defaults are IDLE phase, empty strings and later false.
 */
package com.nx.android.feature.updates

import com.nx.android.domain.UpdatePhase

data class UpdateUiState(
    val phase: UpdatePhase = UpdatePhase.IDLE,
    val latest: String = "",
    val mine: String = "",
    val notes: String = "",
    val later: Boolean = false,
)
