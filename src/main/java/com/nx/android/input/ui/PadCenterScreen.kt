/*
 * Draws the pad centre as a full-screen overlay on a dimmed backdrop: a list of detected
 * controllers and, for the selected one, live test readouts and profile settings. The device list
 * and test states come from flows collected as Compose state, while every edit goes through the
 * controller, which holds the profiles, the selection and the probe flag. Test input starts when
 * the screen enters composition and stops through the dispose result when it leaves. Each change
 * to the device list revalidates the selection and trims test state to the devices still present.
 * The composable lambdas are single top-level values, so every recomposition passes the same
 * instances.
 */
package com.nx.android.input.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.nx.android.R
import com.nx.android.core.ui.components.Hint
import com.nx.android.core.ui.components.Section
import com.nx.android.core.ui.components.StatusDot
import com.nx.android.core.ui.theme.GlassSheet
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.input.GamepadScan
import com.nx.android.input.PadCalibration
import com.nx.android.input.PadTestInput
import com.nx.android.input.PadTestState

import java.util.Locale
import kotlin.math.roundToInt

internal val closeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(R.string.common_close),
        tint = Color.White,
    )
}

internal val bluetoothButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.pad_center_bluetooth)) }
internal val vibrateButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Filled.Vibration, contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.pad_center_vibrate))
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.common_cancel)) }
internal val detectButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.pad_report_detect)) }

/**
 * The Pad Center: the connected controllers, the selected one's live test, its layout, the
 * printed-Y probe, its calibration and vibration. Changes go through [controller]; the test input
 * MainActivity forwards is taken only while the screen is shown.
 */
@Composable
fun PadCenterScreen(
    controller: PadCenterController,
    onClose: () -> Unit,
) {
    val devices by GamepadScan.devices.collectAsState()
    val states by PadTestInput.states.collectAsState()
    // Keyed on Unit, this runs once per entry into composition. The returned
    // PadCenterScreenOnDispose calls PadTestInput.stop, so each start is paired with exactly one
    // stop when the screen goes away.
    DisposableEffect(Unit) {
        PadTestInput.start()
        PadCenterScreenOnDispose()
    }
    // Reruns on every new device list. devicesChanged drops a selection whose device vanished and
    // picks the first device when nothing is selected. retainDevices then gets the ids still
    // present. On the very first frame this has not run yet, so the selection can still be null.
    LaunchedEffect(devices) {
        controller.devicesChanged(devices)
        PadTestInput.retainDevices(devices.map { it.id }.toSet())
    }
    BackHandler(onBack = onClose)
    val context = LocalContext.current
    // Looked up in the live list rather than trusted from the controller. It is null when no id is
    // selected or the device disappeared before the effect above ran; the details section is then
    // simply not drawn.
    val selected = devices.firstOrNull { it.id == controller.selectedId }

    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.60f)),
        contentAlignment = Alignment.Center,
    ) {
        GlassSheet(Modifier.fillMaxSize(0.90f), 0.97f) {
            Column(
                Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.pad_center_title),
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    IconButton(onClick = onClose, content = closeIcon)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // Set only by the store's load or reload, so the warning stays up until a reload
                // finds an intact file.
                if (controller.recovered) {
                    Text(stringResource(R.string.pad_center_recovered), color = NxPalette.danger)
                }
                Section(stringResource(R.string.pad_center_devices)) {
                    if (devices.isEmpty()) Hint(stringResource(R.string.pad_center_none))
                    for (info in devices) {
                        // A row counts as receiving as soon as the test state map has an entry for
                        // its id. It counts as saved when a profile exists under its profile key,
                        // even if that profile holds only defaults.
                        DeviceRow(
                            info,
                            selected = info.id == controller.selectedId,
                            receiving = info.id in states,
                            saved = info.profileKey in controller.profiles,
                            onClick = { controller.select(info.id) },
                        )
                    }
                    OutlinedButton(onClick = { openBluetoothSettings(context) }, content = bluetoothButtonContent)
                }
                if (selected != null) PadDetails(controller, selected, states[selected.id])
            }
        }
    }
}

/**
 * One clickable row per device; the selected row gets a tinted background and a bold name, and its
 * dot turns to the ready colour once test events arrive.
 */
@Composable
private fun DeviceRow(
    info: GamepadScan.Info,
    selected: Boolean,
    receiving: Boolean,
    saved: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        StatusDot(if (receiving) NxPalette.ready else NxPalette.unbuilt)
        Column(Modifier.weight(1f)) {
            Text(info.name, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
            Hint(
                stringResource(
                    when {
                        // Order matters: a device without a persistent profile is labelled
                        // temporary even when a saved profile exists under its key.
                        !info.profilePersistent -> R.string.pad_center_temporary_profile
                        saved -> R.string.pad_center_custom_device
                        else -> R.string.pad_center_physical
                    },
                ),
            )
        }
    }
}

