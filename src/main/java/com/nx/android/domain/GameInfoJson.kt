package com.nx.android.domain

import org.json.JSONObject

object GameInfoJson {
    /**
     * Parses the last JSON object in the tool output. Output without a parsable object, or one
     * carrying an "error" field, is null.
     */
    fun decode(output: String): GameInfo? {
        val text = output.trim()
        // Takes the last line that opens with '{', so earlier log lines holding braces are
        // skipped; plus(1) steps past the newline. Without such a line, the first '{' is used.
        val start = text.lastIndexOf("\n{").takeIf { it >= 0 }?.plus(1) ?: text.indexOf('{')
        val end = text.lastIndexOf('}')
        // No braces, or a '}' only before the start, means no object.
        if (start < 0 || end <= start) return null
        val o =
            try {
                JSONObject(text.substring(start, end + 1))
            } catch (e: Exception) {
                return null
            }
        if (o.has("error")) return null
        // Android-specific knowledge lives in the android object's status; without that object,
        // a profile alone means iOS-only knowledge, and no profile means unsupported.
        val status =
            o.optJSONObject("android")
                ?.let { GameProfileStatus.of(it.text("status")) }
                ?: if (o.text("profile").isNotEmpty()) GameProfileStatus.IOS_ONLY else GameProfileStatus.UNSUPPORTED
        return GameInfo(
            titleId = o.text("title_id"),
            name = o.text("name"),
            status = status,
            supported = o.optBoolean("supported"),
            experimental = o.optBoolean("experimental"),
            reason = o.text("reason"),
            base = o.text("base"),
            updates = o.files("updates"),
            dlc = o.files("dlc"),
            packVersion = o.text("pack"),
        )
    }

    /**
     * Entries that aren't objects are skipped, and a missing array gives an empty list. The "file"
     * key fills name.
     */
    private fun JSONObject.files(name: String): List<GameFile> =
        optJSONArray(name)?.let { array ->
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { f ->
                GameFile(
                    version = f.text("version"),
                    name = f.text("file"),
                    folder = f.text("folder"),
                )
            }
        } ?: emptyList()

    /** `optString` renders a JSON null as the literal "null" — a field that isn't there isn't "null". */
    private fun JSONObject.text(name: String) = if (isNull(name)) "" else optString(name)
}
