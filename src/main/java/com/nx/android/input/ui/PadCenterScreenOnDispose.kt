package com.nx.android.input.ui

import androidx.compose.runtime.DisposableEffectResult

import com.nx.android.input.PadTestInput

/** Stops the pad test input when the screen leaves composition. */
internal class PadCenterScreenOnDispose : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, so test input does not outlive the screen.
     */
    override fun dispose() {
        PadTestInput.stop()
    }
}
