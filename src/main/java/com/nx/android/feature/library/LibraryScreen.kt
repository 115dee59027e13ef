/*
 * Wires the library tab to either a LibraryViewModel or a bare LibraryState, using the pattern
 * `viewModel?.call() ?: lib...` so that with no view model each action acts on lib directly.
 * LibraryRoute collects the view model's uiState and passes it, the view model and
 * viewModel.library into LibraryScreen. LibraryScreen keeps the list refreshed, derives entries
 * and the hero index (from uiState when present, else from lib), builds one LibraryActions, maps
 * pad keys onto it, and hands everything to the stateless LibraryContent. A build request either
 * jumps to Builds with a known source file or first opens a file picker and checks the chosen name
 * against the entry's title. Previews render the content with sample entries and the empty state.
 */
package com.nx.android.feature.library

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.nx.android.R
import com.nx.android.app.AppActions
import com.nx.android.appstate.LibraryState
import com.nx.android.appstate.PortState
import com.nx.android.core.ui.LocalAppLocale
import com.nx.android.core.ui.PreviewSurface
import com.nx.android.core.ui.nav.NavHint
import com.nx.android.core.ui.nav.NavHintBar
import com.nx.android.core.ui.nav.NavKey
import com.nx.android.core.ui.nav.OnNavKey
import com.nx.android.data.library.GameProfile
import com.nx.android.domain.GAME_FILE_EXTENSIONS
import com.nx.android.domain.GameEntry
import com.nx.android.domain.GameStatus
import com.nx.android.domain.LibraryLogic
import com.nx.android.domain.Ported
import com.nx.android.feature.filepicker.PickerMode
import com.nx.android.feature.filepicker.PickerRequest
import com.nx.android.input.GamepadScan
import kotlinx.coroutines.delay
import java.io.File

// LibraryContent is stateless; its actions come through LibraryActions.

