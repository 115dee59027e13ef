/*
 * Shows one library game's detail panel and runs its actions: run or build, run options, save
 * export and import, and a manage menu for sharing logs, pinning, moving the pack between internal
 * storage and a card, exporting it, and removing cache, files or an imported entry.
 * GameDetailRoute binds a view model keyed on the entry and passes its state to GameDetailScreen,
 * which keeps its dialog and progress flags in remembered MutableState objects. Most menu items
 * call an ask helper that checks for blocking work and fills a request state, and that state opens
 * a confirmation dialog. The dialog's confirm button calls a do helper that runs the slow step on
 * Dispatchers.IO, resets the busy flags and reports the result with a toast.
 */
package com.nx.android.feature.gamedetail

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.FolderOff
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.nx.android.R
import com.nx.android.app.AppActions
import com.nx.android.app.GameShortcuts
import com.nx.android.appstate.LibraryState
import com.nx.android.appstate.PortState
import com.nx.android.core.ui.LocalAppLocale
import com.nx.android.core.ui.components.CapsuleButton
import com.nx.android.core.ui.components.CloseIcon
import com.nx.android.core.ui.components.Hint
import com.nx.android.core.ui.components.PickRow
import com.nx.android.core.ui.components.QuietButton
import com.nx.android.core.ui.failureText
import com.nx.android.core.ui.nav.NavKey
import com.nx.android.core.ui.nav.OnNavKey
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.data.AppLocale
import com.nx.android.data.GameLog
import com.nx.android.data.SaveShare
import com.nx.android.data.StorageVolumes
import com.nx.android.data.saves.SaveIo
import com.nx.android.domain.GAME_FILE_EXTENSIONS
import com.nx.android.domain.GameCleanup
import com.nx.android.domain.GameEntry
import com.nx.android.domain.GameStatus
import com.nx.android.domain.LibraryLogic
import com.nx.android.domain.PackMover
import com.nx.android.domain.PortablePack
import com.nx.android.domain.Ported
import com.nx.android.domain.drivers.Driver
import com.nx.android.domain.playback.RunOptionsSnapshot
import com.nx.android.domain.saves.SaveRepository
import com.nx.android.domain.saves.SaveSource
import com.nx.android.domain.saves.SaveTarget
import com.nx.android.feature.filepicker.PickerMode
import com.nx.android.feature.filepicker.PickerRequest
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Localised label for a port status. */
@Composable
private fun statusLabel(status: GameStatus): String = when (status) {
  GameStatus.NOT_PORTED -> stringResource(R.string.common_not_ported)
  GameStatus.PORTING -> stringResource(R.string.common_porting)
  GameStatus.DONE -> stringResource(R.string.common_done)
}

/** Experimental flag, shown when the ported status is `experimental`. */
@Composable
private fun experimentalTag(ported: Ported?): String? =
  if (ported?.status == "experimental") stringResource(R.string.lib_experimental) else null

/** Trimmed display version of the port, or null when missing or blank. */
private fun versionTag(ported: Ported?): String? =
  ported?.display?.trim()?.takeIf { it.isNotEmpty() }

// ============================================================================
// Screen
// ============================================================================

/**
 * Owns the per-title [GameDetailViewModel]: keys it on the entry's key, opens it for the
 * entry's title and pack, releases it when the screen leaves composition, and forwards
 * user intents to [GameDetailScreen].
 */
@Composable
fun GameDetailRoute(
  lib: LibraryState,
  port: PortState,
  e: GameEntry,
  installedDrivers: List<Driver>,
  actions: AppActions,
  onGoBuilds: () -> Unit,
  onRequest: (PickerRequest) -> Unit,
  onClose: () -> Unit,
  navActive: Boolean = false,
) {
  // One view model per detail screen instance, keyed on the entry.
  val vm: GameDetailViewModel = hiltViewModel(key = "game-detail-${e.key}")
  // Collected with lifecycle awareness, so the detail state stops updating while the screen's
  // lifecycle is below started and resumes when it returns.
  val detail by vm.uiState.collectAsStateWithLifecycle()
  val titleId = e.titleId
  // Null while the entry has no pack; it still keys the open effect, so a pack that appears after
  // a build opens the view model again with its path.
  val packPath = e.pack?.pack
  // Re-open when the title or its pack changes.
  LaunchedEffect(titleId, packPath) { vm.open(titleId, packPath) }
  // Let the view model release this title when the screen leaves composition.
  DisposableEffect(vm, titleId) {
    // Its result becomes the effect's dispose action; the effect restarts when the view model or
    // the title id changes, but not when only the pack path changes.
    GameDetailDisposeEffect(vm, e)
  }
  // Each selection callback is wrapped in remember(vm), so every recomposition passes the same
  // function reference while the view model stays the same, and GameDetailScreen does not receive
  // new lambdas on each pass.
  GameDetailScreen(
    lib,
    port,
    e,
    installedDrivers,
    vm.saveRepository,
    vm.saveIo,
    detail,
    remember(vm) { vm::selectLanguage },
    remember(vm) { vm::selectDriver },
    actions,
    onGoBuilds,
    onRequest,
    onClose,
    navActive,
  )
}

/**
 * The game panel: name and status, the main action, run options, saves, and the manage menu with
 * its confirmations. The state the actions below share lives here and is read through their
 * accessors.
 */
