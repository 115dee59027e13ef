package com.nx.android.domain

import java.util.Locale

/**
 * Pulls the GitHub releases Atom feed apart to recover each published release's tag and
 * body without any library or network call.
 *
 * Each `<entry>` carries the release body in its `<content>` element, either CDATA-wrapped or
 * entity-encoded. Entity-encoded bodies are decoded here, once, so the notes show plain text.
 */
object UpdateFeed {

    /** One release on the feed. [tag] is the version segment of its URL; [notes] is the decoded body. */
    data class Entry(val tag: String, val notes: String)

    /**
     * Lazy match, so each entry ends at its own closing tag instead of swallowing everything up to
     * the last one.
     */
    private val ENTRY = Regex("<entry>(.*?)</entry>", RegexOption.DOT_MATCHES_ALL)

    // The tag segment of the entry's `<link href=.../releases/tag/<tag>>`.
    private val TAG = Regex("""/releases/tag/([^"<>/]+)""")

    // The release body, which may be CDATA-wrapped or plainly entity-encoded.
    private val CONTENT = Regex("<content[^>]*>(.*?)</content>", RegexOption.DOT_MATCHES_ALL)
    private val CDATA = Regex("<!\\[CDATA\\[(.*?)]]>", RegexOption.DOT_MATCHES_ALL)

    // Every entity is recognised up front so decoding is a single pass and never re-touches its
    // own output. A two-pass `&amp;`-then-`&lt;` replacement is wrong: decoding `&amp;` first
    // turns `&amp;lt;` (a literal `&lt;`) into `&lt;`, then the second pass collapses it into
    // `<`, corrupting real content. One scan with a lookup avoids double-decoding. Unknown
    // named entities are left as they are.
    private val ENTITY = Regex("&(#x?[0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);")
    private val NAMED = mapOf(
        "lt" to "<", "gt" to ">", "amp" to "&", "quot" to "\"", "apos" to "'",
        "nbsp" to " ", "hellip" to "…", "mdash" to "—", "ndash" to "–",
    )

    fun parse(feed: String): List<Entry> {
        /**
         * An empty feed gives an empty list without running the regexes.
         */
        if (feed.isEmpty()) return emptyList()
        return ENTRY.findAll(feed).mapNotNull { e ->
            val entry = e.groupValues[1]
            // Entries without a release tag link are skipped rather than failing the parse.
            val tag = TAG.find(entry)?.groupValues?.get(1) ?: return@mapNotNull null
            // A missing content element gives empty notes, not a skipped entry.
            val body = CONTENT.find(entry)?.groupValues?.get(1) ?: ""
            // CDATA body is already literal text; a plain body is one escape level deep, so
            // resolving its entities here yields the readable notes.
            val notes = CDATA.find(body)?.groupValues?.get(1)?.trim()
                ?: unescape(body.trim())
            Entry(tag, notes)
        }.toList()
    }

    /** The decoded notes for [tag] (leading `v` ignored), or null if the feed has no such entry. */
    fun notes(feed: String, tag: String): String? {
        val want = bare(tag)
        return parse(feed).firstOrNull { bare(it.tag) == want }?.notes
    }

    /**
     * Only a lowercase `v` is stripped, so `v1.0.3` and `1.0.3` match each other.
     */
    private fun bare(tag: String) = tag.removePrefix("v")

    /** Resolve the handful of XML entities a feed body uses into plain characters. */
    fun unescape(text: String): String {
        // No ampersand means there are no entities, so the text comes back unchanged.
        if ('&' !in text) return text
        return ENTITY.replace(text) { m ->
            val body = m.groupValues[1]
            val code = when {
                // The regex admits hex letters after a bare `#`, so `&#1a;` fails `toIntOrNull()`
                // and is kept verbatim.
                body.startsWith("#x") || body.startsWith("#X") -> body.drop(2).toIntOrNull(16)
                body.startsWith("#") -> body.drop(1).toIntOrNull()
                else -> return@replace NAMED[body.lowercase(Locale.ROOT)] ?: m.value
            }
            code?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) } ?: m.value
        }
    }
}
