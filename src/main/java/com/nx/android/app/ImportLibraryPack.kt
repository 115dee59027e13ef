package com.nx.android.app

import com.nx.android.R
import com.nx.android.appstate.LibraryState
import com.nx.android.data.AppLocale
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports one library-pack directory on the IO dispatcher and reports the
 * result as a localized toast.
 */
internal suspend fun importLibraryPack(
    actions: AppActions,
    locale: AppLocale,
    lib: LibraryState,
    dir: File,
) {
    // The pack is imported on the IO dispatcher, and the toast is sent after returning to the
    // caller's context.
    val validation = withContext(Dispatchers.IO) {
        lib.importPack(dir)
    }

    actions.onToast(
        if (validation.ok) {
            // An empty pack name falls back to titleId.
            locale.str(R.string.lib_pack_import_done, validation.name.ifEmpty { validation.titleId })
        } else {
            locale.str(importFailureText(validation.failure))
        },
    )
}