@Composable
private fun GameDetailScreen(
  lib: LibraryState,
  port: PortState,
  e: GameEntry,
  installedDrivers: List<Driver>,
  saveRepository: SaveRepository,
  saveIo: SaveIo,
  detail: GameDetailUiState,
  onSelectLanguage: (String) -> Unit,
  onSelectDriver: (String) -> Unit,
  actions: AppActions,
  onGoBuilds: () -> Unit,
  onRequest: (PickerRequest) -> Unit,
  onClose: () -> Unit,
  navActive: Boolean,
) {
  val locale = LocalAppLocale.current
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val pack = e.pack
  // Drives the main action: DONE with a pack runs the game, PORTING sends the user to builds, and
  // every other case, including DONE without a pack, offers a build.
  val status = lib.statusOf(e)
  // Keyed on the entry key, so the path details, the chosen move destination and a pending removal
  // are dropped when the screen shows another game; the busy, menu and dialog flags below have no
  // key and keep their values.
  val detailsShown = remember(e.key) { mutableStateOf(false) }
  val menuOpen = remember { mutableStateOf(false) }
  val removal = remember(e.key) { mutableStateOf<RemovalRequest?>(null) }
  val removing = remember { mutableStateOf(false) }
  val picked = remember(e.key) { mutableStateOf<File?>(null) }
  val moveDialog = remember { mutableStateOf(false) }
  val moving = remember { mutableStateOf(false) }
  // Null until the mover reports its first step; the progress bar then shows 0 and the generic
  // moving text instead of file counts.
  val moveProgress = remember { mutableStateOf<PackMover.Progress?>(null) }
  val exporting = remember { mutableStateOf(false) }
  // Follows the same rule as the move progress: null before the first export report and again
  // after the export ends.
  val exportProgress = remember { mutableStateOf<PortablePack.Progress?>(null) }
  // The cards' ports folders, and the one holding the pack when it lives on a card.
  val cards = remember { StorageVolumes.removablePortsDirs(context) }
  // Each card is a label paired with its ports folder, and the match uses File equality, which
  // compares paths: a pack at /storage/CARD/ports/game matches a card whose folder is
  // /storage/CARD/ports. Null means the pack is internal or there is no pack.
  val onCard = cards.firstOrNull { it.second == pack?.pack?.parentFile }

  // System back and the app's own Back nav key both close the screen; OnNavKey only reacts while
  // navActive is true.
  BackHandler(onBack = onClose)
  OnNavKey(navActive) { if (it == NavKey.Back) onClose() }

  Column(
    Modifier.fillMaxSize().background(NxPalette.background).verticalScroll(rememberScrollState())
      .padding(horizontal = 24.dp, vertical = 16.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(e.label, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
      CloseIcon(onClose)
    }
    // Joins the non-null parts with a spaced dot; for example title id T, display version "1.2", a
    // DONE status and no experimental flag give T, 1.2 and the DONE label separated by dots, while
    // a blank display drops the version part entirely.
    Text(
      listOfNotNull(e.titleId, versionTag(pack), statusLabel(status), experimentalTag(pack)).joinToString("  ·  "),
      style = MaterialTheme.typography.bodyMedium,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    if (e.isImported) Hint(locale.str(R.string.lib_pack_imported_hint))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
      when {
        // Only DONE with a pack runs; a PORTING entry goes to builds even if it already has a
        // pack, because the first branch requires DONE.
        pack != null && status == GameStatus.DONE ->
          CapsuleButton(locale.str(R.string.common_run), { actions.onRun(pack.pack, e.label) })
        // Goes to the builds tab first and then closes this panel.
        status == GameStatus.PORTING ->
          CapsuleButton(locale.str(R.string.lib_view_builds), { onGoBuilds(); onClose() })
        else -> CapsuleButton(locale.str(R.string.lib_build_action), {
          // Passes onClose as the detail-closing callback and onGoBuilds as the second callback,
          // so buildGame closes the panel before switching to builds.
          buildGame(e, lib, onClose, onGoBuilds, onRequest, locale, actions)
        })
      }
      // Labels the button as run config when the status is DONE and as port config otherwise; both
      // choices open the builds tab through onConfigClick.
      QuietButton(
        locale.str(if (status == GameStatus.DONE) R.string.lib_run_config else R.string.lib_port_config),
        { onConfigClick(lib, e, port, onGoBuilds, onClose) },
      )
      Box {
        TextButton(onClick = { menuOpen.value = true }) {
          Text(locale.str(R.string.lib_manage))
          ComposableSingletonsGameDetailScreen.arrowDownIcon()
        }
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
          // configOnly is true when the entry has neither a pack nor a work folder; LauncherMenu
          // then hides the remove-cache item.
          LauncherMenu(
            pack, lib, e, actions, locale, scope, context, menuOpen, onRequest, onCard, cards,
            pack == null && e.work == null, picked, moveDialog, exporting, exportProgress, removal,
          )
        }
      }
    }
    // Where the pack lives: internal storage or a card.
    if (pack != null) {
      // Toggles the path row; the accessors read and write the remembered flag, which resets to
      // hidden for each new entry key.
      TextButton(onClick = { setDetailsShown(detailsShown, !getDetailsShown(detailsShown)) }) {
        ComposableSingletonsGameDetailScreen.folderOpenIcon()
        Text(locale.str(R.string.ui_nav_details))
      }
      if (getDetailsShown(detailsShown)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
          // A card icon when the pack's parent folder matched a card folder, a home icon
          // otherwise.
          if (onCard != null) ComposableSingletonsGameDetailScreen.sdCardIcon()
          else ComposableSingletonsGameDetailScreen.homeIcon()
          Hint(pack.pack.absolutePath)
        }
      }
    }
    // Shown while a move runs; once the first progress value arrives, its files and totalFiles
    // fill the text, for example 3 of 40 files.
    if (getMoveRunning(moving)) {
      val p = getMoveProgress(moveProgress)
      // A null progress draws the bar at 0f rather than hiding it.
      LinearProgressIndicator(progress = { p?.fraction ?: 0f }, modifier = Modifier.fillMaxWidth())
      Hint(p?.let { locale.str(R.string.lib_pack_move_progress, it.files, it.totalFiles) } ?: locale.str(R.string.lib_pack_moving))
    }
    // The export bar follows the same pattern, driven by the exporting flag and its own progress
    // state.
    if (getExporting(exporting)) {
      val p = getExportProgress(exportProgress)
      LinearProgressIndicator(progress = { p?.fraction ?: 0f }, modifier = Modifier.fillMaxWidth())
      Hint(p?.let { locale.str(R.string.lib_pack_export_progress, it.files, it.totalFiles) } ?: locale.str(R.string.lib_pack_export_working))
    }
    // Set by doRemoval from the confirm tap until removeGame returns.
    if (getRemoving(removing)) Hint(locale.str(R.string.lib_cleanup_working))
    // Run options and saves need a built pack; without one only a hint about building is shown.
    if (pack != null) {
      // detail comes from the view model; a null runOptions shows a spinner and a non-null failure
      // adds an inline hint.
      RunOptions(installedDrivers, detail.runOptions, detail.runOptionsFailure, onSelectLanguage, onSelectDriver)
      // SaveRows takes the title id from the pack, not from the entry.
      SaveRows(pack, e.label, saveRepository, saveIo, actions.onToast)
    } else {
      Hint(locale.str(R.string.lib_needs_build_hint))
    }
  }

  // The removal dialog appears once askRemoval has stored a planned request; dismissing or
  // cancelling clears it, and confirming hands it to doRemoval.
  getRemovalRequest(removal)?.let { req ->
    AlertDialog(
      onDismissRequest = { setRemovalRequest(removal, null) },
      icon = when (req.kind) {
        Removal.CACHE -> ComposableSingletonsGameDetailScreen.clearCacheIcon
        Removal.DELETE -> ComposableSingletonsGameDetailScreen.deleteIcon
        Removal.FORGET -> ComposableSingletonsGameDetailScreen.forgetIcon
      },
      title = { removalTitle(locale, req) },
      text = {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
          // An empty target list still opens the dialog, with a text saying there is nothing to
          // remove.
          val targets = req.plan.targets
          Text(locale.str(when (req.kind) {
            // FORGET always uses one fixed text; CACHE and DELETE each pick between an empty and a
            // non-empty text by whether the plan found targets.
            Removal.FORGET -> R.string.lib_forget_what
            Removal.CACHE -> if (targets.isEmpty()) R.string.lib_remove_cache_nothing else R.string.lib_remove_cache_what_done
            Removal.DELETE -> if (targets.isEmpty()) R.string.lib_remove_what_empty else R.string.lib_remove_what_done
          }))
          // Forget also shows the imported path when the entry has an imported record.
          if (req.kind == Removal.FORGET) e.imported?.let { Hint(locale.str(R.string.lib_forget_path, it.path)) }
          for (t in targets) {
            val what = when (t.kind) {
              // A pack folder that holds a saves subfolder gets the label that mentions saves, so
              // the list shows which packs carry saves with them.
              GameCleanup.Kind.PACK ->
                if (File(t.file, PortablePack.SAVES).isDirectory) R.string.lib_remove_item_pack_saves else R.string.lib_remove_item_pack
              GameCleanup.Kind.WORKSPACE -> R.string.lib_remove_item_workspace
              GameCleanup.Kind.PARTIAL -> R.string.lib_remove_item_partial
              GameCleanup.Kind.RUNTIME -> R.string.lib_remove_item_runtime
            }
            Hint("· ${locale.str(what)}: ${t.file.absolutePath}")
          }
          // Packs on cards that could not be reached while planning are listed in one extra line
          // with their paths.
          if (req.unreachable.isNotEmpty()) {
            Hint(locale.str(R.string.lib_remove_unreachable_card, req.unreachable.joinToString { it.absolutePath }))
          }
        }
      },
      confirmButton = {
        TextButton(onClick = { doRemoval(scope, removal, removing, context, e, locale, actions, onClose, lib) }) {
          removalActionText(locale, req)
        }
      },
      dismissButton = { TextButton(onClick = { setRemovalRequest(removal, null) }) { Text(locale.str(R.string.common_cancel)) } },
    )
  }
  // The volume chooser has no confirm button; tapping a volume closes it and stores that folder in
  // picked, which opens the move confirmation below.
  if (getMoveDialogShown(moveDialog)) {
    AlertDialog(
      onDismissRequest = { setMoveDialogShown(moveDialog, false) },
      title = { volumeChoiceTitle(locale) },
      text = { volumeChoiceList(cards, moveDialog, picked) },
      confirmButton = {},
      dismissButton = { cancelButton(moveDialog, locale) },
    )
  }
  // A non-null picked folder is the move destination; the dialog shows its path, and confirming
  // starts doMove, which clears picked first.
  getPickedFile(picked)?.let { dest ->
    AlertDialog(
      onDismissRequest = { setPickedFile(picked, null) },
      title = { moveConfirmTitle(locale, onCard) },
      text = { moveConfirmText(locale, onCard, dest) },
      confirmButton = {
        TextButton(onClick = { onMoveConfirm(dest, scope, picked, moving, moveProgress, actions, locale, lib, e) }) {
          Text(locale.str(R.string.lib_pack_move_confirm), color = NxPalette.building)
        }
      },
      dismissButton = { TextButton(onClick = { setPickedFile(picked, null) }) { Text(locale.str(R.string.common_cancel)) } },
    )
  }
}

