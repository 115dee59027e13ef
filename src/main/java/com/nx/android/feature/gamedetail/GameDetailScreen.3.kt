package com.nx.android.feature.gamedetail

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.FolderOff
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.nx.android.R
import com.nx.android.app.AppActions
import com.nx.android.appstate.LibraryState
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.data.AppLocale
import com.nx.android.domain.GameEntry
import com.nx.android.domain.Ported
import kotlinx.coroutines.CoroutineScope

// Items of the game detail dropdown menu: share log, pin shortcut, move, export,
// remove cache and forget or remove.
@Composable
private fun ColumnScope.LauncherMenu(
    ported: Ported,
    state: LibraryState,
    entry: GameEntry,
    actions: AppActions,
    locale: AppLocale,
    scope: CoroutineScope,
    context: Context,
    menuOpen: MutableState<Boolean>,
    picker: (String) -> Unit,
    moveTarget: Pair<String, String>?,
    folders: List<com.nx.android.domain.LibrarySubdir>,
    configOnly: Boolean,
    moveRequest: MutableState<Any?>,
    moveProgress: MutableState<Any?>,
    exportRequest: MutableState<Any?>,
    exportProgress: MutableState<Any?>,
    removalRequest: MutableState<RemovalRequest?>,
) {
    // menuOpen is passed to shareLogAction instead of being cleared here, so closing the menu is
    // left to that call. The same holds for pin shortcut below.
    androidx.compose.material3.DropdownMenuItem(
        text = { Text(locale.str(R.string.main_share_log)) },
        onClick = {
            shareLogAction(ported, actions, locale, menuOpen, entry, scope, context)
        },
        leadingIcon = { Icon(imageVector = Icons.Outlined.Share, contentDescription = null) },
    )
    androidx.compose.material3.DropdownMenuItem(
        text = { Text(locale.str(R.string.lib_pin_shortcut)) },
        onClick = { pinShortcutAction(actions, entry, menuOpen) },
        leadingIcon = { Icon(Icons.Outlined.PushPin, contentDescription = null) },
    )
    // Moving is offered only when there is a target to move to.
    if (!entry.isImported && (moveTarget != null || folders.isNotEmpty())) {
        // The menu is closed before askMove runs, so it is already dismissed however the move
        // request turns out. Export and removal follow the same order.
        androidx.compose.material3.DropdownMenuItem(
            text = { moveItemLabel(locale, moveTarget) },
            onClick = {
                menuOpen.value = false
                askMove(state, entry, actions, locale, moveTarget, folders, moveRequest, moveProgress)
            },
            leadingIcon = { Icon(Icons.Outlined.DriveFileMove, contentDescription = null) },
        )
    }
    // Export depends on entry.exportable alone, so it can appear for imported and non-imported
    // entries alike.
    if (entry.exportable) {
        androidx.compose.material3.DropdownMenuItem(
            text = { Text(locale.str(R.string.lib_pack_export_action)) },
            onClick = {
                menuOpen.value = false
                askExport(picker, locale, scope, exportRequest, exportProgress, actions, state, entry)
            },
            leadingIcon = { Icon(Icons.Outlined.Archive, contentDescription = null) },
        )
    }
    // Remove cache is hidden for config-only entries and for imported ones. An imported entry
    // therefore offers only Forget as a removal choice.
    if (!configOnly && !entry.isImported) {
        androidx.compose.material3.DropdownMenuItem(
            text = { Text(locale.str(R.string.lib_remove_cache_action)) },
            onClick = {
                menuOpen.value = false
                askRemoval(state, entry, actions, locale, scope, removalRequest, Removal.CACHE)
            },
            leadingIcon = { Icon(Icons.Outlined.FolderOff, contentDescription = null) },
        )
    }
    // Imported entries get Forget in place of Remove, so exactly one of the two danger-colored
    // removal items is ever shown. Each passes its own Removal kind (FORGET or DELETE) to
    // askRemoval.
    if (entry.isImported) {
        androidx.compose.material3.DropdownMenuItem(
            text = {
                Text(
                    locale.str(R.string.lib_forget_action),
                    color = NxPalette.Danger,
                )
            },
            onClick = {
                menuOpen.value = false
                askRemoval(state, entry, actions, locale, scope, removalRequest, Removal.FORGET)
            },
            leadingIcon = { Icon(Icons.Outlined.DeleteForever, contentDescription = null) },
        )
    } else {
        androidx.compose.material3.DropdownMenuItem(
            text = {
                Text(
                    locale.str(R.string.lib_remove_action),
                    color = NxPalette.Danger,
                )
            },
            onClick = {
                menuOpen.value = false
                askRemoval(state, entry, actions, locale, scope, removalRequest, Removal.DELETE)
            },
            leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
        )
    }
}
