/*
 * Reads and rewrites a pack directory's text files. languages.txt and drivers.txt are read-only
 * lists that skip '#' lines. env.txt holds KEY=VALUE rows, and only DM_LANG and DM_VK_DRIVER are
 * managed here. set drops those two rows, appends the new values and keeps every other row in
 * order; current reads them back.
 */
package com.nx.android.data.playback

import java.io.File

object PackEnvStore {
    fun languages(pack: File): List<Pair<String, String>> {
        return text(File(pack, "languages.txt")).mapNotNull { line ->
            val parts = line.split(':', ';', limit = 2)
            // A line like "en:English" or "en;English" gives en to English, and a bare "en" gives
            // en to en. Splitting stops at the first separator, so a line starting with ':' has an
            // empty flag and is skipped.
            val flag = parts[0].trim().takeIf(String::isNotEmpty) ?: return@mapNotNull null
            flag to parts.getOrNull(1).orEmpty().trim().ifEmpty { flag }
        }
    }

    /**
     * Keeps only the names listed in drivers.txt that exist as regular files under the pack's
     * drivers subdirectory.
     */
    fun drivers(pack: File): List<String> {
        val directory = File(pack, "drivers")
        return text(File(pack, "drivers.txt"))
            .map { it.trim() }
            .filter { it.isNotEmpty() && File(directory, it).isFile }
    }

    fun driverChoices(
        pack: File,
        installed: List<Pair<String, String>>,
    ): List<Pair<String, String?>> =
        listOf("" to null) +
            installed +
            drivers(pack).map { driver -> driver to driver }

    fun current(pack: File): Pair<String?, String?> {
        var language: String? = null
        var driver: String? = null
        // Rows are scanned in order, so a repeated key ends with its last value; rows without '='
        // give key "" and match neither branch.
        lines(pack).forEach { line ->
            val (key, value) = splitRow(line)
            when (key) {
                "DM_LANG" -> language = value
                "DM_VK_DRIVER" -> driver = value
            }
        }
        return language to driver
    }

    fun ensureDriverDefault(pack: File, driver: String) {
        val (language, currentDriver) = current(pack)
        // The driver default is written only when no driver is set, and set keeps the language
        // that was read.
        if (currentDriver != null) return
        set(pack, language, driver)
    }

    fun set(pack: File, lang: String?, driver: String?) {
        val retained = lines(pack).filterNot { line ->
            val key = splitRow(line).first
            key == "DM_LANG" || key == "DM_VK_DRIVER"
        }.toMutableList()
        lang?.let { retained += "DM_LANG=$it" }
        driver?.let { retained += "DM_VK_DRIVER=$it" }
        val target = File(pack, "env.txt")
        val staging = File(pack, "env.txt.new")
        // Appending "" makes the joined text end with a newline.
        val contents = (retained + "").joinToString("\n")
        staging.writeText(contents)
        // The text goes to a staging file that is renamed over env.txt; if the rename fails,
        // env.txt is written directly and the staging file removed.
        if (!staging.renameTo(target)) {
            target.writeText(contents)
            staging.delete()
        }
    }

    private fun lines(pack: File): List<String> =
        try {
            // A missing or unreadable env.txt reads as no rows, so current returns two nulls and
            // set starts a fresh file.
            File(pack, "env.txt").readText().split('\n').map { it.trimEnd('\r') }
                .filter(String::isNotEmpty)
        } catch (e: Exception) {
            emptyList()
        }

    private fun text(f: File): List<String> =
        try {
            f.readText().split('\n').map { it.trimEnd('\r') }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
        } catch (e: Exception) {
            emptyList()
        }

    // Rows without a key before '=' yield an empty key and value.
    private fun splitRow(l: String): Pair<String, String> {
        val i = l.indexOf('=')
        if (i <= 0) return "" to ""
        // The value keeps everything after the first '=', so "A=b=c" yields A to "b=c".
        return l.substring(0, i) to l.substring(i + 1)
    }
}
