package com.nx.android.app

import com.nx.android.R
import com.nx.android.appstate.LibraryState
import com.nx.android.data.AppLocale
import com.nx.android.feature.filepicker.PickerMode
import com.nx.android.feature.filepicker.PickerRequest
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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

/** The message for a failure of [com.nx.android.domain.PortablePack.validate] or of the registration. */
internal fun importFailureText(failure: String?): Int = when (failure) {
    "not_a_folder" -> R.string.lib_pack_import_not_folder
    "no_manifest" -> R.string.lib_pack_import_no_manifest
    "bad_title_id" -> R.string.lib_pack_import_bad_id
    "no_romfs" -> R.string.lib_pack_import_no_romfs
    "already_imported" -> R.string.lib_pack_import_already
    else -> R.string.common_error_unknown_reason
}

/** Asks for a pack folder, then imports it in [scope]. */
internal fun importPackRequest(actions: AppActions, locale: AppLocale, lib: LibraryState, scope: CoroutineScope) =
    PickerRequest(PickerMode.DIR, emptySet(), File("/storage"), locale.str(R.string.lib_pack_import_pick)) { dir ->
        scope.launch { importLibraryPack(actions, locale, lib, dir) }
    }
