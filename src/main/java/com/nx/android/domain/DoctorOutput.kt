package com.nx.android.domain

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Pure parsing of doctor output: extracts the JSON array of check rows
 * from possibly mixed output and looks up a single row by name.
 * Kept JVM-testable.
 */
internal object DoctorOutput {
    /**
     * First non-empty JSON array in [stream] whose elements are ALL
     * objects, or null. `JSONTokener` is tried from each `[` in turn, so
     * surrounding noise and arrays holding non-object elements are
     * skipped.
     */
    fun rows(stream: String): JSONArray? {
        var start = stream.indexOf('[')
        while (start >= 0) {
            val arr = runCatching { JSONTokener(stream.substring(start)).nextValue() as? JSONArray }.getOrNull()
            // Empty arrays are skipped too, so `[] [{"name":"a"}]` yields the second array.
            if (arr != null && arr.length() > 0 && allObjects(arr)) return arr
            // Searching from start + 1 retries inside rejected text. For example, `[1,
            // [{"name":"a"}]]` fails as a whole, then its inner array is accepted.
            start = stream.indexOf('[', start + 1)
        }
        return null
    }

    private fun allObjects(arr: JSONArray): Boolean {
        for (i in 0 until arr.length()) {
            // optJSONObject is null for any non-object, including numbers, strings and nested
            // arrays.
            if (arr.optJSONObject(i) == null) return false
        }
        return true
    }

    /** The first object row whose `name` matches, or null. */
    fun row(arr: JSONArray, name: String): JSONObject? {
        for (i in 0 until arr.length()) {
            val r = arr.optJSONObject(i) ?: continue
            if (r.optString("name") == name) return r
        }
        return null
    }
}
