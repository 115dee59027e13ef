/*
 * Renders the Builds tab from BuildsViewModel.uiState plus live view model fields such as
 * gameInfo, selectedBuildId, port, preparedConfig and the profile counts. The left column picks
 * the game file and edits its options. The right column shows one build record and the history.
 * Requests go out through AppActions, such as toasts, starting, cancelling and running a port,
 * sharing logs and importing profiles. File choices go out as PickerRequests, whose callbacks feed
 * back into the view model. A target set anywhere ends up in viewModel.setTarget. startPort checks
 * its preconditions before it marks the build started and hands the file and config to
 * actions.onStartPort.
 */
package com.nx.android.feature.builds

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.nx.android.R
import com.nx.android.app.AppActions
import com.nx.android.appstate.PortState
import com.nx.android.core.ui.LocalAppLocale
import com.nx.android.core.ui.components.CapsuleButton
import com.nx.android.core.ui.components.ChoiceRow
import com.nx.android.core.ui.components.CloseIcon
import com.nx.android.core.ui.components.Hint
import com.nx.android.core.ui.components.InfoRow
import com.nx.android.core.ui.components.NoteRow
import com.nx.android.core.ui.components.QuietButton
import com.nx.android.core.ui.components.Section
import com.nx.android.core.ui.components.StatusDot
import com.nx.android.core.ui.components.SubtitleRow
import com.nx.android.core.ui.components.SwitchRow
import com.nx.android.core.ui.components.step
import com.nx.android.core.ui.elapsedSecs
import com.nx.android.core.ui.nav.NavKey
import com.nx.android.core.ui.nav.OnNavKey
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.data.AppLocale
import com.nx.android.data.porting.BuildSessionRepository
import com.nx.android.domain.ALIAS_AUTO
import com.nx.android.domain.GAME_FILE_EXTENSIONS
import com.nx.android.domain.GameConfig
import com.nx.android.domain.GameIdentity
import com.nx.android.domain.GameInfo
import com.nx.android.domain.GameProfileStatus
import com.nx.android.domain.environment.EnvironmentSetup
import com.nx.android.domain.porting.PortPhase
import com.nx.android.feature.filepicker.PickerMode
import com.nx.android.feature.filepicker.PickerRequest
import java.io.File

/** The alias headroom choices in MB; [ALIAS_AUTO] leaves it to the porter. */
private val ALIAS_STEPS = listOf(ALIAS_AUTO, 0, 256, 512, 1024, 2048)
/**
 * File extensions the shared font picker offers; the chosen path is stored as
 * GameConfig.sharedFont.
 */
private val FONT_EXTENSIONS = setOf("ttf", "otf", "bfttf")
/** Update and DLC rows shown before the rest are counted as "+n more". */
private const val FILES_SHOWN = 2

/**
 * Builds tab: the game file to port with its game info, files, profiles notice and options on the
 * left; the running or chosen build (stage, time, result, log tail) and the history on the right.
 * [onViewLog] opens a build's whole log; [environment] is asked whether a port can start; a non-null
 * [openBuildId] (a build notification's) is opened in the build pane.
 */
