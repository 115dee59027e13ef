package com.nx.android.feature.gamedetail

import android.content.Context
import androidx.compose.runtime.MutableState
import com.nx.android.R
import com.nx.android.app.AppActions
import com.nx.android.app.GameShortcuts
import com.nx.android.appstate.LibraryState
import com.nx.android.data.AppLocale
import com.nx.android.domain.GAME_FILE_EXTENSIONS
import com.nx.android.domain.GameCleanup
import com.nx.android.domain.GameEntry
import com.nx.android.domain.LibraryLogic
import com.nx.android.domain.PackMover
import com.nx.android.domain.PortablePack
import com.nx.android.feature.filepicker.PickerMode
import com.nx.android.feature.filepicker.PickerRequest
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * With a known source, the build target is set at once; otherwise the user must pick a game file
 * first.
 */
private fun buildGame(
    entry: GameEntry,
    lib: LibraryState,
    closeDetail: () -> Unit,
    close: () -> Unit,
    openPicker: (PickerRequest) -> Unit,
    loc: AppLocale,
    actions: AppActions,
) {
    val source = entry.source
    if (source != null) {
        // The target is set before both closes, so the builds view receives it when it becomes
        // visible.
        lib.buildsTarget = source
        closeDetail()
        close()
    } else {
        openPicker(
            PickerRequest(
                mode = PickerMode.FILE,
                extensions = GAME_FILE_EXTENSIONS,
                startDir = File("/storage"),
                title = loc.str(R.string.builds_choose_game_file),
                onResult = { file ->
                    // Only accept a file whose name matches this game's title id.
                    if (LibraryLogic.sourceMatchesTitle(file.name, entry.titleId)) {
                        lib.buildsTarget = file
                        closeDetail()
                        close()
                    } else {
                        // On a title mismatch, the target is left unchanged and both screens stay
                        // open.
                        actions.onToast(loc.str(R.string.lib_source_mismatch))
                    }
                },
            ),
        )
    }
}

/** Plans the removal off the main thread, then stores the request for confirmation. */
private fun askRemoval(
    lib: LibraryState,
    entry: GameEntry,
    actions: AppActions,
    loc: AppLocale,
    scope: CoroutineScope,
    removal: MutableState<RemovalRequest?>,
    kind: Removal,
) {
    // A blocked removal shows its reason and returns without planning or storing a request.
    lib.removalBlocked(entry)?.let { actions.onToast(loc.str(removeBlockedText(it))); return }
    scope.launch {
        // Plan and leftovers are computed one after the other, and the request is stored only when
        // both exist, so the confirmation never shows half-filled.
        val plan = withContext(Dispatchers.IO) { planRemoval(kind, lib, entry) }
        val leftovers = withContext(Dispatchers.IO) { listLeftovers(lib, entry) }
        setRemovalRequest(removal, RemovalRequest(kind, plan, leftovers))
    }
}

