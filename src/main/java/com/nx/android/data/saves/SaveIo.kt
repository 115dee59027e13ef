package com.nx.android.data.saves

import android.net.Uri
import com.nx.android.domain.saves.SaveSource
import com.nx.android.domain.saves.SaveTarget

/**
 * The document-provider side of save restore and export, implemented by
 * [AndroidSaveIo][com.nx.android.data.saves.AndroidSaveIo].
 */
interface SaveIo {
    /** Display name + bytes of the archive behind [uri] (fresh per open). */
    fun source(uri: Uri): SaveSource

    /** User streams out to [uri]. */
    fun target(uri: Uri): SaveTarget
}