@Composable
fun BuildsScreen(
    actions: AppActions,
    environment: EnvironmentSetup,
    onRequest: (PickerRequest) -> Unit,
    onViewLog: (String) -> Unit,
    navActive: Boolean = false,
    openBuildId: String? = null,
    viewModel: BuildsViewModel = hiltViewModel(),
) {
    // Collected with lifecycle awareness, so the screen stops collecting while it is not at least
    // started and recomposes on each new state.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val locale = LocalAppLocale.current
    // A target set elsewhere (the library's Build or Configure) is read here like one picked here.
    LaunchedEffect(state.target) {
        // No target means nothing to read; the effect restarts whenever state.target changes.
        val target = state.target ?: return@LaunchedEffect
        // setTarget is skipped when the game info reader already holds this target, so a file
        // picked on this screen is not set a second time when it comes back through state.
        if (target != viewModel.gameInfo.current) viewModel.setTarget(File(target))
    }
    // Keyed on the id, so the same notification id opens its build only once; null does nothing.
    LaunchedEffect(openBuildId) { openBuildId?.let(viewModel::openBuild) }
    // The profile counts are read again on entry and whenever a port starts or ends.
    LaunchedEffect(state.running) { viewModel.refreshProfiles() }
    // Each notice is shown once, as it comes.
    LaunchedEffect(viewModel.noticeSeq) {
        // Only the EXPERIMENTAL_AUTO notice produces a toast; any other notice is just cleared.
        if (viewModel.notice == BuildsNotice.EXPERIMENTAL_AUTO) actions.onToast(locale.str(R.string.builds_experimental_auto))
        // Clearing after showing keeps a later recomposition with the same noticeSeq from toasting
        // again.
        viewModel.clearNotice()
    }
    // Only Back is handled, and only while navActive; it closes the chosen build so the right pane
    // falls back to the running or newest record.
    OnNavKey(navActive) { k -> if (k == NavKey.Back) viewModel.closeBuild() }

    // The picker starts in the folder of the current target, or with no start folder when there is
    // none; the chosen file becomes the new target.
    fun pickGame() = onRequest(
        PickerRequest(PickerMode.FILE, GAME_FILE_EXTENSIONS, state.target?.let { File(it).parentFile }, locale.str(R.string.builds_choose_game_file)) {
            viewModel.setTarget(it)
        },
    )

    // Two columns of equal weight, each scrolling on its own.
    Row(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val target = state.target
            // With no target, only the prompt to pick a game file is shown.
            if (target == null) {
                Section(stringResource(R.string.builds_start_title)) {
                    Hint(stringResource(R.string.builds_start_hint))
                    CapsuleButton(stringResource(R.string.builds_start_action), ::pickGame)
                }
            } else {
                TargetSection(viewModel, File(target), ::pickGame)
                ProfilesNotice(viewModel, actions, onRequest, locale)
                OptionsSection(viewModel, File(target), onRequest, locale)
                // The port button is disabled while a port runs, and startPort checks port.running
                // again before anything starts.
                CapsuleButton(stringResource(R.string.builds_port_action), {
                    startPort(viewModel, actions, environment, File(target), locale)
                }, enabled = !state.running)
                if (state.running) Hint(stringResource(R.string.builds_one_at_a_time))
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chosen build, else the running one, else the newest.
            val record = state.history.firstOrNull { it.id == viewModel.selectedBuildId }
                ?: state.history.firstOrNull { state.running && it.id == viewModel.port.buildId }
                ?: state.history.firstOrNull()
            // The pane is left out only when the history is empty, because the last fallback takes
            // its first record.
            if (record != null) BuildPane(viewModel, state, record, actions, onViewLog, locale)
            HistorySection(viewModel, state.history, locale)
        }
    }
}

/** Checks what a port needs, then starts it through [actions] with the options shown. */
private fun startPort(viewModel: BuildsViewModel, actions: AppActions, environment: EnvironmentSetup, file: File, locale: AppLocale) {
    // The checks run in order and the first one that fails shows its toast and stops. For example,
    // with blank keys and a missing file, only the keys message appears.
    when {
        viewModel.port.running -> actions.onToast(locale.str(R.string.builds_one_at_a_time))
        !environment.ready -> actions.onToast(locale.str(R.string.builds_need_env))
        actions.keys().isBlank() -> actions.onToast(locale.str(R.string.builds_need_keys))
        !file.exists() -> actions.onToast(locale.str(R.string.builds_source_missing))
        // Storage access is asked for only when the file cannot be read and storageOk() is false.
        !file.canRead() && !actions.storageOk() -> {
            actions.onToast(locale.str(R.string.builds_need_storage))
            actions.onAskStorage()
        }
        else -> {
            // A config prepared by Build again takes precedence over the one the library stores
            // for the file.
            val config = viewModel.preparedConfig ?: viewModel.library.configOf(file)
            // buildStarted comes before onStartPort, and closeBuild clears the chosen record so
            // the right pane can show the new running build.
            viewModel.buildStarted()
            viewModel.closeBuild()
            actions.onStartPort(file, config)
        }
    }
}

/**
 * Shows the target file with its Change button, what the reader knows about the game, and the
 * files found beside it.
 */
