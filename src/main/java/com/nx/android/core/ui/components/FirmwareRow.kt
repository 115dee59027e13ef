/*
 * Builds the firmware settings row and its caption from shared components. Every part of the row
 * follows from whether `imported` is blank. When it is blank, the row shows the unbuilt dot and
 * the import label. Otherwise it shows the name, the ready dot and the re-import label.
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

/**
 * Settings row for the imported firmware: a status dot, an import / re-import
 * action and, once something is imported, an optional clear action.
 */
@Composable
fun FirmwareRow(
    imported: String,
    onImport: () -> Unit,
    onClear: (() -> Unit)? = null,
) {
    // ifBlank passes null instead of blank or whitespace-only text, so those inputs count as
    // nothing imported.
    InfoRow(
        label = stringResource(R.string.fw_title),
        value = imported.ifBlank { null },
        status = { StatusDot(if (imported.isBlank()) NxPalette.unbuilt else NxPalette.ready, 8.dp) },
        action = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                QuietButton(
                    if (imported.isBlank()) stringResource(R.string.fw_import)
                    else stringResource(R.string.fw_reimport),
                    onClick = onImport,
                )
                // A non-null onClear alone is not enough; with nothing imported the clear button
                // stays hidden.
                if (imported.isNotBlank() && onClear != null) {
                    QuietButton(stringResource(R.string.builds_clear), onClick = onClear)
                }
            }
        },
    )
}

/**
 * The explicit 11sp fontSize overrides the size from the bodySmall style.
 */
@Composable
fun FirmwareHint() = Text(
    stringResource(R.string.fw_hint),
    fontSize = 11.sp,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodySmall,
)
