/*
 * Draws each step of the onboarding flow as Compose content: a welcome step with storage,
 * disk-space and battery status from ObFacts; a runtime step driven by the unpacking fields of
 * OnboardingUiState; a keys step for choosing a keys file and firmware; and a final done step. The
 * steps only read the state they are given and report taps through callbacks. The caller owns
 * every change, such as asking for access, starting an unpack or opening a file picker, and then
 * draws the step again with new state. The preview functions pass fixed states that show the usual
 * cases.
 */
package com.nx.android.feature.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.nx.android.R
import com.nx.android.core.ui.PreviewSurface
import com.nx.android.core.ui.components.FirmwareHint
import com.nx.android.core.ui.components.FirmwareRow
import com.nx.android.core.ui.components.Hint
import com.nx.android.core.ui.components.QuietButton
import com.nx.android.core.ui.components.Section
import com.nx.android.core.ui.components.StatusDot
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.domain.ObFacts

/**
 * Emits three Sections one after another without a wrapping layout, so the caller's parent decides
 * how they are placed. In each row a StatusDot colour goes with a status text, and an action
 * button appears only while that access is missing.
 */
@Composable
fun WelcomeStep(facts: ObFacts, onAskStorage: () -> Unit, onAskBattery: () -> Unit) {
    Section(stringResource(R.string.onb_storage_access)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            StatusDot(if (facts.storageOk) NxPalette.ready else NxPalette.danger)
            Text(
                text = if (facts.storageOk) stringResource(R.string.onb_storage_granted) else stringResource(R.string.onb_storage_why),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            // Once storageOk is true the button is gone, so onAskStorage can only fire while
            // access is still missing.
            if (!facts.storageOk) QuietButton(stringResource(R.string.onb_grant_access), onClick = onAskStorage)
        }
        Hint(stringResource(R.string.onb_grant_access_where))
    }
    Section(stringResource(R.string.onb_disk_space)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Equal values count as enough space. With freeGB 4 and neededGB 4 the dot is ready;
            // with freeGB 3 it is danger.
            StatusDot(if (facts.freeGB >= facts.neededGB) NxPalette.ready else NxPalette.danger)
            Text(stringResource(R.string.onb_free_space, facts.freeGB), style = MaterialTheme.typography.bodyMedium)
        }
        // This uses the exact opposite of the dot's comparison, so the hint and the dot always
        // agree.
        Hint(
            stringResource(if (facts.freeGB < facts.neededGB) R.string.onb_space_short else R.string.onb_space_enough)
        )
    }
    Section(stringResource(R.string.onb_battery_access)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Unlike storage, missing battery access shows the building colour rather than danger.
            StatusDot(if (facts.batteryOk) NxPalette.ready else NxPalette.building)
            Text(
                text = if (facts.batteryOk) stringResource(R.string.onb_battery_ok) else stringResource(R.string.onb_battery_why),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            if (!facts.batteryOk) QuietButton(stringResource(R.string.onb_open_battery_settings), onClick = onAskBattery)
        }
        Hint(stringResource(R.string.onb_battery_hint))
    }
}

/**
 * With freeGB 0 and neededGB 0, the check 0 >= 0 holds, so the disk dot shows ready while the
 * storage and battery rows show their buttons.
 */
@Preview(showBackground = true, name = "Welcome — missing access")
@Composable
private fun WelcomeStepPreview() {
    PreviewSurface {
        WelcomeStep(
            facts = ObFacts(
                storageOk = false,
                envReady = false, keysPath = "",
                keysOk = false, keysSkipped = false,
                freeGB = 0L,
                neededGB = 0L,
                batteryOk = false
            ),
            onAskStorage = {},
            onAskBattery = {}
        )
    }
}

/**
 * Here 96 >= 4 and both access flags are true, so every dot is ready and no button appears.
 */
@Preview(showBackground = true, name = "Welcome — ready")
@Composable
private fun WelcomeStepBatteryPreview() {
    PreviewSurface {
        WelcomeStep(
            facts = ObFacts(
                storageOk = true,
                envReady = false, keysPath = "",
                keysOk = false, keysSkipped = false,
                freeGB = 96L,
                neededGB = 4L,
                batteryOk = true
            ),
            onAskStorage = {},
            onAskBattery = {}
        )
    }
}

/**
 * The indicator and the text use different precedence: the unpacking flag chooses spinner or dot,
 * while readiness is checked first for the text.
 */
