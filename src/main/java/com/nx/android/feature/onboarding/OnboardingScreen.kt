/*
 * Renders the first-run guide as a sequence of ObStep pages. OnboardingScreen collects the view
 * model's state, checks it again on every resume, and bundles view-model methods, AppActions
 * callbacks and picker requests into one OnboardingActions. OnboardingContent draws only from that
 * state and those actions, which is what lets the previews at the end drive it without a view
 * model. Each page shows a step counter, a title, the step's body, an optional waiting hint and a
 * row of Back, Later, Skip and Continue buttons, whose presence depends on where the step sits in
 * ObStep.
 */
package com.nx.android.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.nx.android.R
import com.nx.android.app.AppActions
import com.nx.android.core.ui.LocalAppLocale
import com.nx.android.core.ui.PreviewSurface
import com.nx.android.core.ui.components.CapsuleButton
import com.nx.android.core.ui.components.Hint
import com.nx.android.core.ui.components.QuietButton
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.domain.ObStep
import com.nx.android.domain.OnboardingLogic
import com.nx.android.feature.filepicker.PickerMode
import com.nx.android.feature.filepicker.PickerRequest

/**
 * The first-run guide over the whole window: the view model's state, with its actions wired to the
 * view model, the platform bridge ([actions]) and the file picker ([onRequest]).
 */
@Composable
fun OnboardingScreen(
    viewModel: OnboardingViewModel,
    actions: AppActions,
    onRequest: (PickerRequest) -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // updates are not applied to this screen while it is in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The picker titles are built inside click lambdas, which are not composable and cannot call
    // stringResource, so t resolves them there.
    val t = LocalAppLocale.current
    // Back from the permission or battery screen: storage access and free space are read again.
    LifecycleResumeEffect(viewModel) {
        // LifecycleResumeEffect runs this block on every ON_RESUME, including the first one.
        // Because the effect is keyed on viewModel, a new view model restarts it.
        viewModel.recheck()
        // There is nothing to undo on pause or dispose, but LifecycleResumeEffect requires the
        // block to end with onPauseOrDispose, so it is left empty.
        onPauseOrDispose { }
    }
    OnboardingContent(
        state,
        OnboardingActions(
            onNext = viewModel::next,
            onBack = viewModel::back,
            onOpenLibrary = viewModel::openLibrary,
            onAskStorage = actions.onAskStorage,
            onAskBattery = actions.onAskBattery,
            onUnpack = viewModel::unpack,
            onChooseKeysFile = {
                onRequest(PickerRequest(PickerMode.FILE, emptySet(), state.keysStartDir, t.str(R.string.onb_choose_prod_keys)) {
                    // The keys picker passes an empty extension set and starts in
                    // state.keysStartDir. Its result is passed to chooseKeys only as a path, while
                    // the firmware picker below is limited to zip and hands the whole result to
                    // onImportFirmware.
                    viewModel.chooseKeys(it.path)
                })
            },
            onKeysSkippedChange = { if (it) viewModel.skipKeys() else viewModel.unskipKeys() },
            firmware = actions.firmware(),
            onChooseFirmwareFile = {
                onRequest(PickerRequest(PickerMode.FILE, setOf("zip"), null, t.str(R.string.fw_pick)) { actions.onImportFirmware(it) })
            },
        ),
    )
}

/**
 * One step of the guide: where it stands, the step itself, and the moves. Next is enabled only
 * when the step's gate lets it pass; Later leaves the rest for Settings.
 */
