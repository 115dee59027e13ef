/*
 * Immutable snapshot the builds screen renders, joining the port run's phase, progress and stage
 * position with its log and PortState history; the defaults describe an idle, empty screen.
 */
package com.nx.android.feature.builds

import com.nx.android.appstate.PortState
import com.nx.android.domain.porting.PortPhase

data class BuildsUiState(
    val target: String? = null,
    val phase: PortPhase = PortPhase.IDLE,
    val progress: Float = 0f,
    val gameFile: String = "",
    val startedAt: Long = 0L,
    val stageOf: Int = 0,
    val stages: Int = 0,
    val stageName: String = "",
    val stageStep: String = "",
    val log: List<String> = emptyList(),
    val history: List<PortState.Record> = emptyList(),
    val running: Boolean = false,
)