/** Library tab: keeps the list fresh, maps pad keys to actions and shows [LibraryContent]. */
@Composable
fun LibraryScreen(
    lib: LibraryState,
    port: PortState,
    actions: AppActions,
    onGoBuilds: () -> Unit,
    onRequest: (PickerRequest) -> Unit,
    uiState: LibraryUiState? = null,
    viewModel: LibraryViewModel? = null,
    navActive: Boolean = false,
) {
    // Refreshes once on first composition and again every time port.phase changes.
    LaunchedEffect(port.phase) { viewModel?.refresh() ?: lib.rescan() }
    LaunchedEffect(port.running) {
        // Polls every 3 seconds while a port runs; when port.running changes, the effect restarts
        // under the new key, cancelling the old loop at its delay, and with running false the new
        // loop never enters.
        while (port.running) { viewModel?.refresh() ?: lib.rescan(); delay(3_000) }
    }
    // uiState wins when present; lib.visible() and lib.heroIndex are read only when uiState is
    // null.
    val entries = uiState?.games ?: lib.visible()
    val heroIdx = uiState?.heroIndex ?: lib.heroIndex
    // Re-applies the current hero index against the new count each time the number of entries
    // changes, not when entries merely reorder at the same size.
    LaunchedEffect(entries.size) {
        if (viewModel != null) viewModel.selectHero(heroIdx, entries.size) else lib.selectHero(heroIdx, entries.size)
    }

    val locale = LocalAppLocale.current
    // Lifecycle-aware list of connected pads; any device at all counts as connected and gates the
    // hint bar.
    val padDevices by GamepadScan.devices.collectAsStateWithLifecycle()
    val padConnected = padDevices.isNotEmpty()

    /** Sends the entry to Builds, asking for its game file first when none is known. */
    fun requestBuild(e: GameEntry) {
        val src = e.source
        // A known source skips the picker: the target is set before navigating so Builds opens on
        // it.
        if (src != null) {
            viewModel?.setBuildTarget(src) ?: run { lib.buildsTarget = src }
            onGoBuilds()
        } else {
            // Without a source, a file picker starts at /storage, filtered to
            // GAME_FILE_EXTENSIONS, and the callback receives the chosen file.
            onRequest(
                PickerRequest(
                    mode = PickerMode.FILE,
                    extensions = GAME_FILE_EXTENSIONS,
                    initial = File("/storage"),
                    title = locale.str(R.string.builds_choose_game_file),
                ) { f ->
                    // Guard against a file that doesn't match the entry's title.
                    if (LibraryLogic.sourceMatchesTitle(f.name, e.titleId)) {
                        // Navigation happens only on a title match; a mismatch leaves the tab as
                        // it is and shows a toast instead.
                        viewModel?.setBuildTarget(f) ?: run { lib.buildsTarget = f }; onGoBuilds()
                    } else {
                        actions.onToast(locale.str(R.string.lib_source_mismatch))
                    }
                },
            )
        }
    }

    // Rebuilt on every recomposition, so its lambdas always capture the current entries and
    // heroIdx.
    val libraryActions = LibraryActions(
        onSelect = { i ->
            if (i == heroIdx) {
                // Selecting the current hero marks it as the selected game; getOrNull yields null
                // for an out-of-range index, which clears the selection instead of throwing.
                // Selecting any other index only moves the hero.
                val e = entries.getOrNull(i)
                viewModel?.selectGame(e) ?: run { lib.selected = e }
            }
            else viewModel?.selectHero(i, entries.size) ?: lib.selectHero(i, entries.size)
        },
        onBuild = ::requestBuild,
        onRun = { e -> e.pack?.let { actions.onRun(it.pack, e.label) } },
        onConfigure = { e ->
            // Prefer the entry's source; fall back to the port's game file
            // only while a port is running.
            val target = e.source ?: (if (port.running) port.gameFile else null)?.let(::File)
            viewModel?.setBuildTarget(target) ?: run { lib.buildsTarget = target }
            onGoBuilds()
        },
        onViewBuild = { e -> viewModel?.selectGame(e) ?: run { lib.selected = e } },
    )

    // Steps the hero and clamps at both ends: with 3 entries, hero 2 plus 1 stays 2 and hero 0
    // minus 1 stays 0.
    fun moveHero(delta: Int) {
        // The early return is needed because coerceIn(0, -1) on an empty list would throw.
        if (entries.isEmpty()) return
        val next = (heroIdx + delta).coerceIn(0, entries.size - 1)
        viewModel?.selectHero(next, entries.size) ?: lib.selectHero(next, entries.size)
    }
    // Runs whichever of view, run or build the hero's status maps to; status always comes from
    // lib, even when a view model is present, and nothing happens if heroIdx is out of range.
    fun runMainAction() {
        entries.getOrNull(heroIdx)?.let { e ->
            when (mainActionOf(lib.statusOf(e))) {
                MainAction.VIEW_BUILD -> libraryActions.onViewBuild(e)
                MainAction.RUN -> libraryActions.onRun(e)
                MainAction.BUILD -> libraryActions.onBuild(e)
            }
        }
    }
    // navActive is passed to OnNavKey; Menu behaves like tapping the hero card, and any other key
    // is ignored.
    OnNavKey(navActive) { k -> when (k) {
        NavKey.Left -> moveHero(-1)
        NavKey.Right -> moveHero(1)
        NavKey.Confirm -> runMainAction()
        NavKey.Menu -> libraryActions.onSelect(heroIdx)
        else -> Unit
    } }

    // Status and profile lookups always delegate to lib, regardless of which source supplied the
    // entries.
    LibraryContent(
        entries = entries,
        heroIndex = heroIdx,
        statusOf = { lib.statusOf(it) },
        profileOf = { lib.profileOf(it) },
        portProgress = port.progress,
        actions = libraryActions,
        navActive = navActive,
        padConnected = padConnected,
    )
}

/**
 * Collects the view model's state lifecycle-aware and passes viewModel.library as lib, so every
 * fallback and every status or profile lookup uses the view model's own library state.
 */
