/*
 * Builds the full-screen settings page: a header with a close button, a fixed rail listing every
 * SettingsSection, and a scrolling pane that composes only the section passed in. The screen holds
 * no selection state of its own. The caller supplies `section` and receives rail clicks through
 * onSelectSection, while system Back and d-pad Back both go to onClose. Each section reads its
 * data from OnboardingState, AppActions or the view models, and hands file choices to onRequest as
 * PickerRequest objects whose callbacks apply the picked file. Remembered state inside a section
 * lasts only while that section is selected, so switching away and back re-reads it from its
 * source.
 */
package com.nx.android.feature.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nx.android.R
import com.nx.android.app.AppActions
import com.nx.android.appstate.OnboardingState
import com.nx.android.core.ui.LocalAppLocale
import com.nx.android.core.ui.components.ActionRow
import com.nx.android.core.ui.components.ChoiceRow
import com.nx.android.core.ui.components.CheatsHint
import com.nx.android.core.ui.components.CheatsRow
import com.nx.android.core.ui.components.CloseIcon
import com.nx.android.core.ui.components.FirmwareHint
import com.nx.android.core.ui.components.FirmwareRow
import com.nx.android.core.ui.components.Hint
import com.nx.android.core.ui.components.InfoRow
import com.nx.android.core.ui.components.NoteRow
import com.nx.android.core.ui.components.QuietButton
import com.nx.android.core.ui.components.StatusDot
import com.nx.android.core.ui.components.SubtitleRow
import com.nx.android.core.ui.components.SwitchRow
import com.nx.android.core.ui.components.rememberPageScroll
import com.nx.android.core.ui.components.step
import com.nx.android.core.ui.nav.NavKey
import com.nx.android.core.ui.nav.OnNavKey
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.data.AppLocale
import com.nx.android.data.LosslessDll
import com.nx.android.domain.drivers.Driver
import com.nx.android.domain.drivers.DriverRepository
import com.nx.android.feature.filepicker.PickerMode
import com.nx.android.feature.filepicker.PickerRequest
import com.nx.android.feature.storage.StorageSection
import com.nx.android.feature.storage.StorageViewModel
import com.nx.android.feature.updates.UpdateCheckRow
import com.nx.android.feature.updates.UpdateViewModel
import com.nx.android.feature.updates.openRepo

import java.io.File

import kotlinx.coroutines.launch

/**
 * Settings hub — an in-screen sidebar (Environment / Storage / Drivers /
 * Display / About) beside the selected section's rows. Only the selected
 * section renders.
 */
@Composable
fun SettingsScreen(
    ob: OnboardingState,
    drivers: List<Driver>,
    driverRepository: DriverRepository,
    update: UpdateViewModel,
    storageViewModel: StorageViewModel,
    actions: AppActions,
    onRequest: (PickerRequest) -> Unit,
    onDrivers: () -> Unit,
    /** Selected section. */
    section: SettingsSection,
    /** Selects a section. */
    onSelectSection: (SettingsSection) -> Unit,
    /** Closes settings. */
    onClose: () -> Unit,
    /** Whether this screen handles d-pad navigation keys. */
    navActive: Boolean = false,
) {
    // One scroll state serves every section, because only one detail pane exists at a time; this
    // sharing is why the effect below must reset it on each switch.
    val rightScroll = rememberPageScroll()
    // A newly-selected section opens scrolled to its top, not inheriting the
    // outgoing section's offset.
    LaunchedEffect(section) { rightScroll.scrollTo(0) }

    // Back closes settings, both from the system and from the d-pad.
    BackHandler { onClose() }
    // Keys are handled only while navActive is true, so a parent that owns focus can keep the
    // d-pad keys; any key other than Back is ignored here.
    OnNavKey(navActive) { if (it == NavKey.Back) onClose() }

    // The outer box paints the surface colour behind the whole screen, including the padding of
    // the column inside it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(NxPalette.surface),
        contentAlignment = Alignment.TopStart,
    ) {
        // The 20dp horizontal padding is taken from both sides before the rail and detail pane
        // share the remaining width.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Header row: the title takes weight 1f, so it absorbs the spare width and the close
            // icon sits at the far end.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.app_tab_settings),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // The close icon calls the same onClose as both Back paths.
                CloseIcon(onClose)
            }
            // Fixed 150dp rail + stretching detail column. The detail column is
            // bounded first (fillMaxHeight), then verticalScroll overflows inside
            // it, so long sections scroll within the pane.
            Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                // The rail iterates SettingsSection.entries, so its order follows the enum's
                // declaration order and a new entry appears here automatically; the when in the
                // detail pane must also gain a branch for it.
                Column(
                    modifier = Modifier
                        .width(150.dp)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Selecting a section just swaps the right pane via section state.
                    SettingsSection.entries.forEach { s ->
                        RailItem(
                            label = stringResource(s.title),
                            selected = s == section,
                            onClick = { onSelectSection(s) },
                        )
                    }
                }
                Spacer(Modifier.width(16.dp))
                // weight(1f) gives the detail pane all width left after the 150dp rail and the
                // 16dp gap; on a 600dp-wide screen that is 600 − 40 padding − 166 = 394dp.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(rightScroll),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Only the selected section renders.
                    when (section) {
                        // Each branch receives only the dependencies its section uses; for
                        // example, Storage needs just its view model.
                        SettingsSection.ENVIRONMENT -> EnvironmentSection(ob, actions, onRequest)
                        SettingsSection.STORAGE -> StorageSection(storageViewModel)
                        // onDrivers is passed straight through to the Download row, so this screen
                        // never navigates by itself.
                        SettingsSection.DRIVERS -> DriversSection(drivers, driverRepository, actions, onRequest, onDrivers)
                        SettingsSection.DISPLAY -> DisplaySection(actions, onRequest)
                        SettingsSection.ABOUT -> AboutSection(ob, update, actions)
                    }
                }
            }
        }
    }
}

