/*
 * Draws the environment checklist overlay and the game-profiles picker it opens, all from state
 * collected from EnvironmentCheckViewModel and OnboardingViewModel. EnvChecklistDialog builds a
 * fixed set of CheckLine rows from that state plus the firmware text and port flag passed in:
 * environment, keys, firmware, profiles and phantom. It then adds the doctor rows from the last
 * check, and wires each row's action to a caller callback or to a local flag. Two remembered flags
 * open the phantom-fix and profiles dialogs, which are drawn over the card. The profiles dialog
 * asks the view model for an online update and shows its progress or failure, while the phantom
 * row refreshes itself when PhantomFix reports done.
 */
package com.nx.android.feature.environment

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.nx.android.R
import com.nx.android.core.ui.components.FirmwareHint
import com.nx.android.core.ui.components.QuietButton
import com.nx.android.core.ui.components.StatusDot
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.data.PhantomFix
import com.nx.android.domain.EnvCheck
import com.nx.android.domain.PhantomCheck
import com.nx.android.domain.ProfilesPackage
import com.nx.android.feature.onboarding.OnboardingViewModel

/** Card height as a fraction of the available height. */
private const val CARD_HEIGHT_RATIO = 0.92f

/**
 * The environment checklist: a full-screen dim scrim that dismisses on click, and a
 * centred card sized to at most [CARD_HEIGHT_RATIO] of the available height with the
 * checklist scrolling *inside* it.
 */
