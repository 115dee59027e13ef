/*
 * Turns one NDJSON line into a PortEvent; absent keys read as empty strings, zero stage counts, or
 * -1 for frac, and any line not starting with "{" gives null.
 */
package com.nx.android.domain

import org.json.JSONObject

object PortEvents {

    /** Parsea una línea NDJSON; null para no-JSON / crudo, para que el llamador retenga la línea como output crudo. */
    fun parse(line: String): PortEvent? {
        val l = line.trim()
        if (!l.startsWith("{")) return null
        return try {
            val o = JSONObject(l)
            // frac is -1 both without the key and with a non-numeric value, e.g. {"frac":"x"}.
            PortEvent(
                kind = o.optString("ev"),
                message = o.optString("msg"),
                stage = o.optInt("k", 0),
                stages = o.optInt("n", 0),
                name = o.optString("name"),
                step = o.optString("step"),
                note = o.optString("note"),
                frac = if (o.has("frac")) o.optDouble("frac", -1.0).toFloat() else -1.0f,
                apk = o.optString("apk"),
                data = o.optString("data"),
                pkg = o.optString("package"),
            )
        } catch (e: Exception) {
            // A malformed object such as "{oops" also ends up as null.
            null
        }
    }
}
