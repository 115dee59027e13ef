package com.nx.android.feature.gamedetail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.nx.android.R
import com.nx.android.app.AppActions
import com.nx.android.appstate.LibraryState
import com.nx.android.appstate.PortState
import com.nx.android.domain.GameEntry
import com.nx.android.domain.GameStatus
import com.nx.android.domain.Ported
import com.nx.android.domain.drivers.Driver
import com.nx.android.feature.filepicker.PickerRequest

/** Localised label for a port status. */
@Composable
private fun statusLabel(status: GameStatus): String = when (status) {
  // The when has no else branch, so adding a GameStatus value will not compile until it gets a
  // label here.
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
  // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
  val detail by vm.uiState.collectAsStateWithLifecycle()
  val titleId = e.titleId
  // This is null when the entry has no pack, and open then receives null.
  val packPath = e.pack?.pack
  // Re-open when the title or its pack changes.
  LaunchedEffect(titleId, packPath) { vm.open(titleId, packPath) }
  // Let the view model release this title when the screen leaves composition.
  DisposableEffect(vm, titleId) {
    // Because titleId is a key, a title change disposes this effect too, so the title of the entry
    // it captured, the previous one, is closed.
    onDispose { vm.close(e.titleId) }
  }
  // remember(vm) passes the same callback instances across recompositions until the view model
  // changes.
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
