package com.nx.android.feature.gamedetail

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.nx.android.R
import com.nx.android.app.AppActions
import com.nx.android.appstate.LibraryState
import com.nx.android.core.ui.failureText
import com.nx.android.data.AppLocale
import com.nx.android.data.GameLog
import com.nx.android.data.SaveShare
import com.nx.android.domain.GameEntry
import com.nx.android.domain.PackMover
import com.nx.android.domain.PortablePack
import com.nx.android.domain.Ported
import com.nx.android.feature.filepicker.PickerMode
import com.nx.android.feature.filepicker.PickerRequest
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun doMove(
    scope: CoroutineScope,
    selected: MutableState<File?>,
    moving: MutableState<Boolean>,
    progress: MutableState<PackMover.Progress?>,
    actions: AppActions,
    locale: AppLocale,
    state: LibraryState,
    entry: GameEntry,
    target: File,
) {
    // The selection is cleared and the busy flag is raised before the coroutine starts, so the
    // screen shows the move as running before the first progress report arrives.
    setSelectedFile(selected, null)
    setMoving(moving, true)
    setMoveProgress(progress, null)
    scope.launch {
        // The move runs off the main thread and publishes its progress to the screen state.
        val result = withContext(Dispatchers.IO) {
            // This callback runs on the IO thread and may fire many times; each call replaces the
            // progress value shown.
            state.moveGame(entry, target) { p -> setMoveProgress(progress, p) }
        }
        // The busy flag and progress are reset on the scope's own context, after the IO work has
        // returned.
        setMoving(moving, false)
        setMoveProgress(progress, null)
        actions.onToast(
            if (result.ok) locale.str(R.string.lib_pack_moved)
            else locale.str(R.string.lib_pack_move_failed, result.failure ?: "")
        )
    }
}

private fun doExport(
    scope: CoroutineScope,
    exporting: MutableState<Boolean>,
    progress: MutableState<PortablePack.Progress?>,
    actions: AppActions,
    locale: AppLocale,
    state: LibraryState,
    entry: GameEntry,
    target: File,
) {
    // The export is shown as running and any old progress is cleared before the background work
    // starts.
    setExporting(exporting, true)
    setExportProgress(progress, null)
    scope.launch {
        // The export runs off the main thread and publishes its progress to the screen state.
        val result = withContext(Dispatchers.IO) {
            state.exportGame(entry, target) { p -> setExportProgress(progress, p) }
        }
        setExporting(exporting, false)
        setExportProgress(progress, null)
        actions.onToast(
            if (result.ok) locale.str(R.string.lib_pack_export_done, result.folder)
            else locale.str(R.string.lib_pack_export_failed, result.failure ?: "")
        )
    }
}

private fun askExport(
    openPicker: (PickerRequest) -> Unit,
    locale: AppLocale,
    scope: CoroutineScope,
    exporting: MutableState<Boolean>,
    progress: MutableState<PortablePack.Progress?>,
    actions: AppActions,
    state: LibraryState,
    entry: GameEntry,
) {
    // No export happens until the user picks a directory; the picker starts in "/storage" and
    // lists no file types.
    openPicker(
        PickerRequest(
            mode = PickerMode.DIR,
            exts = emptySet(),
            startIn = File("/storage"),
            title = locale.str(R.string.lib_pack_export_pick),
            onPick = { target -> doExport(scope, exporting, progress, actions, locale, state, entry, target) },
        ),
    )
}

/**
 * Build the game's log bundle off the main thread and open the system share sheet for it.
 * Without storage permission there is no log to share.
 */
private fun shareGameLog(
    actions: AppActions,
    locale: AppLocale,
    entry: GameEntry,
    scope: CoroutineScope,
    context: Context,
    target: Ported,
) {
    if (!actions.storageOk()) {
        actions.onToast(locale.str(R.string.lib_log_needs_storage)); return
    }
    val game = entry.label
    // The facts are read from the target here, on the calling thread, before any background work.
    val facts = GameLog.facts(game, target.titleId, target.display, target.status, target.playerApiRevision)
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            // runCatching turns an exception from the bundle step into the failure toast below.
            runCatching { GameLog.bundle(context, game, facts, target) }
        }
        result.onSuccess { file ->
            if (file == null) {
                actions.onToast(locale.str(R.string.lib_no_runtime_log))
            } else {
                // A failure to start the share sheet is reported as a toast and is not rethrown.
                runCatching {
                    context.startActivity(
                        Intent.createChooser(SaveShare.intent(context, file), locale.str(R.string.main_share_log)),
                    )
                }.onFailure { err ->
                    // No installed app accepts the share intent.
                    val msg = when (err) {
                        is ActivityNotFoundException -> locale.str(R.string.lib_no_receiver)
                        else -> locale.str(R.string.lib_share_failed, failureText(locale, err))
                    }
                    actions.onToast(msg)
                }
            }
        }.onFailure { err ->
            actions.onToast(locale.str(R.string.lib_log_export_failed, failureText(locale, err)))
        }
    }
}
