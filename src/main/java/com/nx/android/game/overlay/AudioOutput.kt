package com.nx.android.game.overlay

/** An audio playback device. [id] is the [android.media.AudioDeviceInfo] id. */
data class AudioOutput(val id: Int, val kind: AudioOutputKind, val productName: String?)
