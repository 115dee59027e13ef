package com.nx.android.feature.gamedetail

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nx.android.R
import com.nx.android.core.ui.LocalAppLocale
import com.nx.android.core.ui.components.Hint
import com.nx.android.core.ui.components.QuietButton
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.data.saves.SaveIo
import com.nx.android.domain.Ported
import com.nx.android.domain.saves.SaveRepository
import com.nx.android.domain.saves.SaveSource

// Draws the saves section, with export and import buttons, a status line and
// the import confirmation dialog.
@Composable
private fun SaveRows(
    ported: Ported,
    gameName: String,
    repository: SaveRepository,
    io: SaveIo,
    onToast: (String) -> Unit,
) {
    val locale = LocalAppLocale.current
    val scope = rememberCoroutineScope()
    val titleId = ported.titleId
    // Shared by export and import. While true, both buttons are disabled, so a second operation
    // cannot start before the first one ends.
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    // A non-null source means a picked file is awaiting confirmation and the dialog below is
    // shown. Null hides it, so nothing is imported until the user confirms.
    val pending = remember { mutableStateOf<SaveSource?>(null) }

    // The picker returns a null uri when the user backs out, and then nothing is exported.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { uri ->
        if (uri != null) doExport(scope, busy, repository, titleId, gameName, locale, onToast, status, io.target(uri))
    }
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> onImportPicked(io, repository, titleId, onToast, locale, pending, uri) }

    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
    Text(text = locale.str(R.string.lib_section_saves), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        QuietButton(
            text = locale.str(R.string.lib_export_saves),
            onClick = { exportClick(exportLauncher, repository, titleId, gameName) },
            modifier = Modifier.weight(1f),
            enabled = !isBusy(busy),
        )
        // Files typed as generic binary are offered too, not only ones reported as zip.
        QuietButton(
            text = locale.str(R.string.lib_import_saves),
            onClick = { importLauncher.launch(arrayOf("application/zip", "application/octet-stream")) },
            modifier = Modifier.weight(1f),
            enabled = !isBusy(busy),
        )
    }
    // An empty status means no hint line is drawn at all.
    if (statusText(status).isNotEmpty()) {
        Hint(statusText(status), fontSize = 11.sp)
    }

    // Dismissing or cancelling only clears the pending source and leaves the saves untouched. Only
    // the confirm button runs the import.
    pendingSource(pending)?.let { src ->
        AlertDialog(
            onDismissRequest = { setPendingSource(pending, null) },
            confirmButton = {
                TextButton(onClick = { runImport(src, pending, scope, busy, repository, titleId, locale, onToast, status) }) {
                    Text(locale.str(R.string.common_import), color = NxPalette.building)
                }
            },
            dismissButton = { TextButton(onClick = { setPendingSource(pending, null) }) { Text(locale.str(R.string.common_cancel)) } },
            title = { Text(locale.str(R.string.lib_import_confirm)) },
            text = { dialogBody(locale, src) },
        )
    }
}