@Composable
fun EnvChecklistDialog(
    viewModel: EnvironmentCheckViewModel,
    onboarding: OnboardingViewModel,
    /** True while a port is running; the re-check button is disabled then. */
    portRunning: Boolean,
    /** Run the environment preparation. */
    onPrepareEnv: () -> Unit,
    /** Pick the prod.keys file. */
    onPickKeys: () -> Unit,
    firmware: String,
    onImportFirmware: () -> Unit,
    onImportProfiles: () -> Unit,
    /** Passed on to the profiles update with whether a new package was installed. */
    onProfilesUpdated: (Boolean) -> Unit = {},
    onRunOnboarding: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Both view models expose state that is collected here with lifecycle awareness, and every row
    // below recomposes from these two snapshots.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val onboard by onboarding.uiState.collectAsStateWithLifecycle()
    // These are plain remembered flags, not part of either view model's state, so they reset to
    // closed whenever this composable leaves the composition.
    var showPhantomFix by remember { mutableStateOf(false) }
    var showProfiles by remember { mutableStateOf(false) }

    // The scrim fills the whole space and closes the checklist on a tap outside the card.
    // BoxWithConstraints is used so maxHeight is known when capping the card height.
    BoxWithConstraints(
            modifier =
                    Modifier.fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.60f))
                            .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
    ) {
        // One shape is shared by the clip and the border, so the outline follows the clipped
        // corners exactly.
        val shape = RoundedCornerShape(20.dp)
        // The card is at most 520dp wide and at most CARD_HEIGHT_RATIO of the available height.
        // For example, 800dp available gives a 736dp cap, and past that cap the checklist scrolls.
        Box(
                modifier =
                        Modifier.widthIn(max = 520.dp)
                                .heightIn(max = maxHeight * CARD_HEIGHT_RATIO)
                                .clip(shape)
                                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
                                .background(NxPalette.surface.copy(alpha = 0.90f))
                                .clickable(enabled = false, onClick = {}),
        ) {
            // The header and the actions sit outside the weighted, scrolling column. They
            // therefore stay in view while only the checklist scrolls once the card reaches its
            // height cap.
            Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // --- Header -----------------------------------------------------
                Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight lets the title take the free width, which pushes the close button
                    // to the right edge of the header.
                    Text(
                            stringResource(R.string.env_check_title),
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                    )
                    // Close calls the same onDismiss as a tap on the scrim.
                    QuietButton(stringResource(R.string.common_close), onDismiss)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

                // --- Checklist — scrolls inside the card ------------------------
                Column(
                        modifier =
                                Modifier.weight(1f)
                                        .fillMaxWidth()
                                        .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Environment — offers the preparation while it is not ready and not unpacking.
                    CheckLine(
                            name = stringResource(R.string.env_check_env),
                            level = if (state.envReady) EnvCheck.Level.OK else EnvCheck.Level.BAD,
                            detail =
                                    when {
                                        // Unpacking is tested before envReady, so during unpacking
                                        // the line shows the current step even if the environment
                                        // already reports ready. The prepare action is also hidden
                                        // in that case.
                                        onboard.unpacking ->
                                                stringResource(
                                                        R.string.onb_unpacking,
                                                        onboard.unpackStep,
                                                )
                                        state.envReady -> stringResource(R.string.env_ready)
                                        else -> stringResource(R.string.env_not_ready)
                                    },
                            action =
                                    if (!state.envReady && !onboard.unpacking)
                                            stringResource(R.string.onb_prepare_env)
                                    else null,
                            onAction = onPrepareEnv,
                    )
                    // Keys — «修改» picks the prod.keys file again.
                    CheckLine(
                            name = "prod.keys",
                            level =
                                    if (state.keysOk) EnvCheck.Level.OK else EnvCheck.Level.BAD,
                            detail =
                                    if (state.keysOk) state.keysPath
                                    else stringResource(R.string.set_keys_not_set),
                            action =
                                    if (state.keysOk) null else stringResource(R.string.common_modify),
                            onAction = onPickKeys,
                    )
                    // Firmware — a missing one is a HINT, not BAD.
                    val fwTitle = stringResource(R.string.fw_title)
                    // A whitespace-only firmware string counts as not imported, because this row
                    // tests isNotBlank and the hint below tests isBlank. That string gives HINT
                    // level, the import action and the extra FirmwareHint, never BAD.
                    CheckLine(
                            name = fwTitle,
                            level =
                                    if (firmware.isNotBlank()) EnvCheck.Level.OK
                                    else EnvCheck.Level.HINT,
                            detail =
                                    if (firmware.isNotBlank()) firmware
                                    else stringResource(R.string.fw_not_imported),
                            action =
                                    if (firmware.isNotBlank()) null
                                    else stringResource(R.string.fw_import),
                            onAction = onImportFirmware,
                    )
                    // This mirrors the row's isBlank test, so the hint appears exactly when the
                    // firmware row offers import.
                    if (firmware.isBlank()) FirmwareHint()
                    // Game profiles — HINT unless some are imported from the expected package.
                    val profilesTitle = stringResource(R.string.profiles_title)
                    // OK needs at least one profile and no package mismatch. For example, 3
                    // profiles from another package give HINT with the other-package text. The
                    // manage action is hidden while an import runs, and it only opens the profiles
                    // dialog below, never imports directly.
                    CheckLine(
                            name = profilesTitle,
                            level =
                                    if (state.profilesCount > 0 && !state.profilesDiffer)
                                            EnvCheck.Level.OK
                                    else EnvCheck.Level.HINT,
                            detail =
                                    when {
                                        // Count zero is tested first, so an empty set reads as not
                                        // imported even when profilesDiffer is also set.
                                        state.profilesCount == 0 ->
                                                stringResource(R.string.profiles_not_imported)
                                        state.profilesDiffer ->
                                                stringResource(
                                                        R.string.profiles_other_package,
                                                        state.profilesCount,
                                                        state.profilesLabel,
                                                )
                                        else ->
                                                stringResource(
                                                        R.string.profiles_imported,
                                                        state.profilesCount,
                                                        state.profilesLabel,
                                                )
                                    },
                            action =
                                    if (state.importingProfiles) null
                                    else stringResource(R.string.profiles_manage),
                            onAction = { showProfiles = true },
                    )
                    // The phantom row reads state.phantom itself and reaches this dialog only
                    // through onFix, which opens PhantomFixDialog further down.
                    PhantomLine(
                            state = state,
                            refresh = RefreshPhantomAction(viewModel),
                            onFix = { showPhantomFix = true },
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

                    // Exactly one status block shows. It is a spinner while a check runs, an error
                    // when a finished check produced nothing, the doctor rows after a check with
                    // output, or the starting hint before any check.
                    when {
                        state.running ->
                                Row(
                                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                ) {
                                    CircularProgressIndicator(
                                            modifier = Modifier.size(16.dp),
                                            color = NxPalette.cream,
                                            strokeWidth = 2.dp
                                    )
                                    Text(
                                            stringResource(R.string.runner_checking_tools),
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                        // The noOutput test comes before the plain checked branch, so a finished
                        // check with no output shows the danger message instead of an empty list
                        // of rows.
                        state.checked && state.noOutput ->
                                Text(
                                        stringResource(R.string.env_check_no_output),
                                        color = NxPalette.danger,
                                        style = MaterialTheme.typography.bodyMedium
                                )
                        // Rows keep the order the view model lists them in, and each goes through
                        // DoctorLine, which never shows an action pill.
                        state.checked -> state.rows.forEach { DoctorLine(it) }
                        else ->
                                Text(
                                        stringResource(R.string.env_check_hint),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall
                                )
                    }
                }

                // --- Actions ----------------------------------------------------
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // The row holds re-check, a spacer, rerun onboarding and an optional hint that
                // takes the remaining width and aligns to the end.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A spinner replaces the re-check button while a check runs. Otherwise the
                    // button is shown but enabled only when canRun allows it.
                    if (state.running) {
                        CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                color = NxPalette.cream,
                                strokeWidth = 2.dp
                        )
                    } else {
                        QuietButton(
                                stringResource(R.string.env_check_recheck),
                                RunDoctorAction(viewModel),
                                enabled = canRun(state, portRunning),
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // Unlike re-check, no enabled condition is passed here, so the button does not
                    // depend on the check or port state.
                    QuietButton(stringResource(R.string.set_rerun_onboarding), onRunOnboarding)
                    // The hint explains why re-check may be off. A running port is tested first,
                    // so with a port running and no environment the busy text shows. An empty
                    // string means no hint, and the Text is skipped entirely.
                    val hint =
                            when {
                                portRunning -> stringResource(R.string.env_check_busy)
                                !state.envReady -> stringResource(R.string.env_check_needs_env)
                                else -> ""
                            }
                    if (hint.isNotEmpty()) {
                        Text(
                                hint,
                                modifier = Modifier.weight(1f).padding(start = 10.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.sp,
                                textAlign = TextAlign.End,
                                style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
        // Both child dialogs are drawn after the card inside the same box, so they lie over the
        // card and its scrim.
        if (showPhantomFix) PhantomFixDialog(onDismiss = { showPhantomFix = false })
        // Dismissing the profiles dialog also cancels any package update in progress. Choosing
        // local import only closes the dialog and then calls onImportProfiles, without cancelling.
        if (showProfiles) {
            GameProfilesDialog(
                    viewModel = viewModel,
                    onLocalImport = {
                        showProfiles = false
                        onImportProfiles()
                    },
                    onUpdated = onProfilesUpdated,
                    onDismiss = {
                        showProfiles = false
                        viewModel.cancelPackageUpdate()
                    },
            )
        }
    }
}

/**
 * Connects the profiles options dialog to the view model. It collects uiState on its own to read
 * only packageUpdate, and the online option calls updateProfiles and hands it onUpdated unchanged.
 */
@Composable
fun GameProfilesDialog(
        viewModel: EnvironmentCheckViewModel,
        onLocalImport: () -> Unit,
        onUpdated: (newPackage: Boolean) -> Unit = {},
        onDismiss: () -> Unit
) {
    val update = viewModel.uiState.collectAsStateWithLifecycle().value.packageUpdate

    ProfilesOptionsDialog(
            update = update,
            onOnline = { viewModel.updateProfiles(onUpdated) },
            onLocal = onLocalImport,
            onDismiss = onDismiss,
    )
}

/**
 * Shows the two profile sources, with the current package update state between the title and the
 * options. The close button and a tap on the scrim dismiss it at any time.
 */
@Composable
private fun ProfilesOptionsDialog(
        update: ProfilesPackage.Update,
        onOnline: () -> Unit,
        onLocal: () -> Unit,
        onDismiss: () -> Unit,
) {
    // Only Downloading counts as busy, and it disables both options. Idle and Failed leave them
    // enabled, so after a failure the user can retry online or switch to local import.
    val checking = update is ProfilesPackage.Update.Downloading
    // This uses the same scrim-and-card layout as the checklist, with a lighter scrim, a more
    // opaque card, and no height cap or scrolling.
    Box(
            modifier =
                    Modifier.fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.50f))
                            .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
    ) {
        Box(
                modifier =
                        Modifier.widthIn(max = 480.dp)
                                .clip(RoundedCornerShape(20.dp))
                                .border(
                                                1.dp,
                                                MaterialTheme.colorScheme.outlineVariant,
                                                RoundedCornerShape(20.dp),
                                        )
                                .background(NxPalette.surface.copy(alpha = 0.95f))
                                .clickable(enabled = false, onClick = {}),
        ) {
            Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                        stringResource(R.string.profiles_title),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                )
                // Idle adds nothing and Downloading shows a percentage with a bar. Failed shows
                // the reason in the danger colour.
                when (update) {
                    ProfilesPackage.Update.Idle -> Unit
                    is ProfilesPackage.Update.Downloading -> {
                        // Progress is scaled as a 0..1 fraction, so 0.375 becomes 37 because toInt
                        // truncates rather than rounds. The bar reads the same value through its
                        // lambda.
                        Text(
                                stringResource(
                                        R.string.profiles_downloading,
                                        (update.progress * 100f).toInt(),
                                ),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                        )
                        LinearProgressIndicator(
                                progress = { update.progress },
                                modifier = Modifier.fillMaxWidth(),
                                color = NxPalette.cream,
                        )
                    }
                    is ProfilesPackage.Update.Failed ->
                            Text(
                                    stringResource(R.string.profiles_update_failed, update.reason),
                                    color = NxPalette.danger,
                                    style = MaterialTheme.typography.bodySmall,
                            )
                }
                // Online update and local import share the enabled rule, so neither can be started
                // while a download is shown.
                ProfilesOption(
                        title = stringResource(R.string.profiles_update_title),
                        hint = stringResource(R.string.profiles_update_hint),
                        enabled = !checking,
                        onClick = onOnline,
                )
                ProfilesOption(
                        title = stringResource(R.string.profiles_local_title),
                        hint = stringResource(R.string.profiles_local_hint),
                        enabled = !checking,
                        onClick = onLocal,
                )
                QuietButton(stringResource(R.string.common_close), onDismiss)
            }
        }
    }
}

/**
 * A full-width tappable option. When disabled, the click handler is switched off and the title
 * dims to the same colour as the hint.
 */
@Composable
private fun ProfilesOption(title: String, hint: String, enabled: Boolean, onClick: () -> Unit) {
    Row(
            modifier =
                    Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.06f))
                            .clickable(enabled = enabled, onClick = onClick)
                            .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes all the row's width, since the row has no other children.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                    title,
                    color =
                            if (enabled) MaterialTheme.colorScheme.onSurface
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                    hint,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The phantom line. Refreshes once a fix reports done, and offers the fix only when
 * the check marks the current value as fixable.
 */
@Composable
private fun PhantomLine(
        state: EnvironmentCheckUiState,
        refresh: () -> Unit,
        onFix: () -> Unit,
) {
    // LaunchedEffect keyed on the fix state restarts whenever that value changes. So refresh runs
    // each time it changes to Done, and also on first composition if it is already Done.
    val fixState = PhantomFix.state
    LaunchedEffect(fixState) {
        if (fixState is PhantomFix.State.Done) refresh()
    }
    // The spec is computed even before the value is known. Its level and detail are used only once
    // phantomKnown is true, but its fixable flag decides the fix action either way.
    val spec = PhantomCheck.row(state.phantom)
    val detail =
            when {
                // Until the value is known it is still being read.
                !state.phantomKnown -> stringResource(R.string.env_check_phantom_reading)
                else ->
                        stringResource(
                                when (spec.detailKey) {
                                    PhantomCheck.Detail.NONE -> R.string.env_check_phantom_none
                                    PhantomCheck.Detail.OFF -> R.string.env_check_phantom_off
                                    PhantomCheck.Detail.ON -> R.string.env_check_phantom_on
                                    PhantomCheck.Detail.UNKNOWN -> R.string.env_check_phantom_unknown
                                }
                        )
            }
    // Until the value is known the dot stays at HINT instead of the spec's level, so a pending
    // read never shows as OK or BAD.
    CheckLine(
            name = stringResource(R.string.env_check_phantom),
            level = if (state.phantomKnown) spec.level else EnvCheck.Level.HINT,
            detail = detail,
            action = if (spec.fixable) stringResource(R.string.env_check_phantom_fix) else null,
            onAction = onFix,
    )
}

/**
 * Re-check needs a ready environment, no check in progress and no running port. For example,
 * envReady with a port running gives false, and the busy hint explains why.
 */
private fun canRun(state: EnvironmentCheckUiState, portRunning: Boolean) =
        state.envReady && !state.running && !portRunning

/**
 * Doctor rows pass their fix text but no action, so CheckLine shows at most a third line of advice
 * and never a pill.
 */
@Composable
private fun DoctorLine(row: EnvCheck.Row) {
    CheckLine(
            name = rowName(row.name),
            level = row.level,
            detail = row.detail,
            fix = row.fix
    )
}

/** Doctor row names arrive as stable keys; localise the two user-facing ones. */
@Composable
private fun rowName(name: String): String =
        when (name) {
            "Python modules" -> stringResource(R.string.env_check_modules)
            "Disk space" -> stringResource(R.string.env_check_disk)
            else -> name
        }

/** Three-state LED + name + detail, with an optional fix hint and action button. */
@Composable
private fun CheckLine(
        name: String,
        level: EnvCheck.Level,
        detail: String,
        fix: String = "",
        action: String? = null,
        onAction: (() -> Unit)? = null,
) {
    // Every row in the checklist and every doctor row uses this layout: a dot, a text column and
    // an optional action pill.
    Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
    ) {
        // The level maps to one of three colours: OK to ready, HINT to building and BAD to danger.
        // The when covers every level, so each row gets a colour.
        StatusDot(
                color =
                        when (level) {
                            EnvCheck.Level.OK -> NxPalette.ready
                            EnvCheck.Level.HINT -> NxPalette.building
                            EnvCheck.Level.BAD -> NxPalette.danger
                        },
                size = 10.dp
        )
        // Name and detail take the width left after the dot and the optional pill, so long details
        // wrap instead of pushing the pill off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                    name,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
            )
            Text(
                    detail,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
            )
            // The default empty fix adds no third line. A non-empty fix uses the building colour,
            // the same one as a HINT dot.
            if (fix.isNotEmpty()) {
                Text(
                        fix,
                        color = NxPalette.building,
                        fontSize = 11.sp,
                        style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The pill appears only when both the label and the handler are present. Callers hide it
        // by passing a null label while still passing the handler.
        if (action != null && onAction != null) {
            Text(
                    action,
                    modifier =
                            Modifier
                                    .clip(RoundedCornerShape(50))
                                    .background(MaterialTheme.colorScheme.secondary)
                                    .clickable(onClick = onAction)
                                    .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge
            )
        }
    }
}
