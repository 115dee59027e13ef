/*
 * Loads and saves a title's pad assignment, keeping a JSON file under filesDir as the main copy
 * and mirroring it to four SharedPreferences keys. load tries the file first, then the old keys,
 * saving any keys it finds into the file, and otherwise returns a new PadAssignment. The title id
 * is lowercased in both the file name and the key names.
 */
package com.nx.android.data

import android.content.Context
import android.content.SharedPreferences
import com.nx.android.input.PadAssignment
import java.io.File

class PadPlayers(private val ctx: Context, private val titleId: String) {
    private val store = PadPlayersStore(File(ctx.filesDir, "${PadPlayersStore.DIR}/${titleId.lowercase()}.json"))

    fun load(): PadAssignment = store.read() ?: legacy()?.also { save(it) } ?: PadAssignment()

    fun save(a: PadAssignment) {
        store.write(a)
        // mirror to the legacy SharedPreferences keys
        val prefs = legacyPrefs()
        // Keys are numbered 1 to 4, but padOf takes a 0-based index, so key "players.<id>.1" holds
        // padOf(0).
        for (i in 1..4) {
            prefs.edit().putString("players.${titleId.lowercase()}.${i}", a.padOf(i - 1)).apply()
        }
    }

    private fun legacy(): PadAssignment? {
        val prefs = legacyPrefs()
        val base = "players.${titleId.lowercase()}"
        val raw = (1..4).map { prefs.getString("$base.$it", "") ?: "" }
        val anyPins = raw.any { it.isNotEmpty() }
        // When all four keys are empty or absent this returns null, so load uses the default and
        // writes nothing.
        if (!anyPins) return null
        return PadAssignment(raw[0], raw[1], raw[2], raw[3])
    }

    private fun legacyPrefs(): SharedPreferences = ctx.getSharedPreferences(PrefsStore.NAME, Context.MODE_PRIVATE)

    companion object { const val GLOBAL = "global" }
}
