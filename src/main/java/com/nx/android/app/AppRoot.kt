/*
 * Composes the app's screen tree. A saveable tab and a plain nav value choose the page, and
 * overlays declared later in the Box draw over it. Screens do not open files themselves: they pass
 * a PickerRequest through onRequest, and the picker covers the page until it answers. Every
 * overlay flag feeds navActive, so gamepad keys reach only the topmost layer. Crash and OSS
 * dialogs follow the Box, and TabBar lays out the pills with the top-bar actions pushed to the
 * end.
 */
package com.nx.android.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.nx.android.appstate.LibraryState
import com.nx.android.appstate.OnboardingState
import com.nx.android.appstate.PortState
import com.nx.android.R
import com.nx.android.core.ui.ProvideAppLocale
import com.nx.android.core.ui.components.QuietButton
import com.nx.android.core.ui.nav.NavKey
import com.nx.android.core.ui.nav.OnNavKey
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.core.ui.theme.NxTheme
import com.nx.android.data.AppLocale
import com.nx.android.data.PrefsStore
import com.nx.android.data.StorageVolumes
import com.nx.android.domain.drivers.DriverRepository
import com.nx.android.domain.environment.EnvironmentSetup
import com.nx.android.feature.builds.BuildsScreen
import com.nx.android.feature.environment.EnvChecklistDialog
import com.nx.android.feature.environment.EnvChip
import com.nx.android.feature.environment.EnvironmentCheckViewModel
import com.nx.android.feature.drivers.DriverRoute
import com.nx.android.feature.faq.FaqScreen
import com.nx.android.feature.gamedetail.GameDetailRoute
import com.nx.android.feature.library.LibraryRoute
import com.nx.android.feature.filepicker.FilePickerScreen
import com.nx.android.feature.filepicker.PickerMode
import com.nx.android.feature.filepicker.PickerRequest
import com.nx.android.feature.logs.LogOverlay
import com.nx.android.feature.onboarding.OnboardingScreen
import com.nx.android.feature.onboarding.OnboardingViewModel
import com.nx.android.feature.settings.SettingsScreen
import com.nx.android.feature.settings.SettingsSection
import com.nx.android.feature.storage.StorageViewModel
import com.nx.android.feature.updates.UpdatePopup
import com.nx.android.feature.updates.UpdateViewModel
import com.nx.android.feature.updates.openIssues
import com.nx.android.feature.updates.openRepo
import com.nx.android.input.GamepadScan
import com.nx.android.input.ui.PadCenterController
import com.nx.android.input.ui.PadCenterScreen

/**
 * The whole app's UI: the two tabs, the top-level pages of [NavHost] over them, and the overlays
 * (file picker, crash report, OSS notice) over everything.
 */
