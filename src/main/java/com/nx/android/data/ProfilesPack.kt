package com.nx.android.data

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * The title ids listed in the bundled profiles.json, and which of them have a folder in the
 * layer directory.
 */
class ProfilesPack(
    private val ids: Set<String>,
    private val layer: File,
) {
    /** Whether the bundled profiles list the title. */
    fun has(titleId: String): Boolean = titleId in ids

    /** Whether the layer directory holds a folder for the title. */
    fun imported(titleId: String): Boolean = File(layer, titleId).isDirectory

    /** A title the bundled profiles list but whose folder is missing from the layer directory. */
    fun stale(titleId: String): Boolean =
        titleId.isNotEmpty() && has(titleId) && !imported(titleId)

    companion object {
        /** Builds a pack from the ids in the bundled profiles.json and the given layer directory. */
        fun of(app: Context, layer: File): ProfilesPack = ProfilesPack(readIds(app), layer)

        /** A missing or malformed asset gives an empty set. */
        private fun readIds(app: Context): Set<String> = runCatching {
            // The whole asset is read into memory as UTF-8. A missing file or malformed JSON
            // throws here, and runCatching turns that into an empty set.
            val text = app.assets.open("profiles.json").use { it.readBytes().toString(Charsets.UTF_8) }
            // A missing "ids" array gives an empty set. Entries that optString turns into empty
            // strings are dropped, and duplicates collapse.
            JSONObject(text).optJSONArray("ids")?.let { array ->
                (0 until array.length()).map(array::optString).filter(String::isNotEmpty).toSet()
            }.orEmpty()
        }.getOrDefault(emptySet())
    }
}
