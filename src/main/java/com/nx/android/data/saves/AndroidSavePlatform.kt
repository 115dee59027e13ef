/*
 * Exposes the application context's private files and cache directories as the storage roots used
 * by save handling.
 */
package com.nx.android.data.saves

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/** The real [SavePlatform]: the Android app's storage roots. */
@Singleton
internal class AndroidSavePlatform @Inject constructor(
    @ApplicationContext private val context: Context,
) : SavePlatform {
    /**
     * Custom getters read the context on each access rather than caching the File.
     */
    override val filesDir: File get() = context.filesDir
    override val cacheDir: File get() = context.cacheDir
}
