package com.nx.android.game.overlay

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

/** Maps an [AudioDeviceInfo] type to its output kind. Null for types we don't surface. */
fun audioOutputKind(type: Int): AudioOutputKind? = when (type) {
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioOutputKind.SPEAKER
    AudioDeviceInfo.TYPE_WIRED_HEADSET,
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
    AudioDeviceInfo.TYPE_USB_HEADSET -> AudioOutputKind.WIRED
    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
    AudioDeviceInfo.TYPE_BLE_HEADSET,
    AudioDeviceInfo.TYPE_BLE_SPEAKER -> AudioOutputKind.BLUETOOTH
    // USB_DEVICE counts as EXTERNAL, while USB_HEADSET counts as WIRED.
    AudioDeviceInfo.TYPE_HDMI,
    AudioDeviceInfo.TYPE_HDMI_ARC,
    AudioDeviceInfo.TYPE_USB_DEVICE,
    AudioDeviceInfo.TYPE_USB_ACCESSORY -> AudioOutputKind.EXTERNAL
    else -> null
}

/** Enumerates playback devices currently connected, deduplicated by id. */
fun audioOutputDevices(context: Context): List<AudioOutput> {
    // A missing or non-AudioManager service yields an empty list instead of throwing.
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return emptyList()
    // Devices whose type maps to no kind are dropped, blank product names become null, and
    // distinctBy keeps the first entry per id.
    return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        .mapNotNull { device ->
            audioOutputKind(device.type)?.let { kind ->
                AudioOutput(device.id, kind, device.productName?.toString()?.trim()?.takeIf { name -> name.isNotEmpty() })
            }
        }
        .distinctBy { it.id }
}

/** Sentinel audio-device id meaning "follow the system default". */
const val AUDIO_FOLLOW_SYSTEM = 0
