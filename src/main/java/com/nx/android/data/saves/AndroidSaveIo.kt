package com.nx.android.data.saves

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.nx.android.domain.saves.SaveSource
import com.nx.android.domain.saves.SaveTarget
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The real [SaveIo]: reads save archives from, and writes them to,
 * document-provider URIs through the app's ContentResolver.
 */
@Singleton
internal class AndroidSaveIo @Inject constructor(
    @ApplicationContext private val context: Context,
) : SaveIo {

    /**
     * Every open() gets a fresh stream from the resolver that the caller must close. It is null
     * when the provider gives none.
     */
    override fun target(uri: Uri): SaveTarget = object : SaveTarget {
        @Throws(FileNotFoundException::class)
        override fun open(): OutputStream? =
            context.contentResolver.openOutputStream(uri)
    }

    override fun source(uri: Uri): SaveSource = object : SaveSource {
        // Resolved once, when the source is built, not on every open().
        override val name: String = displayName(uri)
        override fun open(): InputStream? =
            context.contentResolver.openInputStream(uri)
    }

    /**
     * The provider's display name for [uri]; falls back to the URI's last
     * path segment, then to `save.zip`, when it is missing or blank.
     */
    private fun displayName(uri: Uri): String = runCatching {
        // runCatching also covers query throwing, so resolving a name never fails the caller.
        context.contentResolver
            .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // The provider may lack the column or return no rows; both fall back to the last
                // path segment.
                if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
            }
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment ?: "save.zip"
}
