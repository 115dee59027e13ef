/*
 * Keeps each title's runtime in a folder under runtimes/ in the app's files and decides whether
 * that runtime can be reused. complete checks that the host and hook libraries are present,
 * readMarker and writeMarker round-trip build.json, and matches compares a marker that was read
 * with expected() and the port's profile.
 */
package com.nx.android.data

import com.nx.android.core.storage.AppPaths
import com.nx.android.domain.Ported
import com.nx.android.domain.RuntimeBuildMarker
import org.json.JSONObject
import java.io.File
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

/** Owns where runtimes live and whether they may be reused safely. */
@Singleton
class RuntimeStorage @Inject constructor(
    private val paths: AppPaths,
) {
    /**
     * Lowercasing with Locale.ROOT maps ids such as ABC and abc to the same runtimes/abc folder
     * whatever the device locale is.
     */
    fun dir(titleId: String): File = File(paths.files, "runtimes/${titleId.lowercase(Locale.ROOT)}")

    fun hostOf(dir: File): File = File(dir, HOST_FILE)

    fun complete(dir: File): Boolean =
        dir.isDirectory && hostOf(dir).isFile && HOOKS.all { hook -> File(dir, hook).isFile }

    /**
     * Any failure, such as a missing file or malformed JSON, returns null. A missing revision
     * reads as 0, and a missing no_lsfg stays null.
     */
    fun readMarker(dir: File): RuntimeBuildMarker? = try {
        val json = JSONObject(File(dir, MARKER_FILE).readText())
        RuntimeBuildMarker(
            playerApiRevision = json.optInt("player_api_revision", 0),
            profileH = json.optString("profile_h"),
            noLsfg = if (json.has("no_lsfg")) json.optBoolean("no_lsfg") else null,
        )
    } catch (e: Exception) {
        null
    }
    fun readMarker(titleId: String): RuntimeBuildMarker? = readMarker(dir(titleId))

    fun matches(ported: Ported, marker: RuntimeBuildMarker?): Boolean {
        marker ?: return false
        val expected = expected()
        if (marker.playerApiRevision != expected.playerApiRevision) return false
        // A marker written without no_lsfg accepts either setting.
        if (marker.noLsfg != null && marker.noLsfg != expected.noLsfg) return false
        // An empty profile on either side counts as a match, so a port profile "a" matches a
        // marker profile "" but does not match "b".
        return ported.profileH.isEmpty() || marker.profileH.isEmpty() || ported.profileH == marker.profileH
    }

    fun writeMarker(dir: File, marker: RuntimeBuildMarker) {
        dir.mkdirs()
        val part = File(dir, "$MARKER_FILE.part")
        val json = JSONObject().apply {
            put("player_api_revision", marker.playerApiRevision)
            put("profile_h", marker.profileH)
            // The key is left out when the value is null, so readMarker gives null back for it.
            marker.noLsfg?.let { put("no_lsfg", it) }
        }
        part.writeText(json.toString())
        // The rename is tried first, and if it fails the part is copied over the marker and then
        // removed.
        if (!part.renameTo(File(dir, MARKER_FILE))) {
            part.copyTo(File(dir, MARKER_FILE), overwrite = true)
            part.delete()
        }
    }

    companion object {
        /** Marker that the current build expects a reusable runtime to carry. */
        fun expected(): RuntimeBuildMarker =
            RuntimeBuildMarker(playerApiRevision = 8, profileH = "", noLsfg = false)

        private const val HOST_FILE = "libdmplay.so"
        const val MARKER_FILE = "build.json"
        /**
         * These are the same four names as RuntimeLibraries.hooks, and complete requires each of
         * them in the folder.
         */
        val HOOKS = setOf(
            "libhook_impl.so",
            "libmain_hook.so",
            "libfile_redirect_hook.so",
            "libgsl_alloc_hook.so",
        )
    }
}
