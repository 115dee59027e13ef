/*
 * Stages a port's native libraries for launch. copyForLaunch checks that the host and hook
 * libraries lie inside the pack, clears stale .so and .part files from the destination, and then
 * copies them in along with the other files from the drivers folder. Each copy is written to a
 * .part file and renamed into place.
 */
package com.nx.android.data

import com.nx.android.domain.Ported
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

object RuntimeLibraries {
    val hooks = setOf(
        "libhook_impl.so",
        "libmain_hook.so",
        "libfile_redirect_hook.so",
        "libgsl_alloc_hook.so",
    )

    fun copyForLaunch(port: Ported, destination: File) {
        destination.mkdirs()
        val shared = port.host.parentFile?.name?.startsWith(".runtime-") == true
        val drivers = File(port.pack, "drivers")
        // Shared-runtime ports load their hook libraries from the host's own folder
        val assets = if (shared) port.host.parentFile!! else drivers
        val sources = listOf(port.host) + hooks.map { File(assets, it) }
        // Every source is checked before anything is deleted, so a missing or out-of-pack file
        // throws while the destination is still untouched. The comparison uses canonical paths, so
        // a link or .. that resolves outside the pack fails the check.
        sources.forEach { source ->
            if (!source.isFile ||
                !source.canonicalFile.toPath().startsWith(port.pack.canonicalFile.toPath())
            ) {
                throw IOException("Missing runtime components. Update the runtime and retry.")
            }
        }
        destination.listFiles()
            ?.filter { it.name.endsWith(".so") || it.name.endsWith(".part") }
            ?.forEach(File::delete)
        sources.forEach { source -> copy(source, File(destination, source.name)) }
        // Remaining non-hook files from the pack's drivers folder
        drivers.listFiles()
            ?.filter { it.isFile && it.name !in hooks && it.name != port.host.name }
            ?.forEach { src -> copy(src, File(destination, src.name)) }
    }

    private fun copy(source: File, target: File) {
        val partFile = File(target.parentFile, "${target.name}.part")
        FileInputStream(source).use { input ->
            FileOutputStream(partFile).use { output -> input.copyTo(output) }
        }
        // When the rename fails this throws and leaves the .part file behind, and the next
        // launch's cleanup deletes it.
        if (!partFile.renameTo(target)) throw IOException("Cannot replace ${target.name}")
    }
}
