/*
 * Shared button styles: a plain TextButton for secondary actions, a cream pill Button for the main
 * action, and an icon-only close button. The two labelled buttons pass label, click handler,
 * modifier and enabled state straight to the Material 3 components.
 */
package com.nx.android.core.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.nx.android.R
import com.nx.android.core.ui.theme.NxPalette

/** A low-emphasis text button for secondary actions. */
@Composable
fun QuietButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) { Text(label) }
}

/** The filled, pill-shaped main action of a screen. */
@Composable
fun CapsuleButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // RoundedCornerShape(50) rounds each corner by half the height, giving fully round ends. The
    // cream container with background-coloured text mirrors the selected tab pill.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(50),
        colors = ButtonDefaults.buttonColors(containerColor = NxPalette.cream, contentColor = NxPalette.background),
    ) { Text(label, fontWeight = FontWeight.SemiBold) }
}

/** The close (×) button in a screen's title row. */
@Composable
fun CloseIcon(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        // The description comes from a string resource, so screen readers announce it in the app's
        // language.
        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.common_close))
    }
}
