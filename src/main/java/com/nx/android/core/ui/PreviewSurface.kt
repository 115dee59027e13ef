package com.nx.android.core.ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.core.ui.theme.NxTheme

/** Previews draw on the app's theme and background. */
@Composable
fun PreviewSurface(content: @Composable () -> Unit) {
    NxTheme { Surface(color = NxPalette.background, content = content) }
}