/**
 * With a known source file, sets it as the builds target, then runs both callbacks. Without one,
 * opens the file picker at /storage limited to game file extensions, and accepts the pick only
 * when LibraryLogic.sourceMatchesTitle accepts the file name for the entry's title id; a mismatch
 * leaves the target unchanged and shows a toast instead.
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
        lib.buildsTarget = source
        closeDetail()
        close()
    } else {
        openPicker(
            PickerRequest(
                mode = PickerMode.FILE,
                extensions = GAME_FILE_EXTENSIONS,
                initial = File("/storage"),
                title = loc.str(R.string.builds_choose_game_file),
                onPicked = { file ->
                    // Only accept a file whose name matches this game's title id.
                    if (LibraryLogic.sourceMatchesTitle(file.name, entry.titleId)) {
                        lib.buildsTarget = file
                        closeDetail()
                        close()
                    } else {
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
    // A non-null outcome from removalBlocked means other work is in progress; the toast names it
    // through removeBlockedText and no plan is made.
    lib.removalBlocked(entry)?.let { actions.onToast(loc.str(removeBlockedText(it))); return }
    // The plan and the unreachable packs are computed one after the other on the IO dispatcher,
    // and the request, which opens the dialog, is stored only after both finish. The launch
    // belongs to the screen's scope, so leaving the screen cancels it and no dialog appears.
    scope.launch {
        val plan = withContext(Dispatchers.IO) { planRemoval(kind, lib, entry) }
        val leftovers = withContext(Dispatchers.IO) { findUnreachablePacks(lib, entry) }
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
    // The request is read and then cleared before any work, so a second tap on confirm finds null
    // and returns here, and the removal runs once.
    val req = getRemovalRequest(removalState) ?: return
    setRemovalRequest(removalState, null)
    // The removing flag stays true until removeGame returns on the IO dispatcher, then resets
    // before the outcome is reported.
    setRemoving(removingState, true)
    scope.launch {
        // removeGame runs on the IO dispatcher; its result carries the outcome, whether the
        // workspace was known, and the files that could not be removed.
        val result = withContext(Dispatchers.IO) { removeGame(req, lib, entry) }
        setRemoving(removingState, false)
        // A completed Delete or Forget disables the game's launch shortcut.
        if (result.outcome == GameCleanup.Outcome.DONE &&
            (req.kind == Removal.DELETE || req.kind == Removal.FORGET)
        ) {
            GameShortcuts.disable(context, entry.titleId, loc.str(R.string.shortcut_disabled))
        }
        // The toast text is chosen by outcome; in the DONE branch closeDetail runs while the text
        // is being built, so the screen closes before the toast is sent.
        actions.onToast(when (result.outcome) {
            GameCleanup.Outcome.DONE -> {
                // Only Delete and Forget close the detail screen; a cache-only remove stays here.
                if (req.kind == Removal.DELETE || req.kind == Removal.FORGET) closeDetail()
                // When workspaceKnown is false, CACHE uses its own workspace-unknown text and
                // DELETE and FORGET share another one.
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
                // Example: /storage/CARD/ports/x counts as a card path and
                // /storage/emulated/0/ports/x does not; if any card path failed, only card paths
                // are named, otherwise the names of all failed files are listed.
                it.absolutePath.startsWith("/storage/") && !it.absolutePath.startsWith("/storage/emulated")
            }.let { sd ->
                if (sd.isNotEmpty()) loc.str(R.string.lib_remove_failed_card, sd.joinToString { it.absolutePath })
                else loc.str(R.string.lib_remove_failed_files, result.failed.joinToString { it.name })
            }
            // The busy and in-use outcomes can still come back from removeGame after askRemoval's
            // earlier removalBlocked check passed, so each has its own text here.
            GameCleanup.Outcome.BUSY_PORTING -> loc.str(R.string.lib_remove_busy_porting)
            GameCleanup.Outcome.BUSY_RUNNING -> loc.str(R.string.lib_remove_busy_running)
            GameCleanup.Outcome.BUSY_MOVING -> loc.str(R.string.lib_pack_busy_moving)
            GameCleanup.Outcome.WORKSPACE_IN_USE -> loc.str(R.string.lib_remove_cache_workspace_in_use)
        })
    }
}

/**
 * Decides the move destination. moveBlocked reuses the removal outcome texts. A pack on a card
 * always goes to the internal ports folder; otherwise no cards gives a toast, exactly one card
 * goes straight to the confirmation with that card's folder, and two or more open the volume
 * chooser. Example: cards A and B with an internal pack open the chooser; card A alone sets picked
 * to A's folder.
 */
