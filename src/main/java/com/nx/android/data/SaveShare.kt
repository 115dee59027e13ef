package com.nx.android.data

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** Hands a zip out through the app's FileProvider (game logs, saves, MainActivity.shareBundle). */
object SaveShare {
    /** Where game log and save packages are written; under cacheDir, which the FileProvider shares. */
    fun packagesDir(context: Context): File = File(context.cacheDir, "packages").apply { mkdirs() }

    fun intent(context: Context, file: File): Intent =
        Intent(Intent.ACTION_SEND).setType("application/zip")
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}
