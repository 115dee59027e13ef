package com.nx.android.game.input

/**
 * Stored sets round-trip through parse: format({"b","a"}) gives "a,b". Blank names are dropped on
 * both sides.
 */
object PadHidden {
    /** Base prefs key for the hidden set (comma-joined names). */
    const val KEY_PREFIX = "pad.hidden"

    /**
     * Prefs key for a title's hidden set; the base key when no title id
     * is given.
     */
    fun key(titleId: String?): String =
        if (!titleId.isNullOrEmpty()) "$KEY_PREFIX.$titleId" else KEY_PREFIX

    /** Parse the comma-joined stored set ("" / null -> empty). */
    fun parse(value: String?): Set<String> =
        if (value.isNullOrEmpty()) emptySet()
        else value.split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()

    /** Inverse of [parse]; sorted for a stable stored form. */
    fun format(names: Set<String>): String =
        names.filter { it.isNotEmpty() }.sorted().joinToString(",")
}