private fun askMove(
    lib: LibraryState,
    entry: GameEntry,
    actions: AppActions,
    loc: AppLocale,
    onCard: Pair<String, File>?,
    cards: List<Pair<String, File>>,
    picked: MutableState<File?>,
    moveDialog: MutableState<Boolean>,
) {
    lib.moveBlocked(entry)?.let { actions.onToast(loc.str(removeBlockedText(it))); return }
    when {
        // With the pack on a card, the destination is always the internal ports directory and the card
        // list is ignored.
        onCard != null -> setPickedFile(picked, lib.internalPortsDir())
        cards.isEmpty() -> actions.onToast(loc.str(R.string.lib_pack_no_card))
        cards.size == 1 -> setPickedFile(picked, cards[0].second)
        else -> setMoveDialogShown(moveDialog, true)
    }
}

/** Game-detail state accessors. */
private fun getDetailsShown(s: MutableState<Boolean>): Boolean = s.value

/**
 * Each setter wraps the write in run so it returns Unit; each getter only reads value, so a read
 * during composition subscribes the caller to later changes.
 */
private fun setDetailsShown(s: MutableState<Boolean>, v: Boolean) = run { s.value = v }

private fun getRemovalRequest(s: MutableState<RemovalRequest?>): RemovalRequest? = s.value

