package com.nx.android.game.overlay

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.nx.android.game.Cheat
import com.nx.android.game.Native
import com.nx.android.game.parseCheats
import com.nx.android.input.GamepadScan

import kotlinx.coroutines.delay

/**
 * Reads native and device state back into the drawer's state holders every
 * 500 ms while [open] is true. [tick] counts iterations; failed reads are
 * ignored and leave the previous value in place.
 */
suspend fun pollGameState(
    open: Boolean,
    rateSupported: Boolean,
    motionSupported: Boolean,
    audioSupported: Boolean,
    turboSupported: Boolean,
    externalSupported: () -> Boolean,
    cheatsSupported: Boolean,
    cheatsMaster: () -> Boolean,
    status: MutableState<String>,
    ratePin: MutableState<Int>,
    motion: () -> Int,
    motionState: MutableIntState,
    audioId: MutableIntState,
    turboMode: MutableState<String>,
    tick: MutableIntState,
    context: Context,
    audioDevices: MutableState<List<AudioOutput>>,
    pads: () -> List<GamepadScan.Info>,
    padsState: MutableState<List<GamepadScan.Info>>,
    externalAvailable: () -> Boolean,
    extAvailable: MutableState<Boolean>,
    cheatList: MutableState<List<Cheat>>,
    cheatsMasterOn: MutableState<Boolean>,
) {
    // open is a plain Boolean, so it cannot change mid-loop; the loop ends only when the calling
    // coroutine is cancelled, at delay.
    while (open) {
        runCatching { status.value = Native.frameGenStatus() }
        if (rateSupported) runCatching { ratePin.value = Native.perfPinGet() }
        if (motionSupported) runCatching { motionState.intValue = motion() }
        if (audioSupported) runCatching { audioId.intValue = Native.audioGet() }
        if (turboSupported) runCatching { turboMode.value = GpuTurbo.normalize(Native.gpuTurboGet()) }
        // The device list is refreshed only every 4th 500 ms tick (about every 2 s).
        if (audioSupported && tick.intValue % 4 == 0) runCatching { audioDevices.value = audioOutputDevices(context) }
        runCatching { padsState.value = pads() }
        // externalSupported is a lambda and is re-checked every pass, unlike the support flags
        // fixed for this call.
        if (externalSupported()) runCatching { extAvailable.value = externalAvailable() }
        if (cheatsSupported) {
            // A failed read or parse keeps the previous cheat list rather than clearing it.
            runCatching { cheatList.value = parseCheats(Native.cheatsList()) }
            cheatsMasterOn.value = cheatsMaster()
        }
        // tick is bumped after the reads, so a pass that starts with tick at 0 refreshes the
        // device list at once.
        tick.intValue++
        delay(500)
    }
}
