package com.nx.android.feature.gamedetail

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nx.android.R
import com.nx.android.app.AppActions
import com.nx.android.appstate.LibraryState
import com.nx.android.appstate.PortState
import com.nx.android.data.AppLocale
import com.nx.android.domain.GameEntry
import com.nx.android.domain.Ported
import java.io.File
import kotlinx.coroutines.CoroutineScope

private fun gameDetailScreenLambda36_1_0_1_2_1_0(
    ported: Ported?,
    actions: AppActions,
    locale: AppLocale,
    moreMenuOpen: MutableState<Boolean>,
    entry: GameEntry,
    scope: CoroutineScope,
    context: Context,
) {
    // The menu closes on both branches, before the toast or the share starts.
    moreMenuOpen.value = false
    // With no ported artifact there is no log to share, so the user gets a toast instead.
    if (ported == null) {
        actions.onToast(locale.str(R.string.lib_artifact_missing))
    } else {
        gameDetailScreenShareGameLog(actions, locale, entry, scope, context, ported)
    }
}

private fun gameDetailScreenLambda36_1_0_1_2_3_0(
    actions: AppActions,
    entry: GameEntry,
    moreMenuOpen: MutableState<Boolean>,
) {
    // The menu closes before the entry is handed off.
    moreMenuOpen.value = false
    actions.onSendToDesktop(entry)
}

@Composable
private fun gameDetailScreenLambda36_1_0_1_2_4(locale: AppLocale, linked: Pair<GameEntry?, PortState?>?) {
    // Only the outer pair's nullness picks the wording; a pair holding two nulls still counts as
    // linked and shows "move back".
    Text(
        if (linked != null) {
            locale.str(R.string.lib_pack_move_back)
        } else {
            locale.str(R.string.lib_pack_move_to_card)
        },
    )
}

private fun gameDetailScreenLambda36_1_2_0(
    library: LibraryState,
    entry: GameEntry,
    port: PortState,
    onTabChange: () -> Unit,
    onBack: () -> Unit,
) {
    // Fall back to the running port's game file when the entry has no source.
    library.buildsTarget = entry.source ?: (if (port.running) port.gameFile?.let { File(it) } else null)
    // The target set above is null when the entry has no source and the port is not running or has
    // no game file.
    onTabChange()
    onBack()
}

@Composable
private fun gameDetailScreenLambda37_3(locale: AppLocale, linked: Pair<GameEntry?, PortState?>?) {
    // Same rule as the button label: a non-null pair means the pack is moving back.
    Text(
        if (linked != null) {
            locale.str(R.string.lib_pack_move_back_title)
        } else {
            locale.str(R.string.lib_pack_move_title)
        },
    )
}

@Composable
private fun gameDetailScreenLambda37_4(
    locale: AppLocale,
    linked: Pair<GameEntry?, PortState?>?,
    dest: File,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = if (linked != null) {
                locale.str(R.string.lib_pack_move_back_text)
            } else {
                locale.str(R.string.lib_pack_move_text)
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        // The absolute path shows exactly where the move will go.
        Text(
            text = "· ${dest.absolutePath}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

private fun gameDetailScreenLambda37_1_0_0(
    dest: File,
    scope: CoroutineScope,
    runningDir: MutableState<String?>,
    runningEntryId: MutableState<String?>,
    moveDialog: MutableState<Pair<GameEntry?, PortState?>?>,
    actions: AppActions,
    locale: AppLocale,
    library: LibraryState,
    entry: GameEntry,
) {
    gameDetailScreenDoMove(
        scope = scope,
        runningDir = runningDir,
        runningEntryId = runningEntryId,
        moveDialog = moveDialog,
        actions = actions,
        locale = locale,
        library = library,
        entry = entry,
        dest = dest,
    )
}

@Composable
fun gameDetailScreenLambda40(locale: AppLocale) {
    Text(locale.str(R.string.lib_pack_choose_volume_title))
}

@Composable
fun gameDetailScreenLambda41(
    volumes: List<Pair<String, File>>,
    choosingVolume: MutableState<File?>,
    pendingArtifact: MutableState<File?>,
) {
    Column {
        // One full-width button per volume, labelled by the pair's first item; an empty list
        // leaves the column empty.
        for ((label, dir) in volumes) {
            TextButton(
                onClick = { gameDetailScreenLambda41_0_0_0_0(dir, choosingVolume, pendingArtifact) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(label) }
        }
    }
}
