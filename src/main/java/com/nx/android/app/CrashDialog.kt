/*
 * Builds a Compose alert dialog for one recorded crash from a CrashReport. The dialog holds no
 * state, and its labels come from string resources. Each button only calls the callback it was
 * given, so the caller decides what every action does and when the dialog goes away.
 */
package com.nx.android.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.nx.android.R
import com.nx.android.core.ui.LocalAppLocale
import com.nx.android.core.ui.theme.NxPalette

/**
 * Modal shown when a crash was recorded. Offers Rebuild (enabled only when
 * [canRebuild]), Port again and Report; dismissing calls [onClose].
 */
@Composable
internal fun CrashDialog(
    crash: CrashReport,
    canRebuild: Boolean,
    onRebuild: () -> Unit,
    onPortAgain: () -> Unit,
    onReport: () -> Unit,
    onClose: () -> Unit,
) {
    // All text is resolved through s.str, so it follows the locale supplied by LocalAppLocale in
    // the surrounding composition.
    val s = LocalAppLocale.current
    // The dialog stays up while composed; onDismissRequest only forwards to onClose. It is 16dp
    // from each side on narrow screens and at most 520dp wide.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // With canRebuild false the button is disabled, so onRebuild cannot be triggered.
                TextButton(onClick = onRebuild, enabled = canRebuild) {
                    // The color is set directly on the Text, so this label keeps
                    // NxPalette.building even when the button is disabled.
                    Text(s.str(R.string.crash_rebuild), color = NxPalette.building)
                }
                TextButton(onClick = onPortAgain) { Text(s.str(R.string.crash_port_again)) }
            }
        },
        dismissButton = {
            TextButton(onClick = onReport) { Text(s.str(R.string.crash_report)) }
        },
        title = { Text(s.str(R.string.crash_title), fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only crash.name is put into the body text, and titleId is not shown.
                Text(s.str(R.string.crash_text, crash.name), style = MaterialTheme.typography.bodyMedium)
            }
        },
        modifier = Modifier.padding(horizontal = 16.dp).widthIn(max = 520.dp).fillMaxWidth(),
    )
}