/** A section item in the left rail; a filled cream pill marks the selection. */
@Composable
private fun RailItem(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selected text uses the background colour on the cream fill to contrast with the pill, and
    // unselected text uses onSurfaceVariant on a transparent fill. Modifier order matters: clip
    // comes before background so the fill is rounded, and padding comes after clickable so the
    // whole padded pill is the touch target.
    Text(
        label,
        style = MaterialTheme.typography.titleMedium,
        color = if (selected) NxPalette.background else MaterialTheme.colorScheme.onSurfaceVariant,
        // A long section name wraps to two lines, then ends in an ellipsis.
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) NxPalette.cream else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    )
}

/**
 * Environment rows: the status line, prepare and reset actions, prod.keys, firmware and cheats
 * imports, and a confirmation dialog that guards the reset.
 */
@Composable
private fun EnvironmentSection(
    ob: OnboardingState, actions: AppActions, onRequest: (PickerRequest) -> Unit,
) {
    // t.str supplies text inside click and picker callbacks, which run outside composition, where
    // the composable stringResource cannot be called.
    val t = LocalAppLocale.current
    // This flag controls the dialog's visibility; it is remembered, so it returns to false if the
    // user leaves the Environment section while the dialog is open.
    val confirmReset = remember { mutableStateOf(false) }
    // The value text picks one of four cases in order. While unpacking it shows the current
    // unpackStep. Otherwise a ready environment shows the plain ready text when lastCheck is
    // empty, or the detailed text that includes lastCheck. Failing both, it shows not-ready. The
    // status slot matches this: a 16dp spinner while unpacking, then a ready or danger dot.
    InfoRow(
        stringResource(R.string.env_check_env), null,
        if (ob.unpacking) stringResource(R.string.onb_unpacking, ob.unpackStep)
        else if (ob.envReady) if (ob.lastCheck.isEmpty()) stringResource(R.string.env_ready) else stringResource(R.string.env_ready_detail, ob.lastCheck)
        else stringResource(R.string.env_not_ready),
        { if (ob.unpacking) CircularProgressIndicator(Modifier.size(16.dp), color = NxPalette.cream, strokeWidth = 2.dp) else StatusDot(if (ob.envReady) NxPalette.ready else NxPalette.danger) },
    )
    // Both actions are disabled while unpacking, so neither a second prepare nor a reset can start
    // mid-unpack; the reset row only raises the dialog.
    ActionRow(stringResource(R.string.onb_prepare_env), stringResource(R.string.common_prepare), enabled = !ob.unpacking) { ob.unpack() }
    ActionRow(stringResource(R.string.env_reset), stringResource(R.string.env_reset_action), enabled = !ob.unpacking) { confirmReset.value = true }
    KeysRow(actions, onRequest)
    // The firmware and cheats pickers limit choices to the zip extension and pass the picked file
    // to the matching import action; the clear lambdas run immediately with no confirmation.
    FirmwareRow(actions.firmware(), { onRequest(PickerRequest(PickerMode.FILE, setOf("zip"), null, t.str(R.string.fw_pick)) { actions.onImportFirmware(it) }) }, { actions.onClearFirmware() })
    FirmwareHint()
    CheatsRow(actions.cheatGames(), actions.cheatFiles(), { onRequest(PickerRequest(PickerMode.FILE, setOf("zip"), null, t.str(R.string.cheats_pick)) { actions.onImportCheats(it) }) }, { actions.onClearCheats() })
    CheatsHint()

    // Confirm clears the flag before calling resetEnv and showing the toast, so the dialog closes
    // on that click. Dismiss and cancel only clear the flag.
    if (confirmReset.value) {
        AlertDialog(
            onDismissRequest = { confirmReset.value = false },
            title = { Text(t.str(R.string.env_reset_confirm)) },
            text = { Text(t.str(R.string.env_reset_what)) },
            confirmButton = { TextButton(onClick = { confirmReset.value = false; ob.resetEnv(); actions.onToast(t.str(R.string.env_reset_done)) }) { Text(t.str(R.string.env_reset_action), color = NxPalette.danger) } },
            dismissButton = { TextButton(onClick = { confirmReset.value = false }) { Text(t.str(R.string.common_cancel)) } },
        )
    }
}

