package com.nx.android.domain

import java.io.File

/**
 * Naming and title-ID rules shared across the game model: display names are the
 * filename minus extension, bracket routing tags, and parenthesised groups; title IDs come from
 * brackets or from a work dir's name.
 */
object GameIdentity {
    /**
     * Work dirs are named as a 16-hex-digit title ID followed by this suffix.
     */
    const val WORK_SUFFIX = "_build"

    /** Title ID for a `game.nca` name, from "… [0100000000010000] [v0] (…)". */
    fun titleIdIn(name: String): String? =
        Regex("""\[(0[0-9a-fA-F]{15})]""")
            .find(name)
            ?.groupValues
            ?.get(1)
            ?.uppercase()

    /** Title ID for a work dir, from `<titleid><_build>`. */
    fun titleIdInWork(name: String): String? {
        if (!name.endsWith(WORK_SUFFIX)) return null
        val hex = name.removeSuffix(WORK_SUFFIX)
        // Exactly 16 hex digits must precede the suffix, e.g. "0100000000010000_build" gives
        // "0100000000010000" and "abc_build" gives null. The result is uppercased like titleIdIn.
        return hex.takeIf { it.length == 16 && it.all { c -> c in "0123456789ABCDEFabcdef" } }?.uppercase()
    }

    /** The name a library row shows: the pack's own name, else [displayName]. */
    fun labelFor(
        file: File,
        pack: Ported?,
    ) = pack?.name?.trim()?.takeIf { it.isNotEmpty() } ?: displayName(file)

    /** Filename minus extension and routing brackets, e.g. "Title (US) (Digital)" -> "Title". */
    fun displayName(file: File): String =
        file.name
            .substringBeforeLast('.')
            .replace(Regex("\\[[^]]*]"), "")
            .replace(Regex("\\([^)]*\\)"), "")
            .trim(' ', '-', '.', '_')
            .ifEmpty { file.name }
}