@Composable
fun LibraryRoute(
    viewModel: LibraryViewModel,
    port: PortState,
    actions: AppActions,
    onGoBuilds: () -> Unit,
    onRequest: (PickerRequest) -> Unit,
    navActive: Boolean = false,
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    LibraryScreen(
        lib = viewModel.library,
        port = port,
        actions = actions,
        onGoBuilds = onGoBuilds,
        onRequest = onRequest,
        uiState = uiState,
        viewModel = viewModel,
        navActive = navActive,
    )
}

/** Pure presentation of the library: hero row, hero details and the pad hint bar. */
@Composable
fun LibraryContent(
    entries: List<GameEntry>,
    heroIndex: Int,
    statusOf: (GameEntry) -> GameStatus,
    profileOf: (String) -> GameProfile? = { null },
    portProgress: Float,
    actions: LibraryActions,
    navActive: Boolean = false,
    padConnected: Boolean = false,
) {
    // hero is null for an empty list or an out-of-range index; mainLabel is then null and
    // listOfNotNull drops the A hint.
    val hero = entries.getOrNull(heroIndex)
    val mainLabel = hero?.let { mainActionLabel(mainActionOf(statusOf(it))) }
    Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp), verticalArrangement = Arrangement.Top) {
        if (entries.isEmpty()) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                LibraryEmpty(Modifier.fillMaxSize())
            }
        } else {
            Spacer(Modifier.height(10.dp))
            HeroRow(entries, heroIndex, statusOf, portProgress) { i -> actions.onSelect(i) }
            // The weighted spacer absorbs the free height, pushing the hero details toward the
            // bottom beneath the row.
            Spacer(Modifier.weight(1f))
            if (hero != null) {
                HeroDetails(
                    entry = hero,
                    profile = profileOf(hero.titleId),
                    status = statusOf(hero),
                    portProgress = portProgress,
                    onBuild = { actions.onBuild(hero) },
                    onRun = { actions.onRun(hero) },
                    onViewBuild = { actions.onViewBuild(hero) },
                    onConfigure = { actions.onConfigure(hero) },
                )
            }
            Spacer(Modifier.height(18.dp))
        }
    }
    // The hint bar overlays the bottom-end corner of the outer Box and appears only when nav is
    // active, a pad is connected and entries exist.
    AnimatedVisibility(
        visible = navActive && padConnected && entries.isNotEmpty(),
        modifier = Modifier.align(Alignment.BottomEnd).padding(24.dp),
        enter = fadeIn(), exit = fadeOut(),
    ) {
        NavHintBar(listOfNotNull(
            NavHint("←→", stringResource(R.string.ui_nav_move)),
            mainLabel?.let { NavHint("A", it) },
            NavHint("Start", stringResource(R.string.ui_nav_details)),
            NavHint("L/R", stringResource(R.string.ui_nav_tabs)),
        ))
    }
    }
}

@Composable
private fun LibraryContentPreview() {
    val entries = listOf(
        previewEntry("10011", "Alpha Quest", display = "1.0.2"),
        previewEntry("10022", "Pokemon Battle Beta", withPack = false),
        previewEntry("10033", "Pac-Pals Remake", withPack = false),
    )
    PreviewSurface {
        LibraryContent(
            entries = entries,
            heroIndex = 0,
            statusOf = { it.pack?.let { GameStatus.DONE } ?: GameStatus.NOT_PORTED },
            portProgress = 0f,
            actions = LibraryActions(
                onSelect = {}, onBuild = {}, onRun = {}, onConfigure = {}, onViewBuild = {},
            ),
        )
    }
}

@Composable
private fun LibraryEmptyPreview() {
    PreviewSurface { LibraryEmpty(Modifier.fillMaxSize()) }
}

@Composable
private fun LibraryEmptyPortraitPreview() {
    PreviewSurface { LibraryEmpty(Modifier.fillMaxSize()) }
}

@Composable
private fun LibraryEmptyLandscapePreview() {
    PreviewSurface { LibraryEmpty(Modifier.fillMaxSize()) }
}