/** prod.keys row — status dot + Modify. */
@Composable
private fun KeysRow(actions: AppActions, onRequest: (PickerRequest) -> Unit) {
    val t = LocalAppLocale.current
    // keys is the stored path string, read again on each recomposition rather than remembered.
    val keys = actions.keys()
    // The value falls back to the not-set text only when the path is empty. The dot shows ready
    // only when the path is non-blank and names an existing regular file, so a stored path whose
    // file has been removed still shows that path, but with a danger dot. The picker passes
    // emptySet as its extensions, and only the chosen file's path is stored.
    InfoRow(
        label = "prod.keys",
        value = keys.ifEmpty { stringResource(R.string.set_keys_not_set) },
        status = { StatusDot(if (keys.isNotBlank() && File(keys).isFile) NxPalette.ready else NxPalette.danger, 8.dp) },
        action = {
            QuietButton(
                label = stringResource(R.string.common_modify),
                onClick = {
                    onRequest(PickerRequest(PickerMode.FILE, emptySet(), null, t.str(R.string.onb_choose_prod_keys)) { actions.onSetKeys(it.path) })
                },
            )
        },
    )
}

/**
 * Drivers section: one row per driver, then download and import actions, with deletion and
 * installation run as coroutines.
 */
@Composable
private fun DriversSection(
    drivers: List<Driver>,
    driverRepository: DriverRepository,
    actions: AppActions,
    onRequest: (PickerRequest) -> Unit,
    onDrivers: () -> Unit,
) {
    val t = LocalAppLocale.current
    // The scope is tied to this section's composition, so a delete or install still running is
    // cancelled if the user switches to another section.
    val scope = rememberCoroutineScope()
    // The hint joins vendor and library name with a middle dot and drops an empty vendor: vendor
    // "" with library "a.so" gives "a.so", while vendor "X" gives "X · a.so".
    drivers.forEach { d ->
        InfoRow(
            label = d.label,
            value = null,
            hint = listOfNotNull(d.vendor.ifEmpty { null }, d.library.name).joinToString(" · "),
            status = ComposableSingletons.readyDot,
            action = {
                if (d.shipped) {
                    // Shipped drivers show a built-in label in place of Delete, so they cannot be
                    // removed from here.
                    Hint(stringResource(R.string.driver_builtin), fontSize = 11.sp)
                } else {
                    // The delete runs in the section scope; driverDeleteAction receives the
                    // repository, the driver, actions and t.
                    QuietButton(stringResource(R.string.common_delete), { scope.launch { driverDeleteAction(driverRepository, d, actions, t) } })
                }
            },
        )
    }
    ActionRow(stringResource(R.string.driver_download_action), stringResource(R.string.common_download), onClick = onDrivers)
    // Import accepts zip or so files. The picker callback launches the install in the section
    // scope instead of running it directly in the callback.
    ActionRow(
        stringResource(R.string.driver_import_from_file),
        stringResource(R.string.common_import),
        onClick = {
            onRequest(
                PickerRequest(
                    PickerMode.FILE, setOf("zip", "so"), null, t.str(R.string.driver_choose),
                ) { picked -> scope.launch { driverInstallAction(driverRepository, picked, actions, t) } },
            )
        },
    )
    // This note closes the section after the action rows.
    NoteRow(stringResource(R.string.driver_installed_hint))
}