@Composable
fun AppRoot(
    prefs: PrefsStore,
    locale: AppLocale,
    port: PortState,
    library: LibraryState,
    onboarding: OnboardingState,
    drivers: DriverRepository,
    environment: EnvironmentSetup,
    actions: AppActions,
    startupTab: Int,
    busyBuildId: String,
    padController: PadCenterController,
    padCenterOpen: Boolean,
    onPadCenterOpen: (Boolean) -> Unit,
    crash: CrashReport?,
    onDismissCrash: () -> Unit,
) = NxTheme {
    ProvideAppLocale(locale) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // An out-of-range startupTab, such as 5 or -1, falls back to LIBRARY. rememberSaveable
        // keeps the tab across activity recreation.
        var tab by rememberSaveable { mutableStateOf(Tab.entries.getOrElse(startupTab) { Tab.LIBRARY }) }
        // Plain remember, so after recreation the page returns to LIBRARY while the saved tab is
        // kept.
        var nav by remember { mutableStateOf(NavHost.LIBRARY) }
        // The pending file request of any screen; the picker covers everything until it answers.
        var picker by remember { mutableStateOf<PickerRequest?>(null) }
        // One shared callback for all screens; a new request replaces any pending one.
        val onRequest: (PickerRequest) -> Unit = { picker = it }
        // The build whose log a notification asked for.
        var openBuildId by remember { mutableStateOf<String?>(null) }
        // The build whose log the overlay shows; empty while it is closed.
        val buildLogId = remember { mutableStateOf("") }
        // True while the OSS notice dialog is up; showOssNoticeIfNeeded gets this State to set it.
        val ossNotice = remember { mutableStateOf(false) }
        // The State object itself, not its current value, goes to showOssNoticeIfNeeded.
        val onboardingUi = hiltViewModel<OnboardingViewModel>().uiState.collectAsState()
        val updateViewModel = hiltViewModel<UpdateViewModel>()
        val installedDrivers by drivers.drivers.collectAsState()
        // Saveable, so the open settings section survives recreation; it starts at ENVIRONMENT.
        var settingsSection by rememberSaveable { mutableStateOf(SettingsSection.ENVIRONMENT) }
        // The driver download page, over settings.
        var driversOpen by remember { mutableStateOf(false) }
        // The environment checklist, opened from the chip in the tab bar.
        var envChecklist by remember { mutableStateOf(false) }
        // One instance feeds both the tab-bar chip and the checklist dialog, so they show the same
        // state.
        val envCheck = hiltViewModel<EnvironmentCheckViewModel>()

        // A notification for a running build opens the Builds tab on that build.
        LaunchedEffect(busyBuildId) {
            // An empty id means no request. Keyed on busyBuildId, so "b1" arriving twice in a row
            // acts once. With "b1", nav goes back to LIBRARY because the other pages hide the tab
            // column, and the log overlay opens at once.
            if (busyBuildId.isNotEmpty()) {
                tab = Tab.BUILDS
                nav = NavHost.LIBRARY
                openBuildId = busyBuildId
                buildLogId.value = busyBuildId
            }
        }
        // A game picked on the library tab opens its panel.
        LaunchedEffect(library.selected) { if (library.selected != null) nav = NavHost.PANEL }
        // Re-runs each time onboarding's active flag changes, so the notice check follows
        // onboarding ending.
        LaunchedEffect(onboardingUi.value.active) { showOssNoticeIfNeeded(prefs, onboardingUi, ossNotice) }

        // Gamepad keys go to the page on top; nothing below an overlay hears them.
        val navActive = picker == null && crash == null && !ossNotice.value && !padCenterOpen && !onboarding.active && !envChecklist && buildLogId.value.isEmpty()
        // Tab switching also needs the tab column on screen, which NONE and LIBRARY both show.
        val tabsActive = navActive && (nav == NavHost.LIBRARY || nav == NavHost.NONE)
        OnNavKey(tabsActive) { key ->
            when (key) {
                // Clamped, not wrapped: on the first tab, ordinal 0 - 1 = -1 becomes 0 and the tab
                // stays.
                NavKey.TabLeft -> tab = Tab.entries[(tab.ordinal - 1).coerceAtLeast(0)]
                // On the last tab, lastIndex + 1 is clamped back to lastIndex.
                NavKey.TabRight -> tab = Tab.entries[(tab.ordinal + 1).coerceAtMost(Tab.entries.lastIndex)]
                else -> Unit
            }
        }

        // Children draw in order, so the page comes first and each later overlay draws over it.
        Box(Modifier.fillMaxSize().background(NxPalette.background)) {
            when (nav) {
                NavHost.NONE, NavHost.LIBRARY -> Column(Modifier.fillMaxSize()) {
                    TabBar(tab, onSelect = { tab = it }) {
                        // Top-bar entries of the pages (environment chip, FAQ, settings) go here.
                        EnvChip(envCheck.uiState.collectAsState().value.chip) { envChecklist = true }
                        // Pack import appears only on the Library tab.
                        if (tab == Tab.LIBRARY) QuietButton(stringResource(R.string.lib_pack_import_action), { onRequest(importPackRequest(actions, locale, library, scope)) })
                        val pads = GamepadScan.devices.collectAsState().value
                        // Shown only when at least one pad is connected; the label carries the pad
                        // count.
                        if (pads.isNotEmpty()) QuietButton(stringResource(R.string.app_pad_center_connected, pads.size), { onPadCenterOpen(true) })
                        QuietButton(stringResource(R.string.app_faq), { nav = NavHost.FAQ })
                        QuietButton(stringResource(R.string.app_tab_settings), { nav = NavHost.SETTINGS })
                    }
                    // weight(1f) gives the tab content all the height left under the bar.
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        when (tab) {
                            // Both tab screens take tabsActive, so they stop reacting once another
                            // page or an overlay is on top.
                            Tab.LIBRARY -> LibraryRoute(hiltViewModel(), port, actions, onGoBuilds = { tab = Tab.BUILDS }, onRequest, navActive = tabsActive)
                            Tab.BUILDS -> BuildsScreen(actions, environment, onRequest, onViewLog = { buildLogId.value = it }, navActive = tabsActive, openBuildId = openBuildId)
                        }
                    }
                }
                // With no selection, the PANEL page draws nothing.
                NavHost.PANEL -> library.selected?.let { sel ->
                    // The rescanned entry, so a moved pack is shown at its new place.
                    val e = library.games.firstOrNull { it.key == sel.key } ?: sel
                    GameDetailRoute(
                        library, port, e, installedDrivers, actions,
                        onGoBuilds = { tab = Tab.BUILDS }, onRequest = onRequest,
                        onClose = { library.selected = null; nav = NavHost.LIBRARY }, navActive = navActive,
                    )
                }
                NavHost.SETTINGS -> {
                    SettingsScreen(
                        onboarding, installedDrivers, drivers, updateViewModel, hiltViewModel<StorageViewModel>(), actions, onRequest,
                        onDrivers = { driversOpen = true },
                        section = settingsSection,
                        onSelectSection = { settingsSection = it },
                        onClose = { nav = NavHost.LIBRARY },
                        navActive = navActive && !driversOpen,
                    )
                    // Drawn after SettingsScreen in the same Box, so it sits on top of it.
                    if (driversOpen) DriverRoute(onClose = { driversOpen = false })
                }
                NavHost.FAQ -> FaqScreen(onClose = { nav = NavHost.LIBRARY }, navActive = navActive)
            }

            // Overlays, lowest first: build log, onboarding, pad center, update popup.
            if (buildLogId.value.isNotEmpty()) {
                // The title, build id and active state use this captured id; readRange and
                // latestLength get the State instead.
                val id = buildLogId.value
                // The last 64 KiB first; the overlay pages back from there and follows a live build.
                val initial by produceState<InitialBuildLog?>(null, id) { produceInitialBuildLog(actions, buildLogId) }
                // The overlay stays hidden until the first read returns.
                initial?.let { log ->
                    LogOverlay(
                        onClose = { buildLogId.value = "" },
                        text = log.text,
                        title = actions.titleBuildLog(id),
                        buildId = id,
                        initialOffset = log.offset,
                        initialLength = log.length,
                        active = actions.isBuildActive(id),
                        emptyText = actions.emptyBuildLogMessage(id),
                        readRange = { offset, length -> readBuildLogAt(actions, buildLogId, offset, length) },
                        latestLength = { readBuildLogLength(actions, buildLogId) },
                    )
                }
            }

            if (envChecklist) {
                EnvChecklistDialog(
                    viewModel = envCheck,
                    onboarding = hiltViewModel(),
                    portRunning = port.running,
                    onPrepareEnv = onboarding::unpack,
                    onPickKeys = { onRequest(PickerRequest(PickerMode.FILE, emptySet(), null, locale.str(R.string.onb_choose_prod_keys)) { actions.onSetKeys(it.path) }) },
                    firmware = actions.firmware(),
                    onImportFirmware = { onRequest(PickerRequest(PickerMode.FILE, setOf("zip"), null, locale.str(R.string.fw_pick)) { actions.onImportFirmware(it) }) },
                    onImportProfiles = { onRequest(PickerRequest(PickerMode.FILE, setOf("zip"), null, locale.str(R.string.profiles_pick)) { actions.onImportProfiles(it) }) },
                    onRunOnboarding = { envChecklist = false; onboarding.open() },
                    onDismiss = { envChecklist = false },
                )
            }
            // onboarding.active also keeps navActive false, so pages underneath ignore keys.
            if (onboarding.active) OnboardingScreen(hiltViewModel(), actions, onRequest)
            if (padCenterOpen) PadCenterScreen(padController, onClose = { onPadCenterOpen(false) })

            // After the quiet check at start, a newer release asks once, until postponed.
            UpdatePopup(updateViewModel)

            // Last in the Box, so the picker draws over every other layer inside it.
            picker?.let { req ->
                val volumes = remember(req) { StorageVolumes.list(context, locale) }
                FilePickerScreen(
                    req,
                    volumes,
                    onPicked = { file -> picker = null; req.onPicked(file) },
                    onCancel = { picker = null },
                )
            }
        }

        crash?.let { c ->
            // The crashed game's library entry, matched by title id.
            val entry = library.games.firstOrNull { it.titleId.equals(c.titleId, true) }
            CrashDialog(
                crash = c,
                canRebuild = entry?.pack != null,
                onRebuild = { entry?.pack?.let { actions.onRunRebuild(it.pack, c.name) }; onDismissCrash() },
                onPortAgain = {
                    library.buildsTarget = entry?.source
                    nav = NavHost.LIBRARY
                    tab = Tab.BUILDS
                    onDismissCrash()
                },
                onReport = { openIssues(context); onDismissCrash() },
                onClose = onDismissCrash,
            )
        }

        if (ossNotice.value) {
            // Either button, or dismissing, records the notice as shown.
            val close = { prefs.put(PrefsStore.OSS_NOTICE_SHOWN, true); ossNotice.value = false }
            AlertDialog(
                onDismissRequest = close,
                confirmButton = { TextButton(onClick = close, content = OssNoticeTexts.okButton) },
                dismissButton = { TextButton(onClick = { openRepo(context); close() }, content = OssNoticeTexts.repoButton) },
                title = OssNoticeTexts.title,
                text = OssNoticeTexts.body,
            )
        }
    }
}

/** The tab pills, then [actions] at the end of the bar. */
@Composable
private fun TabBar(tab: Tab, onSelect: (Tab) -> Unit, actions: @Composable () -> Unit) {
    // Pills sit at the start and the Spacer pushes actions to the end.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Tab.entries.forEach { t ->
            val selected = t == tab
            // The selected pill inverts its colours: background-coloured text and icon on a cream
            // fill.
            val color = if (selected) NxPalette.background else MaterialTheme.colorScheme.onSurfaceVariant
            Row(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) NxPalette.cream else Color.Transparent)
                    .selectable(selected, role = Role.Tab) { onSelect(t) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(t.icon, contentDescription = null, tint = color, modifier = Modifier.size(18.dp))
                Text(stringResource(t.label), color = color, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            }
        }
        // weight(1f) takes all free width, however many pills there are.
        Spacer(Modifier.weight(1f))
        actions()
    }
}
