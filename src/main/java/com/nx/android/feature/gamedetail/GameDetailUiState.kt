package com.nx.android.feature.gamedetail

import com.nx.android.domain.playback.RunOptionsSnapshot

/** The game the user is viewing: its title id plus this entry's resolved run options.
 * Both are null until they have been read. */
data class GameDetailUiState(
    val titleId: String? = null,
    val runOptions: RunOptionsSnapshot? = null,
    /** Non-null when the run options could not be read. */
    val runOptionsFailure: Throwable? = null,
)
