package com.nx.android.input

import android.content.Context
import android.hardware.input.InputManager
import android.os.Build
import android.view.InputDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Scans the connected input devices for SOURCE_GAMEPAD / SOURCE_JOYSTICK. Each
 * device carries a [PadProfileKey]; the current list refreshes whenever a pad
 * is connected, disconnected or changed.
 */
object GamepadScan {
    /** One physical pad: its Android id, name, rumble support, and the resolved
     *  [profileKey] it must bind as.
     *
     *  [profileKey], [profilePersistent], [capabilitySignature] and
     *  [requiresProfileConfirmation] identify the controller model/capability. */
    data class Info(
        val id: Int,
        val name: String,
        val vibration: Boolean,
        val descriptor: String,
        val vendorId: Int,
        val productId: Int,
        val axes: Set<Int>,
        val profileKey: String,
        val profilePersistent: Boolean,
        val capabilitySignature: String,
        val modelTemplateKey: String?,
        val requiresProfileConfirmation: Boolean,
        val roles: PadAxes.Roles = PadAxes.Roles(),
    )

    /**
     * Stays empty until start() or refreshNow() publishes a scan, and is reset to empty by stop().
     */
    private val _devices = MutableStateFlow<List<Info>>(emptyList())
    val devices: StateFlow<List<Info>> = _devices.asStateFlow()

    /**
     * A non-null listener means start() has registered with im; refreshNow() may set im without a
     * listener.
     */
    private var im: InputManager? = null
    private var listener: InputManager.InputDeviceListener? = null

    private val deviceListener =
        object : InputManager.InputDeviceListener {
            // Every event triggers a full rescan, because each pad's profile key is resolved
            // against the whole set of pads.
            override fun onInputDeviceAdded(deviceId: Int) = refresh()

            override fun onInputDeviceRemoved(deviceId: Int) = refresh()

            override fun onInputDeviceChanged(deviceId: Int) = refresh()
        }

    @Synchronized
    fun start(ctx: Context) {
        // Repeated start() calls are no-ops while registered.
        if (listener != null) return
        // The application context keeps this singleton from holding an Activity. If there is no
        // InputManager, nothing is registered.
        val manager = ctx.applicationContext.getSystemService(InputManager::class.java) ?: return
        im = manager
        listener = deviceListener
        // A null handler delivers callbacks on the calling thread's looper.
        manager.registerInputDeviceListener(deviceListener, null)
        // The listener reports only later changes, so the pads already connected are published
        // here.
        refresh()
    }

    @Synchronized
    fun stop() {
        val manager = im
        val l = listener
        if (manager != null && l != null) {
            manager.unregisterInputDeviceListener(l)
        }
        im = null
        listener = null
        _devices.value = emptyList()
    }

    /**
     * Rescans and republishes _devices. Synchronized with start/stop/refreshNow,
     * since the listener callbacks and other callers may publish concurrently.
     */
    @Synchronized
    private fun refresh() {
        // After stop() im is null, so a late callback returns without republishing.
        _devices.value = scan(im ?: return)
    }

    /**
     * One-shot rescan that also works without start() active; publishes the
     * result to [devices].
     */
    @Synchronized fun refreshNow(ctx: Context) {
        // Caches the manager but registers no listener, so a later start() still registers.
        val manager = im ?: ctx.applicationContext.getSystemService(InputManager::class.java) ?: return
        im = manager
        _devices.value = scan(manager)
    }

    /** Snapshot of the currently enumerated gamepads. */
    fun scan(ctx: Context): List<Info> {
        return scan(ctx.getSystemService(InputManager::class.java) ?: return emptyList())
    }

    // Non-virtual devices that report a gamepad or joystick source.
    fun isGamepad(device: InputDevice): Boolean =
        !device.isVirtual &&
            (
                device.sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD ||
                    device.sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK
            )

    private fun scan(im: InputManager): List<Info> =
        im.inputDeviceIds
            .toList()
            .mapNotNull { InputDevice.getDevice(it)?.takeIf(::isGamepad) }
            .let { pads ->
                pads.map { d ->
                    val axes =
                        d.motionRanges
                            .filter { it.isFromSource(InputDevice.SOURCE_JOYSTICK) }
                            .map { it.axis }
                            .toSet()
                    // Resolve identity against the same scanned set of pads.
                    val key = PadProfileKey.forDevice(d, pads)
                    // Profile fields come from the resolved key; roles are read from the device
                    // itself.
                    Info(
                        d.id,
                        d.name,
                        hasVibration(d),
                        d.descriptor,
                        d.vendorId,
                        d.productId,
                        axes,
                        key.key,
                        key.persistent,
                        key.capabilitySignature,
                        key.modelTemplateKey,
                        key.requiresConfirmation,
                        PadAxes.rolesOf(d),
                    )
                }
            }

    /** Whether the pad can rumble. API 31+ via VibratorManager; getVibrator()
     *  is deprecated but used below 31. */
    fun hasVibration(d: InputDevice): Boolean =
        try {
            // API 31 (S) and later query the VibratorManager's default vibrator.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                d.vibratorManager
                    .defaultVibrator
                    .hasVibrator()
            } else {
                @Suppress("DEPRECATION") (d.vibrator?.hasVibrator() == true)
            }
        } catch (_: Exception) {
            // Any failure while probing is reported as no rumble.
            false
        }
}
