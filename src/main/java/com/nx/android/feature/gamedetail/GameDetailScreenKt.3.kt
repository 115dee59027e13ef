package com.nx.android.feature.gamedetail

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.nx.android.R
import com.nx.android.core.ui.failureText
import com.nx.android.data.AppLocale
import com.nx.android.data.saves.SaveIo
import com.nx.android.domain.saves.SaveRepository
import com.nx.android.domain.saves.SaveSource
import com.nx.android.domain.saves.SaveTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Exports the save of a title; the outcome is stored in the note and also shown as a toast.
private fun doExport(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    locale: AppLocale,
    repository: SaveRepository,
    titleId: String,
    gameName: String,
    target: SaveTarget,
    note: MutableState<String>,
    onToast: (String) -> Unit,
) {
    // Busy is set before the coroutine starts so the screen reflects it at once. It is cleared on
    // both success and failure, before the note is written.
    busy.value = true
    scope.launch {
        val result = repository.export(titleId, gameName, target)
        busy.value = false
        result
            .onSuccess {
                note.value = locale.str(R.string.lib_exported)
                onToast(note.value)
            }
            .onFailure {
                note.value = locale.str(R.string.lib_export_failed, failureText(locale, it))
                onToast(note.value)
            }
    }
}

// Imports a save package into a title; the outcome is stored in the note and also shown as a toast.
private fun doImport(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    locale: AppLocale,
    repository: SaveRepository,
    titleId: String,
    source: SaveSource,
    note: MutableState<String>,
    onToast: (String) -> Unit,
) {
    busy.value = true
    scope.launch {
        val result = repository.import(titleId, source)
        busy.value = false
        result
            .onSuccess {
                note.value = locale.str(R.string.lib_imported)
                onToast(note.value)
            }
            .onFailure {
                note.value = locale.str(R.string.lib_pack_import_failed, failureText(locale, it))
                onToast(note.value)
            }
    }
}

// Rejects packages that belong to another title; otherwise keeps the source pending for confirmation.
private fun onSourcePicked(
    uri: Uri?,
    io: SaveIo,
    titleId: String,
    locale: AppLocale,
    repository: SaveRepository,
    onToast: (String) -> Unit,
    onSource: (SaveSource?) -> Unit,
) {
    // A null uri means the picker returned nothing, so no toast is shown and the pending source is
    // left unchanged.
    uri ?: return
    val source = io.source(uri)
    val other = repository.titleIdInPackage(source.name)
    // A package whose name yields no title id is accepted. Only a different id, compared ignoring
    // case, is rejected, and then nothing stays pending.
    if (other != null && !other.equals(titleId, ignoreCase = true)) {
        onToast(locale.str(R.string.lib_other_games_save, other))
    } else {
        onSource(source)
    }
}

private fun onExportClick(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    repository: SaveRepository,
    titleId: String,
    gameName: String,
) {
    // This only opens the picker with a suggested file name. The export itself needs a target
    // chosen there.
    launcher.launch(repository.suggestedPackageName(titleId, gameName))
}

@Composable
private fun importConfirmBody(source: SaveSource, locale: AppLocale) {
    Text(locale.str(R.string.lib_import_confirm_body, source.name))
}

private fun onImportConfirm(
    source: SaveSource,
    onSource: (SaveSource?) -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    locale: AppLocale,
    repository: SaveRepository,
    titleId: String,
    note: MutableState<String>,
    onToast: (String) -> Unit,
) {
    // The pending source is cleared before the import starts, so the confirmation no longer holds
    // it while the import runs.
    onSource(null)
    doImport(scope, busy, locale, repository, titleId, source, note, onToast)
}