private fun doRemoval(
    scope: CoroutineScope,
    removalState: MutableState<RemovalRequest?>,
    removingState: MutableState<Boolean>,
    context: Context,
    entry: GameEntry,
    loc: AppLocale,
    actions: AppActions,
    closeDetail: () -> Unit,
    lib: LibraryState,
) {
    // Reading and then clearing the request closes the confirmation, and a second confirm tap
    // returns here because the request is already null.
    val req = getRemovalRequest(removalState) ?: return
    setRemovalRequest(removalState, null)
    // The removing flag stays true until removeFiles returns on the IO dispatcher, then resets
    // before the outcome is reported.
    setRemoving(removingState, true)
    scope.launch {
        val result = withContext(Dispatchers.IO) { removeFiles(req, lib, entry) }
        setRemoving(removingState, false)
        // A completed Delete or Forget disables the game's launch shortcut.
        if (result.outcome == GameCleanup.Outcome.DONE &&
            (req.kind == Removal.DELETE || req.kind == Removal.FORGET)
        ) {
            GameShortcuts.disable(context, entry.titleId, loc.str(R.string.shortcut_disabled))
        }
        actions.onToast(when (result.outcome) {
            GameCleanup.Outcome.DONE -> {
                // Only Delete and Forget close the detail screen; a cache-only remove stays here.
                if (req.kind == Removal.DELETE || req.kind == Removal.FORGET) closeDetail()
                // When the workspace is not known, a separate message is shown even though the
                // outcome is DONE.
                if (result.workspaceKnown) when (req.kind) {
                    Removal.CACHE -> loc.str(R.string.lib_remove_cache_done)
                    Removal.DELETE -> loc.str(R.string.lib_remove_done)
                    Removal.FORGET -> loc.str(R.string.lib_forget_done)
                } else when (req.kind) {
                    Removal.CACHE -> loc.str(R.string.lib_remove_cache_workspace_unknown)
                    else -> loc.str(R.string.lib_remove_workspace_unknown)
                }
            }
            // Failures on a removable card (under /storage/ but not /storage/emulated) are
            // reported by their card paths; otherwise the failed file names are listed.
            GameCleanup.Outcome.FAILED -> result.failed.filter {
                // For example, "/storage/ABCD-1234/game.bin" counts as card storage, while
                // "/storage/emulated/0/game.bin" does not.
                it.absolutePath.startsWith("/storage/") && !it.absolutePath.startsWith("/storage/emulated")
            }.let { sd ->
                if (sd.isNotEmpty()) loc.str(R.string.lib_remove_failed_card, sd.joinToString { it.absolutePath })
                else loc.str(R.string.lib_remove_failed_files, result.failed.joinToString { it.name })
            }
            GameCleanup.Outcome.BUSY_PORTING -> loc.str(R.string.lib_remove_busy_porting)
            GameCleanup.Outcome.BUSY_RUNNING -> loc.str(R.string.lib_remove_busy_running)
            GameCleanup.Outcome.BUSY_MOVING -> loc.str(R.string.lib_pack_busy_moving)
            GameCleanup.Outcome.WORKSPACE_IN_USE -> loc.str(R.string.lib_remove_cache_workspace_in_use)
        })
    }
}

private fun askMove(
    lib: LibraryState,
    entry: GameEntry,
    actions: AppActions,
    loc: AppLocale,
    pack: Pair<String, File>?,
    cards: List<Pair<String, File>>,
    picked: MutableState<File?>,
    moveDialog: MutableState<Boolean>,
) {
    // A blocked move shows its reason and returns before any destination is chosen.
    lib.moveBlocked(entry)?.let { actions.onToast(loc.str(removeBlockedText(it))); return }
    when {
        // With a pack present, the destination is always the internal ports directory and the card
        // list is ignored.
        pack != null -> setPickedFile(picked, lib.internalPortsDir())
        cards.isEmpty() -> actions.onToast(loc.str(R.string.lib_pack_no_card))
        // A single card is picked directly; two or more open the choice dialog.
        cards.size == 1 -> setPickedFile(picked, cards[0].second)
        else -> setMoveDialogShown(moveDialog, true)
    }
}

/** Game-detail state accessors. */
private fun getDetailsShown(s: MutableState<Boolean>): Boolean = s.value

private fun setDetailsShown(s: MutableState<Boolean>, v: Boolean) = run { s.value = v }

private fun getRemovalRequest(s: MutableState<RemovalRequest?>): RemovalRequest? = s.value

private fun getPickedFile(s: MutableState<File?>): File? = s.value

private fun getMoveDialogShown(s: MutableState<Boolean>): Boolean = s.value

private fun setMoveDialogShown(s: MutableState<Boolean>, v: Boolean) = run { s.value = v }

private fun getMoveRunning(s: MutableState<Boolean>): Boolean = s.value

private fun setMoveRunning(s: MutableState<Boolean>, v: Boolean) = run { s.value = v }

private fun getMoveProgress(s: MutableState<PackMover.Progress?>): PackMover.Progress? = s.value

private fun getRemoving(s: MutableState<Boolean>): Boolean = s.value

private fun setRemoving(s: MutableState<Boolean>, v: Boolean) = run { s.value = v }

private fun getPorting(s: MutableState<Boolean>): Boolean = s.value

private fun setPorting(s: MutableState<Boolean>, v: Boolean) = run { s.value = v }

private fun getPortProgress(s: MutableState<PortablePack.Progress?>): PortablePack.Progress? = s.value
