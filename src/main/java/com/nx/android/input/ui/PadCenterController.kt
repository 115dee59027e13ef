package com.nx.android.input.ui

import android.view.InputDevice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.nx.android.data.AppLog
import com.nx.android.input.GamepadScan
import com.nx.android.input.PadCalibration
import com.nx.android.input.PadMapping
import com.nx.android.input.PadProfileKey
import com.nx.android.input.PadProfileStore
import com.nx.android.input.PadTestInput

import java.io.File

class PadCenterController(
    private val store: PadProfileStore,
    /** Receives the complete profile map after every change. */
    private val onChanged: (Map<String, PadProfileStore.Profile>) -> Unit = {},
    private val devices: () -> List<GamepadScan.Info> = { GamepadScan.devices.value },
) {
    private val loaded = store.load()
    var profiles: Map<String, PadProfileStore.Profile> by mutableStateOf(loaded.profiles)
        private set
    var recovered: Boolean by mutableStateOf(loaded.recoveredFromCorruption)
        private set
    /** The id of the controller the centre is showing, or null. */
    var selectedId: Int? by mutableStateOf(null)
        private set
    /** True while the probe waits for a key press. */
    var probing: Boolean by mutableStateOf(false) ; private set

    /** The saved profile of a device, or an empty one. */
    fun profile(info: GamepadScan.Info): PadProfileStore.Profile =
        profiles[info.profileKey] ?: PadProfileStore.Profile(info.profileKey)

    /** Choose the controller; a running probe is cancelled. */
    fun select(id: Int?) {
        selectedId = id
        // a probe belongs to the previously selected controller only
        if (probing) {
            probing = false
        }
    }

    /** Layout: `byLabel` false = code values, true = Android key names. Held test
     *  buttons are cleared, since their meaning changes with the layout. */
    fun setLayout(info: GamepadScan.Info, byLabel: Boolean) {
        val p = profile(info)
        // An unchanged value skips the write and keeps held test buttons.
        if (p.labels == byLabel) return
        save(p.copy(labels = byLabel))
        PadTestInput.clearPressed()
    }

    /** Stores the result of the probe; held test buttons are cleared. */
    fun setPrintCoded(info: GamepadScan.Info, printCoded: Boolean) {
        val p = profile(info)
        if (p.printCoded == printCoded) return
        save(p.copy(printCoded = printCoded))
        PadTestInput.clearPressed()
    }

    /** Starts waiting for the user to press the button printed Y on the selected controller. */
    fun startProbe() { probing = true
        AppLog.line("pad: the probe waits for the button printed Y (selected=$selectedId)") }

    fun cancelProbe() { probing = false }

    /** Evaluates a key press while probing. True if the press was taken by the probe. */
    fun probeKey(deviceId: Int, scanCode: Int, keyCode: Int): Boolean {
        if (!probing) return false
        AppLog.line(
            "pad: the probe got a key: device=$deviceId scan=$scanCode key=$keyCode selected=$selectedId",
        )
        // Only the selected controller counts.
        if (deviceId != selectedId) {
            AppLog.line("pad: the probe ignores it (another controller)")
            return false
        }
        // An id missing from the device list also leaves the probe open.
        val info = device(deviceId) ?: return false
        // scan codes 308/307 and, without a scan code, key codes 100 (BUTTON_Y) / 99 (BUTTON_X)
        val printCoded: Boolean = when {
            scanCode == PadMapping.Scan.WEST -> true
            scanCode == PadMapping.Scan.NORTH -> false
            // A scan code of 0 means no scan code was reported, so the key code decides.
            scanCode == 0 && keyCode == PadMapping.Key.BUTTON_Y -> true
            scanCode == 0 && keyCode == PadMapping.Key.BUTTON_X -> false
            else -> {
                // unknown key: the probe stays open
                AppLog.line("pad: the probe does not know that key (scan=$scanCode key=$keyCode)")
                return false
            }
        }
        // The probe ends before saving, so it closes even when setPrintCoded finds the value
        // unchanged and returns early.
        probing = false
        AppLog.line(
            "pad: the probe says " + (if (printCoded) "by label" else "by position") +
                " (${info.profileKey})",
        )
        setPrintCoded(info, printCoded)
        return true
    }

    /** Saves a calibration for the device. */
    fun setCalibration(info: GamepadScan.Info, calibration: PadCalibration) {
        save(profile(info).copy(calibration = calibration))
    }

    /** Keeps the selection valid when the device list changes. */
    fun devicesChanged(devices: List<GamepadScan.Info>) {
        val present = devices.map { it.id }.toSet()
        // A selection survives as long as its device is present;
        // the first device is chosen only if nothing is selected.
        if (selectedId != null && selectedId !in present) selectedId = null
        // The clearing happens first, so a vanished selection moves to the first device; an empty
        // list leaves null.
        if (selectedId == null) selectedId = devices.firstOrNull()?.id
    }

    /** The button a key press maps to under the device's saved layout;
     *  null if the device is unknown. */
    fun resolveTarget(deviceId: Int, scanCode: Int, keyCode: Int): String? {
        // Falls back to the system InputDevice when the supplied list lacks the id; null only if
        // neither knows it.
        val profileKey = device(deviceId)?.profileKey
            ?: PadProfileKey.forDevice(InputDevice.getDevice(deviceId) ?: return null).key
        // Without a saved profile, both flags default to false.
        val profile = profiles[profileKey]
        return PadMapping.resolveButton(
            profile?.labels ?: false,
            profile?.printCoded ?: false,
            scanCode,
            keyCode,
        )
    }

    /** The stick deadzone from the saved calibration, or the default. */
    fun deadzoneOf(info: GamepadScan.Info): Float =
        profiles[info.profileKey]?.calibration?.deadzone ?: PadCalibration.DEFAULT_DEADZONE

    private fun save(profile: PadProfileStore.Profile) {
        // A new map replaces the old one, keyed by profile key, so the state property receives a
        // fresh value.
        profiles = profiles + (profile.key to profile)
        store.save(profiles)
        // Listeners run only after store.save returns, so a throwing save notifies nobody.
        onChanged(profiles)
    }

    /** Re-reads the profiles from the store. */
    fun reload() {
        // Selection and probe state are left as they are.
        val l = store.load()
        profiles = l.profiles
        recovered = l.recoveredFromCorruption
    }

    /** Looks the device up in the supplied device list. */
    private fun device(deviceId: Int): GamepadScan.Info? =
        devices().firstOrNull { it.id == deviceId }

    companion object {
        /** Wiring der App: alles aus `filesDir/pads/`. */
        fun forContext(context: android.content.Context): PadCenterController =
            PadCenterController(PadProfileStore(File(context.filesDir, "pads/profiles.json")))
    }
}

/** Vibrates the given controller, falling back to the phone's vibrator. */
fun vibratePad(context: android.content.Context, info: GamepadScan.Info) {
    val input = context.getSystemService(android.hardware.input.InputManager::class.java)
        ?.getInputDevice(info.id)
    // From SDK 31 the input device exposes a VibratorManager; older releases use the deprecated
    // vibrator property.
    val vibrator: android.os.Vibrator? = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        input?.vibratorManager?.defaultVibrator
    } else {
        @Suppress("DEPRECATION") input?.vibrator
    }
    // A single 120 ms pulse at the default amplitude.
    val effect = android.os.VibrationEffect.createOneShot(
        120, android.os.VibrationEffect.DEFAULT_AMPLITUDE,
    )
    // A controller vibrator without a motor also falls back to the phone's vibrator.
    if (vibrator != null && vibrator.hasVibrator()) vibrator.vibrate(effect)
    else context.getSystemService(android.os.Vibrator::class.java)?.vibrate(effect)
}
