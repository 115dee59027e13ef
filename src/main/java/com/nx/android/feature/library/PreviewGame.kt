package com.nx.android.feature.library

import com.nx.android.domain.GameEntry
import com.nx.android.domain.GameStatus

/** Preview fake: a game with its status. */
data class PreviewGame(val entry: GameEntry, val status: GameStatus)
