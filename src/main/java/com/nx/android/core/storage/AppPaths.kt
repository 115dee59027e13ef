/*
 * Names the app's working directories, all directly under the app-private files directory; it only
 * builds File objects and creates no directory.
 */
package com.nx.android.core.storage

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AppPaths @Inject constructor(
    @ApplicationContext context: Context,
) {
    val files: File = context.filesDir
    val rootfs: File = File(files, "rootfs")
    val tool: File = File(files, "tool")
    val home: File = File(files, "home")
    val nxHome: File = File(files, "nx2a")
    val tmp: File = File(files, "tmp")
    val ports: File = File(files, "ports")
    val work: File = File(files, "work")
    val runtimes: File = File(files, "runtimes")
}