@Composable
private fun TargetSection(viewModel: BuildsViewModel, file: File, onChange: () -> Unit) {
    val reader = viewModel.gameInfo
    Section(stringResource(R.string.builds_target)) {
        InfoRow(GameIdentity.displayName(file), file.absolutePath, action = {
            QuietButton(stringResource(R.string.builds_change), onChange)
        })
        val info = reader.info
        // While reading, only the hint is shown; when reading has ended with no info, no game row
        // appears.
        when {
            reader.reading -> Hint(stringResource(R.string.builds_info_reading))
            // An empty reason gives no hint and an empty packVersion gives no action, so both show
            // only when the reader filled them.
            info != null -> InfoRow(
                "${info.name} · ${info.titleId}",
                statusText(info.status),
                hint = info.reason.ifEmpty { null },
                status = { StatusDot(statusColor(info.status)) },
                action = if (info.packVersion.isEmpty()) null else ({ Hint(stringResource(R.string.builds_info_pack, info.packVersion)) }),
            )
        }
        SubtitleRow(stringResource(R.string.builds_files_title))
        // The file list waits for the read to finish, because FileRows lists what the game info
        // found.
        if (reader.reading) Hint(stringResource(R.string.builds_files_reading))
        else FileRows(info, file)
    }
}

/** The base version, updates and DLC found next to the game file. */
@Composable
private fun FileRows(info: GameInfo?, file: File) {
    // The base row needs both info and a non-empty base; null info leaves updates and dlc empty
    // through orEmpty.
    if (info != null && info.base.isNotEmpty()) Text(stringResource(R.string.builds_files_base, info.base))
    val updates = info?.updates.orEmpty()
    val dlc = info?.dlc.orEmpty()
    // An update with an empty version is shown by its name instead.
    updates.take(FILES_SHOWN).forEach { Text(stringResource(R.string.builds_files_update, it.version.ifEmpty { it.name })) }
    // With FILES_SHOWN at 2, five updates show two rows and then "+3 more"; DLC are counted the
    // same way below.
    if (updates.size > FILES_SHOWN) Hint(stringResource(R.string.builds_files_more, updates.size - FILES_SHOWN))
    dlc.take(FILES_SHOWN).forEach { Text(stringResource(R.string.builds_files_dlc, it.name)) }
    if (dlc.size > FILES_SHOWN) Hint(stringResource(R.string.builds_files_more, dlc.size - FILES_SHOWN))
    // A file with no parent shows an empty folder.
    Hint(stringResource(R.string.builds_files_folder, file.parent.orEmpty()))
    // The "where to put updates" hint appears only when neither updates nor DLC were found.
    if (updates.isEmpty() && dlc.isEmpty()) Hint(stringResource(R.string.builds_files_hint))
}

/** Profile counts, or why the profiles need importing, with the import button. */
@Composable
private fun ProfilesNotice(viewModel: BuildsViewModel, actions: AppActions, onRequest: (PickerRequest) -> Unit, locale: AppLocale) {
    // The profile counts come from the view model, which refreshProfiles updates on entry and
    // whenever state.running changes.
    val count = viewModel.profilesCount
    val problem = when {
        // No profiles is checked before a stale pack, so with a count of zero only the missing
        // message shows.
        count == 0 -> stringResource(R.string.builds_profiles_missing)
        viewModel.packStale -> stringResource(R.string.builds_profiles_pack_stale)
        else -> null
    }
    if (problem == null) {
        // When profiles have been ported, the text also gives that count; otherwise it gives only
        // the total.
        Hint(
            if (viewModel.profilesPorted > 0) stringResource(R.string.builds_profiles_ready_ported, count, viewModel.profilesPorted)
            else stringResource(R.string.builds_profiles_ready, count),
        )
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        StatusDot(NxPalette.building)
        Text(problem, Modifier.weight(1f).padding(start = 8.dp), style = MaterialTheme.typography.bodySmall)
        // The import picker accepts zip files, starts with no folder, and passes the chosen zip to
        // actions.onImportProfiles.
        TextButton(onClick = {
            onRequest(PickerRequest(PickerMode.FILE, setOf("zip"), null, locale.str(R.string.profiles_pick)) { zip ->
                actions.onImportProfiles(zip)
            })
        }, content = profilesImportLabel)
    }
}

