package com.nx.android.data

import java.io.File

/**
 * Locates a game's logs in that game's pack dir for export. Bundling is done
 * by [LogBundle]; caller resolves the pack dir from the row.
 * Pure JVM.
 */
object GameLog {
    /** Current-session gameplay log. */
    const val FILE = "log.txt"
    /** The previous session's log. */
    const val PREV_FILE = "log.prev.txt"
    /** The file-system rebuild log. */
    const val REBUILD_FILE = "rebuild.log"

    /** The current game's log if present, else null. */
    fun inPack(pack: File): File? {
        // isFile skips a directory with this name as well as an absent file. A null result lets
        // logs() drop the entry.
        val f = File(pack, FILE); return if (f.isFile) f else null
    }

    /** The previous session's log if present, else null. */
    fun previousInPack(pack: File): File? {
        val f = File(pack, PREV_FILE); return if (f.isFile) f else null
    }

    /** The rebuild log if present, else null. */
    fun rebuildInPack(pack: File): File? {
        val f = File(pack, REBUILD_FILE); return if (f.isFile) f else null
    }

    /** Share-zip filename for a game (sanitised), falling back to "game". */
    fun shareName(game: String): String =
        "${SaveBackup.sanitize(game).ifEmpty { "game" }}-log.zip"

    /** Readable identity facts bundled with the log. The profile status wording is
     * user-facing; callers pass localized text. */
    fun facts(
        game: String,
        titleId: String,
        version: String,
        status: String,
        playerApiRevision: Int,
    ): String = "game: $game\ntitle id: $titleId\nversion: $version\n" +
        "profile status: $status\nplayer api revision: $playerApiRevision\n"

    /** Present game logs in attachment order. */
    fun logs(pack: File): List<Pair<String, File>> = listOfNotNull(
        inPack(pack)?.let { FILE to it },
        previousInPack(pack)?.let { PREV_FILE to it },
        rebuildInPack(pack)?.let { REBUILD_FILE to it },
    )

    /** Build the per-game share zip (identity facts + device info + logs). */
    fun bundle(device: String, game: String, facts: String, pack: File, dest: File): File? =
        LogBundle.gameBundle(device, facts, logs(pack), dest, shareName(game))
}
