/*
 * Renders a row showing how many games and files have imported cheats, with a status dot and
 * action buttons, plus a separate small hint text. The single games count drives every branch: the
 * value text, the dot colour, the import versus re-import label, and whether a clear button is
 * offered.
 */
package com.nx.android.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nx.android.R
import com.nx.android.core.ui.theme.NxPalette

@Composable
fun CheatsRow(
    games: Int,
    files: Int,
    onImport: () -> Unit,
    onClear: (() -> Unit)? = null,
) {
    // When games is 0 the value is null rather than a "0 imported" string, so the row carries no
    // count text.
    InfoRow(
        label = stringResource(R.string.cheats_title),
        value = if (games > 0) stringResource(R.string.cheats_imported, games, files) else null,
        status = {
            StatusDot(if (games > 0) NxPalette.ready else NxPalette.unbuilt, 8.dp)
        },
        action = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                QuietButton(
                    stringResource(if (games > 0) R.string.cheats_reimport else R.string.cheats_import),
                    onImport,
                )
                // Clear shows only when something is imported and the caller passed onClear;
                // leaving the default null hides it.
                if (games > 0 && onClear != null) {
                    QuietButton(stringResource(R.string.builds_clear), onClear)
                }
            }
        },
    )
}

@Composable
fun CheatsHint() {
    // The fixed 11.sp overrides the font size from bodySmall while keeping its other style
    // settings.
    Text(
        stringResource(R.string.cheats_hint),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
    )
}
