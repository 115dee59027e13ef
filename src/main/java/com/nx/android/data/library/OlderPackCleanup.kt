/*
 * Settles the older packs of a game once a new pack is installed. Every folder in the given ports
 * directories whose manifest title id matches the new pack's, ignoring case, is handed to
 * LibraryLogic.olderPackAction, which uses the saves held on each side to choose one of three
 * outcomes: move the saves and delete the folder, delete it, or keep it. Each outcome adds a
 * user-facing message to the returned list.
 */
package com.nx.android.data.library

import com.nx.android.domain.LibraryLogic
import com.nx.android.domain.OlderPackAction
import java.io.File

object OlderPackCleanup {
    fun removeOlderPacks(newPack: File, portsDirs: List<File>): List<String> {
        val messages = mutableListOf<String>()
        // If the new pack has no readable title id, nothing is touched and the list stays empty.
        val id = LibraryFileScanner.manifestTitleId(newPack) ?: return messages
        val newHasSaves = savesIn(newPack)
        val seen = HashSet<String>()
        for (dir in portsDirs) {
            for (f in dir.listFiles().orEmpty()) {
                // Folders are skipped by name, so a same-named folder in any other ports directory
                // is left alone too.
                if (!f.isDirectory || f.name == newPack.name) continue
                if (!seen.add(f.absolutePath)) continue
                val otherId = LibraryFileScanner.manifestTitleId(f) ?: continue
                if (!otherId.equals(id, ignoreCase = true)) continue
                when (LibraryLogic.olderPackAction(savesIn(f), newHasSaves)) {
                    OlderPackAction.MOVE_SAVES_AND_REMOVE ->
                        if (moveSaves(f, newPack)) {
                            messages.add("the saves of the older pack of this game (${f.name}) moved to the new pack")
                            // Deletion only follows a successful move, so the saves are not
                            // removed together with the old pack.
                            if (delete(f)) {
                                messages.add("removed the older pack of this game: ${f.name}")
                            }
                        } else {
                            messages.add("the saves of the older pack of this game (${f.name}) could not be moved: it stays")
                        }
                    OlderPackAction.REMOVE ->
                        if (delete(f)) {
                            messages.add("removed the older pack of this game: ${f.name}")
                        }
                    OlderPackAction.KEEP ->
                        messages.add("the older pack of this game (${f.name}) holds saves as well: delete it by hand if you do not want it")
                }
            }
        }
        return messages
    }

    /**
     * An empty saves folder counts as no saves.
     */
    private fun savesIn(pack: File): Boolean =
        File(pack, "saves").let { it.isDirectory && it.listFiles().orEmpty().isNotEmpty() }

    /** Moves the older pack's saves folder into the new pack, replacing its saves folder. */
    private fun moveSaves(old: File, newPack: File): Boolean = try {
        val from = File(old, "saves")
        val to = File(newPack, "saves")
        to.takeIf { it.isDirectory }?.deleteRecursively()
        // When the rename fails, as it can across file systems, the saves are copied instead, and
        // the original copy is removed along with the old pack.
        if (!from.renameTo(to)) {
            to.mkdirs()
            from.copyRecursively(to, overwrite = true)
        }
        true
    } catch (e: Exception) {
        false
    }

    private fun delete(pack: File): Boolean = try {
        // A pack that is already gone counts as removed.
        !pack.exists() || pack.deleteRecursively()
    } catch (e: Exception) {
        false
    }
}
