package com.nx.android.data

import android.content.Context

/** This build's version name as the package manager reports it, or "" when it has none. */
object AppVersion {
    fun of(context: Context): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull().orEmpty()
}