/** The options the next port of [file] uses; each change is stored as the game's config. */
@Composable
private fun OptionsSection(viewModel: BuildsViewModel, file: File, onRequest: (PickerRequest) -> Unit, locale: AppLocale) {
    // Keyed on the file and on preparedConfig, so a new target or a new Build again config
    // replaces the local copy; other recompositions keep the edits.
    var config by remember(file, viewModel.preparedConfig) {
        mutableStateOf(viewModel.preparedConfig ?: viewModel.library.configOf(file))
    }
    // Each edit updates the local state and also stores the config for the file straight away, so
    // no separate save step exists.
    fun change(c: GameConfig) {
        config = c
        viewModel.library.setConfig(file, c)
    }
    Section(stringResource(R.string.builds_options_title)) {
        SubtitleRow(stringResource(R.string.builds_config_of, GameIdentity.displayName(file)))
        // Shown when Build again reused a record that kept no options.
        if (viewModel.preparedConfigWasMissing) NoteRow(stringResource(R.string.builds_config_missing_saved))
        // GameConfig() is the all-defaults config, so this hint appears only while every option
        // equals its default.
        if (config == GameConfig()) Hint(stringResource(R.string.builds_default_options))
        SwitchRow(stringResource(R.string.builds_touch), config.touch, stringResource(R.string.builds_touch_game)) { change(config.copy(touch = it)) }
        SwitchRow(stringResource(R.string.builds_60fps), config.fps60) { change(config.copy(fps60 = it)) }
        SwitchRow(stringResource(R.string.builds_experimental), config.experimental) { change(config.copy(experimental = it)) }
        // Headroom moves one place along ALIAS_STEPS in either direction; ALIAS_AUTO is shown by
        // word rather than as an MB value.
        ChoiceRow(
            stringResource(R.string.builds_alias_headroom),
            if (config.aliasHeadroom == ALIAS_AUTO) stringResource(R.string.builds_alias_auto) else stringResource(R.string.builds_alias_short, config.aliasHeadroom),
            stringResource(R.string.builds_alias_hint),
            onPrev = { change(config.copy(aliasHeadroom = ALIAS_STEPS.step(config.aliasHeadroom, -1))) },
            onNext = { change(config.copy(aliasHeadroom = ALIAS_STEPS.step(config.aliasHeadroom, 1))) },
        )
        // An empty sharedFont means the default font; otherwise only the file name is shown, not
        // the whole path.
        InfoRow(
            stringResource(R.string.builds_shared_font),
            if (config.sharedFont.isEmpty()) stringResource(R.string.builds_shared_font_default) else File(config.sharedFont).name,
            stringResource(R.string.builds_shared_font_hint),
            action = {
                Row {
                    // The reset button appears only when a font is set, and clears it back to the
                    // empty string.
                    if (config.sharedFont.isNotEmpty()) QuietButton(stringResource(R.string.builds_shared_font_default), { change(config.copy(sharedFont = "")) })
                    QuietButton(stringResource(R.string.builds_shared_font_pick), {
                        // The picker starts with no folder; the font's absolute path is stored.
                        onRequest(PickerRequest(PickerMode.FILE, FONT_EXTENSIONS, null, locale.str(R.string.builds_shared_font_pick)) {
                            change(config.copy(sharedFont = it.absolutePath))
                        })
                    })
                }
            },
        )
        // Like every switch here, a toggle goes through change() and so is saved immediately.
        SwitchRow(stringResource(R.string.builds_mt_replay), config.mtReplay, stringResource(R.string.builds_mt_replay_hint)) { change(config.copy(mtReplay = it)) }
    }
}