/** The selected controller: live test, layout, probe, calibration and vibration. */
@Composable
private fun PadDetails(
    controller: PadCenterController,
    info: GamepadScan.Info,
    state: PadTestState?,
) {
    val context = LocalContext.current
    // Falls back to an empty profile for unsaved devices, so the layout, probe and calibration
    // controls show defaults until the first change is saved.
    val profile = controller.profile(info)
    Hint(
        stringResource(
            if (info.profilePersistent) R.string.pad_center_scope else R.string.pad_center_temporary_profile,
        ),
    )

    Section(info.name) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatusDot(if (state != null) NxPalette.ready else NxPalette.unbuilt)
            Text(stringResource(if (state != null) R.string.pad_center_receiving else R.string.pad_center_waiting))
            if (state != null) Hint(stringResource(R.string.pad_center_events, state.eventCount.toInt()))
        }
        Hint(stringResource(R.string.pad_center_test_hint))
        Text(
            when {
                state == null -> stringResource(R.string.pad_center_idle)
                // Names are sorted and upper-cased with Locale.ROOT, so the text is stable and
                // does not change with the device language; pressed {"y", "a"} reads "A, Y".
                state.pressed.isEmpty() -> stringResource(R.string.pad_center_released)
                else -> stringResource(
                    R.string.pad_center_pressed,
                    state.pressed.sorted().joinToString(", ") { it.uppercase(Locale.ROOT) },
                )
            },
        )
        // Devices without axes get a hint instead of stick readouts. With no test state yet, each
        // stick value prints as 0.00 through axis(null).
        if (info.axes.isEmpty()) {
            Hint(stringResource(R.string.pad_center_no_axes))
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(stringResource(R.string.pad_center_stick), fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.pad_center_stick_state, axis(state?.leftX), axis(state?.leftY)))
                Text(stringResource(R.string.pad_center_stick_state, axis(state?.rightX), axis(state?.rightY)))
            }
        }
    }

    Section(stringResource(R.string.pad_layout_title)) {
        // Both rows read the same flag, one negated, so exactly one is marked. Tapping the marked
        // row is a no-op because setLayout returns early when nothing changes.
        Choice(stringResource(R.string.pad_layout_label), profile.labels) { controller.setLayout(info, true) }
        Choice(stringResource(R.string.pad_layout_position), !profile.labels) { controller.setLayout(info, false) }
    }

    Section(stringResource(R.string.pad_report_title)) {
        Choice(stringResource(R.string.pad_report_label), profile.printCoded) { controller.setPrintCoded(info, true) }
        Choice(stringResource(R.string.pad_report_position), !profile.printCoded) { controller.setPrintCoded(info, false) }
        // The probe itself ends in controller.probeKey, fed key presses from outside this screen.
        // When it accepts a press it clears probing, and this block flips back to the detect
        // button.
        if (controller.probing) {
            Hint(stringResource(R.string.pad_report_hint))
            OutlinedButton(onClick = controller::cancelProbe, content = cancelButtonContent)
        } else {
            OutlinedButton(onClick = controller::startProbe, content = detectButtonContent)
        }
    }

    Section(stringResource(R.string.pad_center_calibration)) {
        // Shown while a slider moves; saved when it is let go.
        var deadzone by remember(info.profileKey, profile.calibration) { mutableFloatStateOf(profile.calibration.deadzone) }
        var trigger by remember(info.profileKey, profile.calibration) { mutableFloatStateOf(profile.calibration.trigger) }
        // Reads the delegated vars when invoked, so releasing either slider saves both current
        // values as one PadCalibration. For example, deadzone 0.15 and an unchanged trigger 0.40
        // are written together.
        val save = { controller.setCalibration(info, PadCalibration(deadzone, trigger)) }
        CalibrationSlider(stringResource(R.string.pad_center_deadzone), deadzone, PadCalibration.DEADZONE_RANGE, { deadzone = it }, save)
        CalibrationSlider(stringResource(R.string.pad_center_trigger), trigger, PadCalibration.TRIGGER_RANGE, { trigger = it }, save)
    }

    Section(stringResource(R.string.pad_center_vibration)) {
        // The button appears only for devices that report vibration. vibratePad still falls back
        // to the phone's vibrator if the controller's own vibrator is missing at call time.
        if (info.vibration) {
            OutlinedButton(onClick = { vibratePad(context, info) }, content = vibrateButtonContent)
        } else {
            Hint(stringResource(R.string.pad_center_no_vibration))
        }
    }
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is the selectable target with the radio role. The RadioButton gets a null
    // onClick, so taps and accessibility go through the row as one control.
    Row(
        Modifier.fillMaxWidth().selectable(selected, onClick = onClick, role = Role.RadioButton),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected, onClick = null)
        Text(label)
    }
}

/**
 * A labelled slider whose value text uses axis formatting. Each move is snapped to hundredths
 * before reaching onChange, e.g. 0.3456 becomes 34.56, rounds to 35, then 0.35. onDone fires only
 * when the drag ends.
 */
@Composable
private fun CalibrationSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
    onDone: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Text(axis(value))
    }
    // Values move in hundredths.
    Slider(
        value = value,
        onValueChange = { onChange((it * 100).roundToInt() / 100f) },
        valueRange = range,
        onValueChangeFinished = onDone,
    )
}

/**
 * Null prints as 0.00. Locale.ROOT keeps a dot as the decimal mark in every locale; -0.456f
 * formats as "-0.46".
 */
private fun axis(value: Float?): String = String.format(Locale.ROOT, "%.2f", value ?: 0f)

private fun openBluetoothSettings(context: Context) {
    // Any failure to start the settings screen, such as no activity handling the intent, is
    // swallowed and the tap does nothing. FLAG_ACTIVITY_NEW_TASK lets the start work from a
    // non-activity context.
    runCatching {
        context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
