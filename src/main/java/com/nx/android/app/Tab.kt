/*
 * Pairs each top-level tab with a string resource id for its label and a filled Material icon, so
 * a tab bar can show both.
 */
package com.nx.android.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.ui.graphics.vector.ImageVector
import com.nx.android.R

/** The two top-level tabs. */
enum class Tab(val label: Int, val icon: ImageVector) {
    LIBRARY(R.string.app_tab_library, Icons.Filled.SportsEsports),

    BUILDS(R.string.app_tab_builds, Icons.Filled.Inventory2),
}
