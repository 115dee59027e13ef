/*
 * Runs a cheat-pack zip import into the app's files directory on the IO dispatcher, then, back on
 * the caller's context, logs and toasts either the file and game counts or the error.
 */
package com.nx.android

import com.nx.android.data.AppLog
import com.nx.android.data.CheatRepo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports a cheat pack into the local store, off the main thread, then reports the outcome.
 */
class ImportCheatsTask(private val activity: MainActivity, private val zip: File) {
    suspend operator fun invoke() {
        // runCatching turns any exception from the import into a failed Result, so no exception
        // propagates out of invoke.
        val result = withContext(Dispatchers.IO) { runCatching { CheatRepo.importZip(zip, activity.filesDir) } }
        result
            .onSuccess {
                AppLog.line("cheats: imported ${it.files} file(s) for ${it.gameCount} game(s) from ${zip.name}")
                activity.toast(activity.locale.str(R.string.cheats_imported_toast, it.gameCount, it.files))
                // Incremented only on success.
                activity.cheatsChanged++
            }
            .onFailure {
                AppLog.line("[RED] cheats: the import failed: ${it.message}")
                // Uses the zip's file name when the exception carries no message.
                activity.toast(activity.locale.str(R.string.cheats_import_failed, it.message ?: zip.name))
            }
    }
}