/** One build: its state (live while it runs), source, result, options and log tail. */
@Composable
private fun BuildPane(
    viewModel: BuildsViewModel,
    state: BuildsUiState,
    record: PortState.Record,
    actions: AppActions,
    onViewLog: (String) -> Unit,
    locale: AppLocale,
) {
    // A record is live only while a port runs and it is the port's own build, so an old record of
    // the same game shows as finished.
    val live = state.running && record.id == viewModel.port.buildId
    // Opens the cancel confirmation; remembered per pane, so it survives recomposition.
    var confirmCancel by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        StatusDot(phaseColor(record.phase))
        Text(
            GameIdentity.displayName(File(record.game)),
            Modifier.weight(1f).padding(start = 8.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        // The close icon appears only when a build was chosen; a fallback record cannot be closed.
        if (viewModel.selectedBuildId.isNotEmpty()) CloseIcon(viewModel::closeBuild)
    }
    if (live) {
        // Time since state.startedAt, in seconds; it is read again on each recomposition of the
        // live pane.
        val secs = elapsedSecs(state.startedAt)
        // With no stage name yet this reads like "Porting · 42 s". Otherwise it gives the stage
        // numbers and name, then the step when there is one, then the time, for example "2/5 Name
        // · step · 3 min 5 s".
        Text(
            (if (state.stageName.isEmpty()) stringResource(R.string.builds_porting)
            else stringResource(R.string.port_stage_of, state.stageOf, state.stages, state.stageName) +
                (if (state.stageStep.isEmpty()) "" else " \u00b7 " + state.stageStep)) +
                " \u00b7 " + duration(locale, secs),
        )
        // Passed as a lambda, so progress changes are read when the bar is drawn.
        LinearProgressIndicator(progress = { state.progress }, Modifier.fillMaxWidth(), color = NxPalette.building)
        // Cancelling only opens the confirmation dialog; the port is cancelled from the dialog's
        // confirm button.
        QuietButton(stringResource(R.string.builds_cancel_port), { confirmCancel = true })
    } else {
        // A finished record shows its final phase and the seconds it took.
        Hint(phaseText(record.phase) + " \u00b7 " + duration(locale, record.seconds))
    }
    // The hint appears only when the source file no longer exists at its path.
    InfoRow(
        stringResource(R.string.builds_source),
        record.game,
        hint = if (File(record.game).exists()) null else stringResource(R.string.builds_source_missing),
    )
    if (!live) {
        // A result counts only when the phase is DONE and an output path was recorded.
        val done = record.phase == PortPhase.DONE && record.out.isNotEmpty()
        InfoRow(
            stringResource(R.string.builds_result),
            if (done) stringResource(R.string.builds_artifact_path, record.out) else stringResource(R.string.builds_no_output),
            hint = if (!done && viewModel.library.entryOf(File(record.game))?.pack != null) stringResource(R.string.builds_old_pack_still_usable) else null,
            action = if (!done) null else ({
                // The Run button appears only with a result, and runs the output file under the
                // game's display name.
                QuietButton(stringResource(R.string.builds_run_action), { actions.onRun(File(record.out), GameIdentity.displayName(File(record.game))) })
            }),
        )
    }
    // Records that kept no config show no options line.
    record.config?.let { Hint(stringResource(R.string.builds_used_options, optionsText(locale, it))) }
    // A live build shows the streaming log from state; a finished one asks the view model for the
    // stored tail.
    LogTail(if (live) state.log else viewModel.logTail(record.id))
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        TextButton(onClick = { onViewLog(record.id) }, content = logViewLabel)
        TextButton(onClick = { actions.onShareBuildLog(record.id) }, content = logShareLabel)
        // Build again is hidden while any port runs, not only this one.
        if (!live && !state.running) {
            QuietButton(stringResource(R.string.builds_build_again), {
                // Loads the record's game and options as the new target; the third argument is
                // true when the record kept no config.
                viewModel.setTarget(File(record.game), record.config, record.config == null)
            })
        }
    }
    // Confirm both closes the dialog and cancels the port; dismissing only closes it.
    if (confirmCancel) {
        AlertDialog(
            onDismissRequest = { confirmCancel = false },
            confirmButton = {
                TextButton(onClick = { confirmCancel = false; actions.onCancelPort() }, content = cancelPortLabel)
            },
            dismissButton = { TextButton(onClick = { confirmCancel = false }, content = cancelDismissLabel) },
            title = cancelConfirmTitle,
            text = cancelConfirmText,
        )
    }
}