@Composable
fun EnvStep(uiState: OnboardingUiState, onUnpack: () -> Unit) {
    val ready = uiState.envReady
    Section(stringResource(R.string.onb_runtime)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // While unpacking, the spinner takes the place of the dot, so readiness has no colour
            // to show until unpacking ends.
            if (uiState.unpacking) {
                CircularProgressIndicator(
                    modifier = Modifier.width(18.dp).height(18.dp),
                    color = NxPalette.cream,
                    strokeWidth = 2.dp
                )
            } else {
                StatusDot(if (ready) NxPalette.ready else NxPalette.building)
            }
            Text(
                text = when {
                    ready -> stringResource(R.string.env_ready)
                    uiState.unpacking -> stringResource(R.string.onb_unpacking, uiState.unpackStep)
                    else -> stringResource(R.string.onb_no_env)
                },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            // The button shows only when the runtime is neither ready nor unpacking, so no second
            // unpack can start from here while one is running.
            if (!ready && !uiState.unpacking) {
                QuietButton(stringResource(R.string.onb_prepare_env), onClick = onUnpack)
            }
        }
        if (uiState.unpacking) {
            // No progress value is passed, so the bar is indeterminate and only shows that work is
            // going on.
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(5.dp),
                color = NxPalette.building
            )
        }
        // The error shows whenever unpackError is non-empty, whatever the other flags are. A retry
        // goes through the same prepare button once unpacking is false and the runtime is not
        // ready.
        if (uiState.unpackError.isNotEmpty()) {
            Text(
                stringResource(R.string.onb_prepare_failed, uiState.unpackError),
                color = NxPalette.danger,
                style = MaterialTheme.typography.bodySmall
            )
            Hint(stringResource(R.string.onb_retry_hint))
        }
    }
    // This hint sits outside the Section, so it shows in every runtime state.
    Hint(stringResource(R.string.onb_unpack_once))
}

@Preview(showBackground = true, name = "Runtime — unpacking")
@Composable
private fun EnvStepUnpackingPreview() {
    PreviewSurface {
        EnvStep(OnboardingUiState(unpacking = true, unpackStep = "Extracting the runtime…"), onUnpack = {})
    }
}

@Preview(showBackground = true, name = "Runtime — failed")
@Composable
private fun EnvStepErrorPreview() {
    PreviewSurface {
        EnvStep(OnboardingUiState(unpackError = "No space left on device"), onUnpack = {})
    }
}

/**
 * The firmware arguments have defaults, so without them the firmware row gets an empty string and
 * a no-op chooser.
 */
@Composable
fun KeysStep(
    uiState: OnboardingUiState,
    onChooseKeysFile: () -> Unit,
    onKeysSkippedChange: (Boolean) -> Unit,
    firmware: String = "",
    onChooseFirmwareFile: () -> Unit = {}
) {
    Section(stringResource(R.string.onb_prod_keys)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            StatusDot(
                when {
                    uiState.keysOk -> NxPalette.ready
                    uiState.keysChecking -> NxPalette.building
                    uiState.keysPath.isNotBlank() -> NxPalette.danger
                    else -> NxPalette.unbuilt
                }
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // An empty path falls back to the placeholder text, and maxLines caps long paths
                // at two lines.
                Text(
                    text = uiState.keysPath.ifEmpty { stringResource(R.string.onb_no_keys_file) },
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The detail line appears only when keysDetail has text, for example the reason a
                // chosen file was rejected.
                if (uiState.keysDetail.isNotEmpty()) {
                    Hint(uiState.keysDetail)
                }
            }
            // While a check runs, the spinner takes the place of the chooser button, so no other
            // file can be picked in the middle of a check.
            if (uiState.keysChecking) {
                CircularProgressIndicator(
                    modifier = Modifier.width(18.dp).height(18.dp),
                    color = NxPalette.cream,
                    strokeWidth = 2.dp
                )
            } else {
                QuietButton(stringResource(R.string.onb_choose_file), onClick = onChooseKeysFile)
            }
        }
        Hint(stringResource(R.string.onb_keys_common_places))
        // The firmware choice lives in the same Section as the keys, below the hint about where
        // keys files are usually found.
        FirmwareRow(firmware, onChooseFirmwareFile)
        FirmwareHint()
    }
}

@Preview(showBackground = true, name = "Keys — checking")
@Composable
private fun KeysStepCheckingPreview() {
    PreviewSurface {
        KeysStep(
            uiState = OnboardingUiState(keysChecking = true, keysPath = "Downloads/prod.keys"),
            onChooseKeysFile = {},
            onKeysSkippedChange = {}
        )
    }
}

/**
 * This state has a path, keysOk false and no check running, so it shows the danger dot with the
 * detail text below the path.
 */
@Preview(showBackground = true, name = "Keys — mismatch")
@Composable
private fun KeysStepWrongPreview() {
    PreviewSurface {
        KeysStep(
            uiState = OnboardingUiState(
                keysPath = "Downloads/title.keys",
                keysOk = false,
                keysDetail = "This is title.keys, not prod.keys. It DECRYPTS updates, "
            ),
            onChooseKeysFile = {},
            onKeysSkippedChange = {}
        )
    }
}

/**
 * Takes no state and shows a fixed heading and text.
 */
@Composable
fun DoneStep() {
    Section(stringResource(R.string.onb_done)) {
        Hint(stringResource(R.string.onb_done_text))
    }
}