@Composable
fun OnboardingContent(state: OnboardingUiState, actions: OnboardingActions) {
    // Both the title and the body are chosen from this single step value, so they always refer to
    // the same page.
    val step = state.step
    // canAct is the step's gate. It enables Continue and is computed from the step and the facts,
    // not from the button row.
    val canAct = OnboardingLogic.canAct(step, state.facts)
    Box(
        Modifier.fillMaxSize().background(NxPalette.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier.widthIn(max = 640.dp).fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The counter is the step's ordinal plus one, over all entries. The exhaustive when
            // below has exactly four branches, so the first step reads 1 of 4.
            Hint(stringResource(R.string.onb_step_of, step.ordinal + 1, ObStep.entries.size))
            Text(
                stringResource(
                    when (step) {
                        ObStep.WELCOME -> R.string.onb_welcome
                        ObStep.ENV -> R.string.onb_runtime
                        ObStep.KEYS -> R.string.onb_prod_keys
                        // The DONE title depends on keysSkipped, so a guide finished without keys
                        // gets a different heading from a fully ready one.
                        ObStep.DONE -> if (state.keysSkipped) R.string.onb_done else R.string.onb_all_ready
                    }
                ),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // weight(1f) keeps the step body in the space between the header and the button row;
            // only the body scrolls, and the hint and buttons stay at the bottom.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                when (step) {
                    ObStep.WELCOME -> WelcomeStep(state.facts, actions.onAskStorage, actions.onAskBattery)
                    ObStep.ENV -> EnvStep(state, actions.onUnpack)
                    ObStep.KEYS -> KeysStep(
                        state, actions.onChooseKeysFile, actions.onKeysSkippedChange,
                        actions.firmware, actions.onChooseFirmwareFile,
                    )
                    // On DONE, a note about skipped steps is added only when the keys were
                    // skipped; the next-steps hint is always shown.
                    ObStep.DONE -> {
                        DoneStep()
                        if (state.keysSkipped) Hint(stringResource(R.string.onb_skipped_steps))
                        Hint(stringResource(R.string.onb_done_next))
                    }
                }
            }
            // What the step still waits for, next to the moves.
            val waiting = when {
                step == ObStep.ENV && state.envReady -> stringResource(R.string.onb_env_ready)
                step == ObStep.ENV -> stringResource(R.string.onb_waiting_env)
                step == ObStep.KEYS && state.keysChecking -> stringResource(R.string.onb_waiting_check)
                else -> ""
            }
            if (waiting.isNotEmpty()) Hint(waiting)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These comparisons use the enum's declaration order. Back is hidden on WELCOME,
                // and Later is shown on every step before DONE; on each step where it appears,
                // Later calls onOpenLibrary.
                if (step > ObStep.WELCOME) QuietButton(stringResource(R.string.common_back), actions.onBack)
                if (step < ObStep.DONE) QuietButton(stringResource(R.string.onb_later), actions.onOpenLibrary)
                Spacer(Modifier.weight(1f))
                // Skipping the keys passes the keys gate, so the guide moves on at once.
                if (step == ObStep.KEYS && !state.keysOk && !state.keysSkipped) {
                    // The skip is recorded before next is called, so the gate that next consults
                    // already sees the keys as skipped. The button disappears once the keys are
                    // valid or already skipped.
                    QuietButton(stringResource(R.string.onb_skip_keys), {
                        actions.onKeysSkippedChange(true)
                        actions.onNext()
                    })
                }
                // On DONE the primary button opens the library. On every other step it is
                // Continue, enabled only when canAct is true.
                if (step == ObStep.DONE) CapsuleButton(stringResource(R.string.onb_enter_library), actions.onOpenLibrary)
                else CapsuleButton(stringResource(R.string.common_continue), actions.onNext, enabled = canAct)
            }
        }
    }
}

/**
 * Each preview draws one step through a shared lambda held by
 * ComposableSingletonsOnboardingScreen, so each step can be rendered without a view model.
 */
@Preview(showBackground = true, name = "Onboarding — welcome")
@Composable
private fun OnboardingWelcomePreview() = PreviewSurface(ComposableSingletonsOnboardingScreen.welcomePreview)

@Preview(showBackground = true, name = "Onboarding — runtime")
@Composable
private fun OnboardingEnvPreview() = PreviewSurface(ComposableSingletonsOnboardingScreen.envPreview)

@Preview(showBackground = true, name = "Onboarding — keys")
@Composable
private fun OnboardingKeysPreview() = PreviewSurface(ComposableSingletonsOnboardingScreen.keysPreview)

@Preview(showBackground = true, name = "Onboarding — done")
@Composable
private fun OnboardingDonePreview() = PreviewSurface(ComposableSingletonsOnboardingScreen.donePreview)
