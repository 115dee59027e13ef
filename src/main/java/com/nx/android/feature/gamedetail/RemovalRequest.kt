package com.nx.android.feature.gamedetail

import com.nx.android.domain.GameCleanup
import java.io.File

/**
 * A pending removal, held while the user is shown the plan and decides.
 */
internal data class RemovalRequest(
    val kind: Removal,
    val plan: GameCleanup.Plan,
    /**
     * Artifacts the removal cannot reach; they are listed, not deleted.
     */
    val unreachable: List<File> = emptyList()
)