private fun setRemovalRequest(s: MutableState<RemovalRequest?>, v: RemovalRequest?) = run { s.value = v }

private fun getPickedFile(s: MutableState<File?>): File? = s.value

private fun setPickedFile(s: MutableState<File?>, v: File?) = run { s.value = v }

private fun getMoveDialogShown(s: MutableState<Boolean>): Boolean = s.value

private fun setMoveDialogShown(s: MutableState<Boolean>, v: Boolean) = run { s.value = v }

private fun getMoveRunning(s: MutableState<Boolean>): Boolean = s.value

private fun setMoveRunning(s: MutableState<Boolean>, v: Boolean) = run { s.value = v }

private fun getMoveProgress(s: MutableState<PackMover.Progress?>): PackMover.Progress? = s.value

private fun setMoveProgress(s: MutableState<PackMover.Progress?>, v: PackMover.Progress?) = run { s.value = v }

private fun getRemoving(s: MutableState<Boolean>): Boolean = s.value

private fun setRemoving(s: MutableState<Boolean>, v: Boolean) = run { s.value = v }

private fun getExporting(s: MutableState<Boolean>): Boolean = s.value

private fun setExporting(s: MutableState<Boolean>, v: Boolean) = run { s.value = v }

private fun getExportProgress(s: MutableState<PortablePack.Progress?>): PortablePack.Progress? = s.value

private fun setExportProgress(s: MutableState<PortablePack.Progress?>, v: PortablePack.Progress?) = run { s.value = v }

/**
 * isBusy, statusText and pendingSource serve the saves section's own state rather than the
 * screen's.
 */
private fun isBusy(s: MutableState<Boolean>): Boolean = s.value

private fun statusText(s: MutableState<String>): String = s.value

private fun pendingSource(s: MutableState<SaveSource?>): SaveSource? = s.value

private fun setPendingSource(s: MutableState<SaveSource?>, v: SaveSource?) = run { s.value = v }

