package com.nx.android.feature.settings

import androidx.compose.runtime.Composable
import com.nx.android.core.ui.components.StatusDot
import com.nx.android.core.ui.theme.NxPalette

/** Composable lambda used by SettingsScreen.kt: a status dot in the ready color. */
internal object ComposableSingletons {
    /**
     * Held in a val, so every caller shares one lambda instance.
     */
    val readyDot: @Composable () -> Unit = { StatusDot(NxPalette.ready) }
}
