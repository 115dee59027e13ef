/*
 * Pairs each drawer tab with a string resource id for its label and a Material vector icon. The
 * label is an Int resource id, so it must be resolved through a Context or stringResource before
 * display. Declaration order fixes each tab's ordinal and its position in entries.
 */
package com.nx.android.game.overlay

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.ui.graphics.vector.ImageVector

import com.nx.android.R

/** Drawer tabs with their labels and icons. */
enum class DrawerTab(val label: Int, val icon: ImageVector) {
    PERF(R.string.drawer_tab_perf, Icons.Filled.Speed),
    HUD(R.string.drawer_tab_hud, Icons.Filled.QueryStats),
    FRAMEGEN(R.string.drawer_tab_framegen, Icons.Filled.Bolt),
    CONTROLS(R.string.drawer_tab_controls, Icons.Filled.SportsEsports),
    /**
     * The auto-mirrored icon flips horizontally in right-to-left layouts.
     */
    AUDIO(R.string.drawer_tab_audio, Icons.AutoMirrored.Filled.VolumeUp),
    PLAYERS(R.string.drawer_tab_players, Icons.Filled.Groups),
    CHEATS(R.string.drawer_tab_cheats, Icons.Filled.Extension),
}
