package com.nx.android.game

import org.json.JSONArray

/**
 * One cheat as the host describes it. A non-empty [why] marks the cheat as
 * [broken]; an empty one means it can be toggled.
 */
data class Cheat(
    val name: String,     // display title
    val on: Boolean,
    val why: String,      // empty = usable; non-empty = reason it can't be used
) {
    val broken get() = why.isNotEmpty()
}

/**
 * Parse the host's cheats JSON. Blank input, malformed JSON or any malformed
 * entry yields an empty list instead of throwing.
 */
fun parseCheats(json: String): List<Cheat> {
    if (json.isBlank()) return emptyList()
    // A non-object entry makes getJSONObject throw, and then the whole list is dropped, not just
    // that entry.
    return runCatching {
        val arr = JSONArray(json)
        buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Missing keys default to "" and false, so an entry without "why" counts as
                // usable.
                add(
                    Cheat(
                        name = o.optString("name"),
                        on = o.optBoolean("on"),
                        why = o.optString("why"),
                    )
                )
            }
        }
    }.getOrElse { emptyList() }
}