/** The last lines of a log, kept scrolled to the end as lines come. */
@Composable
private fun LogTail(log: List<String>) {
    val scroll = rememberScrollState()
    // Keyed on the line count, so the view scrolls to the end whenever lines are added; a log
    // replaced by one of the same length does not scroll again.
    LaunchedEffect(log.size) { scrollToLogEnd(scroll, log) }
    // Capped at 180 dp high, so a long tail scrolls inside the box instead of stretching the pane.
    Text(
        log.joinToString("\n"),
        Modifier
            .fillMaxWidth()
            .heightIn(max = 180.dp)
            .background(Color.Black.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
            .verticalScroll(scroll)
            .padding(10.dp),
        fontSize = 11.sp,
        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
    )
}

/**
 * Lists every kept build; tapping one opens it in the build pane.
 */
@Composable
private fun HistorySection(viewModel: BuildsViewModel, history: List<PortState.Record>, locale: AppLocale) {
    // No history means no section at all, not even its title.
    if (history.isEmpty()) return
    Section(stringResource(R.string.builds_history)) {
        history.forEach { r ->
            InfoRow(
                GameIdentity.displayName(File(r.game)),
                phaseText(r.phase) + " \u00b7 " + duration(locale, r.seconds),
                status = { StatusDot(phaseColor(r.phase)) },
                onClick = { viewModel.openBuild(r.id) },
            )
        }
        // States how many builds are kept, from BuildSessionRepository.KEEP.
        NoteRow(stringResource(R.string.builds_history_retention, BuildSessionRepository.KEEP))
    }
}

/** "42 s", or "3 min 5 s" from a minute on. */
private fun duration(locale: AppLocale, secs: Long): String =
    if (secs < 60) locale.str(R.string.builds_history_seconds, secs)
    else locale.str(R.string.builds_minutes_seconds, secs / 60, secs % 60)

/** The options of [c] in short form, or "Default options". */
private fun optionsText(locale: AppLocale, c: GameConfig): String {
    // Only options that differ from their defaults are named, in a fixed order.
    val parts = buildList {
        if (c.touch) add(locale.str(R.string.builds_touch))
        if (c.fps60) add(locale.str(R.string.builds_60fps))
        if (c.experimental) add(locale.str(R.string.builds_experimental_short))
        if (c.aliasHeadroom != ALIAS_AUTO) add(locale.str(R.string.builds_alias_short, c.aliasHeadroom))
        if (c.sharedFont.isNotEmpty()) add(locale.str(R.string.builds_shared_font_short, File(c.sharedFont).name))
        if (c.mtReplay) add(locale.str(R.string.builds_mt_replay))
    }
    // Touch and 60 fps on, with the rest at defaults, gives their two labels joined by ", ".
    return if (parts.isEmpty()) locale.str(R.string.builds_default_options) else parts.joinToString(", ")
}

/**
 * Each GameProfileStatus has its own label, and the when lists all of them.
 */
@Composable
private fun statusText(s: GameProfileStatus): String = stringResource(
    when (s) {
        GameProfileStatus.PLAYABLE -> R.string.builds_info_playable
        GameProfileStatus.WIP -> R.string.builds_info_wip
        GameProfileStatus.BOOTS -> R.string.builds_info_boots
        GameProfileStatus.EXPERIMENTAL -> R.string.builds_info_experimental
        GameProfileStatus.IOS_ONLY -> R.string.builds_info_ios_only
        GameProfileStatus.UNSUPPORTED -> R.string.builds_info_unsupported
    },
)

/**
 * PLAYABLE shows as ready, IOS_ONLY and UNSUPPORTED as danger, and WIP, BOOTS and EXPERIMENTAL as
 * building.
 */
private fun statusColor(s: GameProfileStatus): Color = when (s) {
    GameProfileStatus.PLAYABLE -> NxPalette.ready
    GameProfileStatus.IOS_ONLY, GameProfileStatus.UNSUPPORTED -> NxPalette.danger
    else -> NxPalette.building
}

/**
 * Each PortPhase has its own label, and the when lists all six.
 */
@Composable
private fun phaseText(p: PortPhase): String = stringResource(
    when (p) {
        PortPhase.IDLE -> R.string.common_idle
        PortPhase.RUNNING -> R.string.common_porting
        PortPhase.DONE -> R.string.common_done
        PortPhase.FAILED -> R.string.common_failed
        PortPhase.CANCELLED -> R.string.common_cancelled
        PortPhase.INTERRUPTED -> R.string.common_interrupted
    },
)

/**
 * DONE, RUNNING and FAILED have their own colours; IDLE, CANCELLED and INTERRUPTED all show as
 * unbuilt grey.
 */
private fun phaseColor(p: PortPhase): Color = when (p) {
    PortPhase.DONE -> NxPalette.ready
    PortPhase.RUNNING -> NxPalette.building
    PortPhase.FAILED -> NxPalette.danger
    else -> NxPalette.unbuilt
}