/**
 * Display section: the frame-generation Lossless.dll slot with a choose or change button, followed
 * by a note.
 */
@Composable
private fun DisplaySection(actions: AppActions, onRequest: (PickerRequest) -> Unit) {
    val t = LocalAppLocale.current
    val context = LocalContext.current

    // Path of the staged Lossless.dll, or null when none is installed.
    val fgDllState = remember { mutableStateOf<String?>(LosslessDll.ensure(context)?.absolutePath) }
    SubtitleRow(stringResource(R.string.fg_section))
    // The hint and the button label both follow fgDllState. A non-null path shows the ready text
    // with that path and a Change label; null shows not-found and a Choose label.
    InfoRow(
        label = "Lossless.dll",
        value = null,
        hint = if (fgDllState.value != null)
            stringResource(R.string.fg_ready, fgDllState.value!!)
        else
            stringResource(R.string.fg_not_found),
        status = null,
        action = {
            QuietButton(
                label = stringResource(if (fgDllState.value != null) R.string.common_change else R.string.common_choose),
                onClick = {
                    onRequest(
                        PickerRequest(
                            PickerMode.FILE,
                            emptySet(),
                            null,
                            t.str(R.string.fg_choose),
                        ) { picked ->
                            if (LosslessDll.install(context, picked)) {
                                // After a successful install, the displayed path is re-read from
                                // ensure rather than taken from picked, so the state shows the
                                // staged copy.
                                val staged = LosslessDll.ensure(context)
                                fgDllState.value = staged?.absolutePath
                                actions.onToast(t.str(R.string.fg_ready_short))
                            } else {
                                // A false install result leaves fgDllState unchanged and only
                                // shows a toast.
                                actions.onToast(t.str(R.string.fg_not_a_dll))
                            }
                        },
                    )
                },
            )
        },
    )
    NoteRow(stringResource(R.string.fg_hint))
}

/**
 * About: app version (opens the repo), the update check, language picker, the
 * FileProvider toggle, and re-run onboarding, with dividers between the first groups.
 */
@Composable
private fun AboutSection(
    ob: OnboardingState,
    update: UpdateViewModel,
    actions: AppActions,
) {
    // The context is needed by openRepo when the version row is clicked.
    val context = LocalContext.current
    val t = LocalAppLocale.current
    // Mirrors the stored preference so the switch reflects it.
    val fileProvider = remember { mutableStateOf(actions.fileProvider()) }

    // 1. Version → repo.
    InfoRow(
        label = stringResource(R.string.set_version),
        value = actions.version(),
        hint = null, status = null,
        action = null,
        onClick = { openRepo(context) },
    )

    // Dividers separate the version, update check, language and file-provider groups; the rerun
    // action follows the switch without one.
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
    // 2. Update module.
    UpdateCheckRow(update)

    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
    // 3. Settings.
    val modes = AppLocale.Mode.entries.toList()
    // Prev and next move one position through AppLocale.Mode.entries from the current mode using
    // step, and pick applies the result; the shown label comes from languageLabel.
    ChoiceRow(
        label = stringResource(R.string.set_language_title),
        value = languageLabel(t.mode),
        hint = stringResource(R.string.set_language_note),
        onPrev = { t.pick(modes.step(t.mode, -1)) },
        onNext = { t.pick(modes.step(t.mode, +1)) },
    )
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
    // onChange saves the preference first and then updates the local state, so the switch moves at
    // once. The initial value is read from actions only when this section first composes.
    SwitchRow(
        label = stringResource(R.string.set_file_provider_title),
        value = fileProvider.value,
        hint = stringResource(R.string.set_file_provider_note),
        onChange = {
            actions.onSetFileProvider(it)
            fileProvider.value = it
        },
    )

    // 4. Actions.
    ActionRow(
        stringResource(R.string.set_rerun_onboarding),
        stringResource(R.string.set_run_onboarding),
        hint = stringResource(R.string.set_rerun_onboarding_hint),
        onClick = { ob.open() },
    )
}

/**
 * Maps each of the three modes to its display string. The when is an expression, so a new Mode
 * constant will not compile until a branch is added here.
 */
@Composable
private fun languageLabel(mode: AppLocale.Mode): String = when (mode) {
    AppLocale.Mode.SYSTEM -> stringResource(R.string.set_language_system)
    AppLocale.Mode.ZH -> stringResource(R.string.set_language_zh)
    AppLocale.Mode.EN -> stringResource(R.string.set_language_en)
}
