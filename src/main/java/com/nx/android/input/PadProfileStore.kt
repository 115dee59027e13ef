package com.nx.android.input

import java.io.File
import org.json.JSONObject

/**
 * Persists connected-pad profiles (name, label preference, coded printing and
 * per-pad calibration) in a single versioned JSON file.
 *
 * Contract:
 * * storage is keyed by the opaque [Profile.key];
 * * every save also writes a `.bak` copy; a corrupt primary falls back to
 *   `.bak` (and the primary is restored from it); if both are unreadable the
 *   primary is copied aside with [BAD_SUFFIX], deleted, the state is reset to
 *   empty and [LoadResult.recoveredFromCorruption] is set. Loading never
 *   throws to the caller;
 * * the schema is versioned ([SCHEMA_VERSION]); saves rewrite the whole file.
 */
class PadProfileStore(private val file: File) {

    data class Profile(
        val key: String,
        val name: String = "",
        val persistent: Boolean = true,
        val labels: Boolean = false,
        val printCoded: Boolean = false,
        val calibration: PadCalibration = PadCalibration(),
    )

    data class LoadResult(
        val profiles: Map<String, Profile>,
        val recoveredFromCorruption: Boolean = false,
    )

    /**
     * Loads all profiles. Never throws: io failures and corrupt data degrade
     * to backup recovery or an empty reset.
     */
    fun load(): LoadResult {
        /**
         * A missing or unreadable primary returns an empty store unflagged, and the backup is not
         * consulted.
         */
        val primary = readTextOrNull(file)
            ?: return LoadResult(emptyMap(), recoveredFromCorruption = false)
        runCatching { decode(primary) }.getOrNull()?.let { return LoadResult(it, recoveredFromCorruption = false) }
        // Primary is corrupt: prefer the backup and restore the primary from it.
        readTextOrNull(backup)?.let { text ->
            runCatching { decode(text) }.getOrNull()?.let { profiles ->
                runCatching { file.writeText(text) }
                return LoadResult(profiles, recoveredFromCorruption = true)
            }
        }
        // Both corrupt: quarantine the primary file for diagnosis, reset to empty.
        runCatching {
            // The copy comes before the delete so the bad file survives. Both are in one
            // runCatching, so a failed copy also skips the delete. Overwrite replaces any earlier
            // quarantined copy.
            file.copyTo(File(file.parentFile, "${file.name}$BAD_SUFFIX"), overwrite = true)
            file.delete()
        }
        return LoadResult(emptyMap(), recoveredFromCorruption = true)
    }

    /** Rewrites the whole store and its backup. Failures are swallowed. */
    fun save(profiles: Map<String, Profile>) {
        runCatching { file.parentFile?.mkdirs() }
        val payload = encode(profiles)
        // Each write is attempted on its own, so a failed primary write still refreshes the
        // backup.
        runCatching { file.writeText(payload) }
        runCatching { backup.writeText(payload) }
    }

    fun encode(profiles: Map<String, Profile>): String {
        val pads = JSONObject()
        // Sorting by key makes the output independent of the map's iteration order, so identical
        // profiles always encode to identical text.
        for ((key, profile) in profiles.toSortedMap()) {
            val entry = JSONObject()
                .put("name", profile.name)
                .put("persistent", profile.persistent)
                .put("labels", profile.labels)
                .put("printCoded", profile.printCoded)
            // An unconfigured calibration is omitted entirely; decode turns a missing calibration
            // object back into PadCalibration().
            if (profile.calibration.configured) {
                entry.put(
                    "calibration",
                    JSONObject()
                        .put("deadzone", profile.calibration.deadzone.toDouble())
                        .put("trigger", profile.calibration.trigger.toDouble()),
                )
            }
            pads.put(key, entry)
        }
        return JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("pads", pads)
            .toString()
    }

    fun decode(raw: String): Map<String, Profile> {
        val root = JSONObject(raw)
        // A missing version reads as -1 and fails like any other mismatch. load treats that as
        // corruption, so a file with another version goes to the backup and is then quarantined.
        require(root.optInt("schemaVersion", -1) == SCHEMA_VERSION) { "Unsupported profile schema" }
        val pads = root.optJSONObject("pads") ?: throw IllegalArgumentException("Missing pad profiles")
        val out = LinkedHashMap<String, Profile>()
        val keys = pads.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Entries that are not JSON objects are skipped without error.
            val entry = pads.optJSONObject(key) ?: continue
            val cal = entry.optJSONObject("calibration")
            val calibration = if (cal != null) {
                PadCalibration(
                    deadzone = cal.optDouble("deadzone", PadCalibration.DEFAULT_DEADZONE.toDouble()).toFloat(),
                    trigger = cal.optDouble("trigger", PadCalibration.DEFAULT_TRIGGER.toDouble()).toFloat(),
                )
            } else {
                PadCalibration()
            }
            out[key] = Profile(
                key = key,
                name = entry.optString("name", ""),
                persistent = entry.optBoolean("persistent", true),
                labels = entry.optBoolean("labels", false),
                printCoded = entry.optBoolean("printCoded", false),
                calibration = calibration,
            )
        }
        return out
    }

    private fun readTextOrNull(target: File): String? =
        if (!target.isFile) null else runCatching { target.readText() }.getOrNull()

    /**
     * For example, profiles.json is backed up as profiles.json.bak in the same directory.
     */
    private val backup: File get() = File(file.parentFile, "${file.name}.bak")

    companion object {
        const val SCHEMA_VERSION: Int = 1
        const val FILE_NAME: String = "profiles.json"
        const val BAD_SUFFIX: String = ".bad"
    }
}