// Items of the game detail dropdown menu: share log, pin shortcut, move, export,
// remove cache and forget or remove.
@Composable
private fun ColumnScope.LauncherMenu(
    ported: Ported?,
    state: LibraryState,
    entry: GameEntry,
    actions: AppActions,
    locale: AppLocale,
    scope: CoroutineScope,
    context: Context,
    menuOpen: MutableState<Boolean>,
    picker: (PickerRequest) -> Unit,
    onCard: Pair<String, File>?,
    cards: List<Pair<String, File>>,
    configOnly: Boolean,
    moveRequest: MutableState<File?>,
    moveDialog: MutableState<Boolean>,
    exporting: MutableState<Boolean>,
    exportProgress: MutableState<PortablePack.Progress?>,
    removalRequest: MutableState<RemovalRequest?>,
) {
    // menuOpen is passed to the share-log action instead of being cleared here, so closing the menu is
    // left to that call. The same holds for pin shortcut below.
    DropdownMenuItem(
        text = { Text(locale.str(R.string.main_share_log)) },
        onClick = {
            onShareLogClick(ported, actions, locale, menuOpen, entry, scope, context)
        },
        leadingIcon = { Icon(imageVector = Icons.Outlined.Share, contentDescription = null) },
    )
    // Pinning closes the menu through onPinShortcutClick before handing the entry on.
    DropdownMenuItem(
        text = { Text(locale.str(R.string.lib_pin_shortcut)) },
        onClick = { onPinShortcutClick(actions, entry, menuOpen) },
        leadingIcon = { Icon(Icons.Outlined.PushPin, contentDescription = null) },
    )
    // Moving is offered only when there is a target to move to.
    if (!entry.isImported && (onCard != null || cards.isNotEmpty())) {
        // Imported entries never offer a move; the item text says move back when onCard is set and
        // move to card otherwise.
        DropdownMenuItem(
            text = { moveItemText(locale, onCard) },
            onClick = {
                menuOpen.value = false
                askMove(state, entry, actions, locale, onCard, cards, moveRequest, moveDialog)
            },
            leadingIcon = { Icon(Icons.Outlined.DriveFileMove, contentDescription = null) },
        )
    }
    // Shown only for entries marked exportable; the click closes the menu and asks for a target
    // folder.
    if (entry.exportable) {
        DropdownMenuItem(
            text = { Text(locale.str(R.string.lib_pack_export_action)) },
            onClick = {
                menuOpen.value = false
                askExport(picker, locale, scope, exporting, exportProgress, actions, state, entry)
            },
            leadingIcon = { Icon(Icons.Outlined.Archive, contentDescription = null) },
        )
    }
    // Remove cache is hidden for imported entries and for entries with neither pack nor work
    // folder, where configOnly is true.
    if (!configOnly && !entry.isImported) {
        DropdownMenuItem(
            text = { Text(locale.str(R.string.lib_remove_cache_action)) },
            onClick = {
                menuOpen.value = false
                askRemoval(state, entry, actions, locale, scope, removalRequest, Removal.CACHE)
            },
            leadingIcon = { Icon(Icons.Outlined.FolderOff, contentDescription = null) },
        )
    }
    // Exactly one of Forget and Remove appears: imported entries can only be forgotten, and all
    // others can only be removed.
    if (entry.isImported) {
        DropdownMenuItem(
            text = {
                Text(
                    locale.str(R.string.lib_forget_action),
                    color = NxPalette.danger,
                )
            },
            onClick = {
                menuOpen.value = false
                askRemoval(state, entry, actions, locale, scope, removalRequest, Removal.FORGET)
            },
            leadingIcon = { Icon(Icons.Outlined.DeleteForever, contentDescription = null) },
        )
    } else {
        DropdownMenuItem(
            text = {
                Text(
                    locale.str(R.string.lib_remove_action),
                    color = NxPalette.danger,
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

/**
 * Without a pack there is nothing to share, so a toast reports the missing artifact and shareLog
 * is not called.
 */
private fun onShareLogClick(
    ported: Ported?,
    actions: AppActions,
    locale: AppLocale,
    moreMenuOpen: MutableState<Boolean>,
    entry: GameEntry,
    scope: CoroutineScope,
    context: Context,
) {
    moreMenuOpen.value = false
    if (ported == null) {
        actions.onToast(locale.str(R.string.lib_artifact_missing))
    } else {
        shareLog(actions, locale, entry, scope, context, ported)
    }
}

/**
 * The pinning itself is left to AppActions.onSendToDesktop, which receives the whole entry rather
 * than only its title id.
 */
private fun onPinShortcutClick(
    actions: AppActions,
    entry: GameEntry,
    moreMenuOpen: MutableState<Boolean>,
) {
    moreMenuOpen.value = false
    actions.onSendToDesktop(entry)
}

@Composable
private fun moveItemText(locale: AppLocale, onCard: Pair<String, File>?) {
    // A pack that lives on a card (its volume and folder in the pair) moves back; otherwise to a card.
    Text(
        if (onCard != null) {
            locale.str(R.string.lib_pack_move_back)
        } else {
            locale.str(R.string.lib_pack_move_to_card)
        },
    )
}

/**
 * Points the builds tab at a game file and opens it: the entry's own source if it has one, else
 * the running port's game file, else null. Example: no source and a running port with gameFile
 * /x/game gives File("/x/game"); with the port stopped the target becomes null. onTabChange runs
 * before onBack.
 */
private fun onConfigClick(
    library: LibraryState,
    entry: GameEntry,
    port: PortState,
    onTabChange: () -> Unit,
    onBack: () -> Unit,
) {
    // Fall back to the running port's game file when the entry has no source.
    library.buildsTarget = entry.source ?: (if (port.running) port.gameFile?.let { File(it) } else null)
    onTabChange()
    onBack()
}

/**
 * The title and the text below use move-back wording when the pack is already on a card.
 */
@Composable
private fun moveConfirmTitle(locale: AppLocale, onCard: Pair<String, File>?) {
    Text(
        if (onCard != null) {
            locale.str(R.string.lib_pack_move_back_title)
        } else {
            locale.str(R.string.lib_pack_move_title)
        },
    )
}

@Composable
private fun moveConfirmText(
    locale: AppLocale,
    onCard: Pair<String, File>?,
    dest: File,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = if (onCard != null) {
                locale.str(R.string.lib_pack_move_back_text)
            } else {
                locale.str(R.string.lib_pack_move_text)
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        // Shows the full destination path under the message in a smaller, muted style.
        Text(
            text = "· ${dest.absolutePath}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Forwards the confirmed destination to doMove with named arguments; the selected state passed on
 * is the picked state, which doMove clears.
 */
private fun onMoveConfirm(
    dest: File,
    scope: CoroutineScope,
    selected: MutableState<File?>,
    moving: MutableState<Boolean>,
    progress: MutableState<PackMover.Progress?>,
    actions: AppActions,
    locale: AppLocale,
    library: LibraryState,
    entry: GameEntry,
) {
    doMove(
        scope = scope,
        selected = selected,
        moving = moving,
        progress = progress,
        actions = actions,
        locale = locale,
        state = library,
        entry = entry,
        target = dest,
    )
}

@Composable
fun volumeChoiceTitle(locale: AppLocale) {
    Text(locale.str(R.string.lib_pack_choose_volume_title))
}

@Composable
fun volumeChoiceList(
    volumes: List<Pair<String, File>>,
    choosingVolume: MutableState<Boolean>,
    picked: MutableState<File?>,
) {
    Column {
        // Each pair is a label and a folder; the label is the button text and the folder becomes
        // the move destination through chooseMoveVolume.
        for ((label, dir) in volumes) {
            TextButton(
                onClick = { chooseMoveVolume(dir, choosingVolume, picked) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(label) }
        }
    }
}

// Draws the saves section, with export and import buttons, a status line and
// the import confirmation dialog.
@Composable
private fun SaveRows(
    ported: Ported,
    gameName: String,
    repository: SaveRepository,
    io: SaveIo,
    onToast: (String) -> Unit,
) {
    val locale = LocalAppLocale.current
    val scope = rememberCoroutineScope()
    val titleId = ported.titleId
    // busy disables both buttons while an export or import runs; status keeps the last result
    // line; pending holds a picked source awaiting confirmation.
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    val pending = remember { mutableStateOf<SaveSource?>(null) }

    // CreateDocument asks where to create a zip; a null uri means the user cancelled and nothing
    // happens, otherwise the uri is wrapped as a SaveTarget through io.target.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { uri ->
        if (uri != null) doExport(scope, busy, locale, repository, titleId, gameName, io.target(uri), status, onToast)
    }
    // OpenDocument returns the chosen uri, or null on cancel; onSourcePicked checks the package
    // before storing it in pending.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> onSourcePicked(uri, io, titleId, locale, repository, onToast) { setPendingSource(pending, it) } }

    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
    Text(text = locale.str(R.string.lib_section_saves), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The launch input is the default file name the repository suggests for this title and
        // game name.
        QuietButton(
            label = locale.str(R.string.lib_export_saves),
            onClick = { onExportClick(exportLauncher, repository, titleId, gameName) },
            modifier = Modifier.weight(1f),
            enabled = !isBusy(busy),
        )
        // Accepts zip and generic binary types, so a package whose type is not reported as zip can
        // still be picked.
        QuietButton(
            label = locale.str(R.string.lib_import_saves),
            onClick = { importLauncher.launch(arrayOf("application/zip", "application/octet-stream")) },
            modifier = Modifier.weight(1f),
            enabled = !isBusy(busy),
        )
    }
    // Empty until an export or import finishes in this composition.
    if (statusText(status).isNotEmpty()) {
        Hint(statusText(status), fontSize = 11.sp)
    }

    // A pending source opens the import confirmation; dismiss and cancel drop it, and import
    // clears it and starts doImport.
    pendingSource(pending)?.let { src ->
        AlertDialog(
            onDismissRequest = { setPendingSource(pending, null) },
            confirmButton = {
                TextButton(onClick = { onImportConfirm(src, { setPendingSource(pending, it) }, scope, busy, locale, repository, titleId, status, onToast) }) {
                    Text(locale.str(R.string.common_import), color = NxPalette.building)
                }
            },
            dismissButton = { TextButton(onClick = { setPendingSource(pending, null) }) { Text(locale.str(R.string.common_cancel)) } },
            title = { Text(locale.str(R.string.lib_import_confirm)) },
            text = { importConfirmBody(src, locale) },
        )
    }
}

/**
 * Runs a confirmed move. Clearing picked closes the confirmation, moving set to true shows the
 * progress bar, and progress is reset so an earlier run's numbers are not shown.
 */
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
    setPickedFile(selected, null)
    setMoveRunning(moving, true)
    setMoveProgress(progress, null)
    scope.launch {
        // The move runs off the main thread and publishes its progress to the screen state.
        val result = withContext(Dispatchers.IO) {
            // Its progress callback runs on the IO thread and may fire many times; each call replaces
            // the progress value shown.
            moveGamePack(state, entry, target, progress)
        }
        // After the IO step the bar is hidden and the progress cleared before the toast; a null
        // failure becomes an empty argument so the failure text still formats.
        setMoveRunning(moving, false)
        setMoveProgress(progress, null)
        actions.onToast(
            if (result.ok) locale.str(R.string.lib_pack_moved)
            else locale.str(R.string.lib_pack_move_failed, result.failure ?: "")
        )
    }
}

/**
 * Runs an export to the chosen folder with the same shape as doMove, using the export's own flag
 * and progress; a success names result.folder in the toast.
 */
private fun doPackExport(
    scope: CoroutineScope,
    exporting: MutableState<Boolean>,
    progress: MutableState<PortablePack.Progress?>,
    actions: AppActions,
    locale: AppLocale,
    state: LibraryState,
    entry: GameEntry,
    target: File,
) {
    setExporting(exporting, true)
    setExportProgress(progress, null)
    scope.launch {
        // The export runs off the main thread and publishes its progress to the screen state.
        val result = withContext(Dispatchers.IO) {
            exportGamePack(state, entry, target, progress)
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
    // Opens a folder picker rooted at /storage with no extension filter; the folder it returns
    // becomes the export target passed to doPackExport.
    openPicker(
        PickerRequest(
            mode = PickerMode.DIR,
            extensions = emptySet(),
            initial = File("/storage"),
            title = locale.str(R.string.lib_pack_export_pick),
            onPicked = { target -> doPackExport(scope, exporting, progress, actions, locale, state, entry, target) },
        ),
    )
}

/**
 * Build the game's log bundle off the main thread and open the system share sheet for it.
 * Without storage permission there is no log to share.
 */
private fun shareLog(
    actions: AppActions,
    locale: AppLocale,
    entry: GameEntry,
    scope: CoroutineScope,
    context: Context,
    target: Ported,
) {
    // Checked on the main thread before any work; without storage permission the toast explains
    // and no coroutine starts.
    if (!actions.storageOk()) {
        actions.onToast(locale.str(R.string.lib_log_needs_storage)); return
    }
    val game = entry.label
    // The log facts are built on the calling thread from the pack's title id, display version,
    // status and player API revision before switching to IO.
    val facts = GameLog.facts(game, target.titleId, target.display, target.status, target.playerApiRevision)
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            // An exception from the bundle step comes back as a failure, shown by the toast below.
            shareGameLog(context, game, facts, target)
        }
        // A success with null shows the no-runtime-log text; with a file, the system chooser wraps
        // the intent from SaveShare.intent.
        result.onSuccess { file ->
            if (file == null) {
                actions.onToast(locale.str(R.string.lib_no_runtime_log))
            } else {
                // startActivity is wrapped so a missing receiver or any other error becomes a
                // toast instead of an exception on the main thread.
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

private fun chooseMoveVolume(
    file: File,
    showDialog: MutableState<Boolean>,
    selectedFile: MutableState<File?>,
) {
    // Closes the storage choice before storing the folder chosen for the move.
    showDialog.value = false
    selectedFile.value = file
}

@Composable
private fun cancelButton(
    state: MutableState<Boolean>,
    locale: AppLocale,
) {
    // Only clears the flag it is given; here that closes the volume chooser without storing a
    // destination.
    TextButton(onClick = { state.value = false }) { Text(locale.str(R.string.common_cancel)) }
}

@Composable
private fun removalTitle(
    locale: AppLocale,
    request: RemovalRequest,
) {
    Text(
        locale.str(
            when (request.kind) {
                // DELETE falls to the else branch and gets the general remove title.
                Removal.CACHE -> R.string.lib_remove_cache_confirm_title
                Removal.FORGET -> R.string.lib_forget_confirm_title
                else -> R.string.lib_remove_confirm_title
            },
        ),
    )
}

@Composable
private fun RowScope.removalActionText(
    locale: AppLocale,
    request: RemovalRequest,
) {
    Text(
        locale.str(
            when (request.kind) {
                // CACHE confirms with clear, FORGET with its own action text, DELETE with delete,
                // all drawn in the danger colour.
                Removal.CACHE -> R.string.common_clear
                Removal.FORGET -> R.string.lib_forget_confirm_action
                else -> R.string.common_delete
            },
        ),
        color = NxPalette.danger,
    )
}

/**
 * Message explaining why a removal was refused, naming the in-flight work that blocks it.
 */
private fun removeBlockedText(outcome: GameCleanup.Outcome): Int =
    when (outcome) {
        // Any other outcome, such as FAILED, maps to the generic removal failure text.
        GameCleanup.Outcome.BUSY_PORTING -> R.string.lib_remove_busy_porting
        GameCleanup.Outcome.BUSY_RUNNING -> R.string.lib_remove_busy_running
        GameCleanup.Outcome.BUSY_MOVING -> R.string.lib_pack_busy_moving
        else -> R.string.lib_remove_failed
    }

/** Language + driver pickers with a spinner while they load and an inline hint on any failure. */
@Composable
private fun RunOptions(
    installed: List<Driver>,
    options: RunOptionsSnapshot?,
    failure: Throwable?,
    onSelectLanguage: (String) -> Unit,
    onSelectDriver: (String) -> Unit,
) {
    // Read once so both pickers use the same system-default label.
    val systemDefault = stringResource(R.string.driver_system_default)
    // Loading and failure are independent: a null snapshot together with a failure shows both the
    // spinner and the hint.
    if (options != null) {
        PickRow(
            label = stringResource(R.string.lib_section_language),
            options = options.languages,
            selected = options.language,
            onSelect = onSelectLanguage,
            systemDefaultLabel = systemDefault,
        )
        // Installed drivers go in as library path and label pairs; driverChoices returns id and
        // label pairs, and any choice with a null label is shown with the system-default text.
        PickRow(
            label = stringResource(R.string.driver_section),
            options =
                options.driverChoices(installed.map { it.library.absolutePath to it.label })
                    .map { (id, label) -> id to (label ?: systemDefault) },
            selected = options.driver,
            onSelect = { onSelectDriver(it) },
            systemDefaultLabel = systemDefault,
            hint = stringResource(R.string.driver_pick_hint),
        )
    } else {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    }
    if (failure != null) {
        val locale = LocalAppLocale.current
        Hint(failureText(locale, failure), fontSize = 11.sp)
    }
}

// Exports the save of a title; the outcome is stored in the note and also shown as a toast.
private fun doExport(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    locale: AppLocale,
    repository: SaveRepository,
    titleId: String,
    gameName: String,
    target: SaveTarget,
    note: MutableState<String>,
    onToast: (String) -> Unit,
) {
    // busy is set before launching so both buttons disable at once; it is reset as soon as the
    // repository call returns, before the outcome is recorded.
    busy.value = true
    scope.launch {
        // Runs in the screen's scope with no dispatcher switch here, so any move off the main
        // thread is up to the repository.
        val result = repository.export(titleId, gameName, target)
        busy.value = false
        result
            .onSuccess {
                note.value = locale.str(R.string.lib_exported)
                // The same text goes to the status line and the toast.
                onToast(note.value)
            }
            .onFailure {
                note.value = locale.str(R.string.lib_export_failed, failureText(locale, it))
                onToast(note.value)
            }
    }
}

// Imports a save package into a title; the outcome is stored in the note and also shown as a toast.
private fun doImport(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    locale: AppLocale,
    repository: SaveRepository,
    titleId: String,
    source: SaveSource,
    note: MutableState<String>,
    onToast: (String) -> Unit,
) {
    busy.value = true
    scope.launch {
        // Follows doExport; a failure uses the import failure text with failureText's description
        // of the error.
        val result = repository.import(titleId, source)
        busy.value = false
        result
            .onSuccess {
                note.value = locale.str(R.string.lib_imported)
                onToast(note.value)
            }
            .onFailure {
                note.value = locale.str(R.string.lib_pack_import_failed, failureText(locale, it))
                onToast(note.value)
            }
    }
}

// Rejects packages that belong to another title; otherwise keeps the source pending for confirmation.
private fun onSourcePicked(
    uri: Uri?,
    io: SaveIo,
    titleId: String,
    locale: AppLocale,
    repository: SaveRepository,
    onToast: (String) -> Unit,
    onSource: (SaveSource?) -> Unit,
) {
    uri ?: return
    // io.source wraps the uri as a SaveSource whose name is checked below.
    val source = io.source(uri)
    // The title id is read from the source's name; null means the name carries none, and the
    // package is accepted.
    val other = repository.titleIdInPackage(source.name)
    // The comparison ignores case, so a package for ABC is accepted for title abc; a different id
    // is refused with a toast naming it.
    if (other != null && !other.equals(titleId, ignoreCase = true)) {
        onToast(locale.str(R.string.lib_other_games_save, other))
    } else {
        onSource(source)
    }
}

private fun onExportClick(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    repository: SaveRepository,
    titleId: String,
    gameName: String,
) {
    launcher.launch(repository.suggestedPackageName(titleId, gameName))
}

@Composable
private fun importConfirmBody(source: SaveSource, locale: AppLocale) {
    // Names the picked package in the confirmation body.
    Text(locale.str(R.string.lib_import_confirm_body, source.name))
}

private fun onImportConfirm(
    source: SaveSource,
    onSource: (SaveSource?) -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    locale: AppLocale,
    repository: SaveRepository,
    titleId: String,
    note: MutableState<String>,
    onToast: (String) -> Unit,
) {
    // Clearing pending first closes the dialog before the import starts, so a second tap has no
    // dialog left to press.
    onSource(null)
    doImport(scope, busy, locale, repository, titleId, source, note, onToast)
}
