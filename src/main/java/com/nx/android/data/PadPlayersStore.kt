/*
 * Stores one pad assignment as JSON, with a schema version and a "players" object keyed "1" to
 * "4". Both methods swallow failures: read gives null for a missing, unreadable or malformed file,
 * and write drops any error.
 */
package com.nx.android.data

import com.nx.android.input.PadAssignment
import java.io.File
import org.json.JSONObject

class PadPlayersStore(private val file: File) {
    fun read(): PadAssignment? = runCatching {
        val obj = JSONObject(file.readText())
        // A file with no "players" object gives null, not an assignment.
        val m = obj.optJSONObject("players") ?: return@runCatching null
        PadAssignment(
            p1 = m.optString("1", ""),
            p2 = m.optString("2", ""),
            p3 = m.optString("3", ""),
            p4 = m.optString("4", "")
        )
    }.getOrNull()

    fun write(a: PadAssignment) {
        val m = JSONObject().apply {
            put("1", a.p1); put("2", a.p2); put("3", a.p3); put("4", a.p4)
        }
        val root = JSONObject().apply {
            put("schemaVersion", SCHEMA_VERSION)
            put("players", m)
        }
        runCatching {
            file.parentFile?.mkdirs()
            // write to a temp file and rename; fall back to a direct write if the rename fails
            val tmp = File(file.parentFile, "${file.name}.new")
            tmp.writeText(root.toString())
            // If the rename fails, the same text is written straight to the target. If the temp
            // write itself throws, the target file is left unchanged.
            if (!tmp.renameTo(file)) { file.writeText(root.toString()); tmp.delete() }
        }
    }

    companion object {
        /**
         * Written into every file, but read does not check it.
         */
        const val SCHEMA_VERSION = 1
        const val DIR = "players"
    }
}
