package com.nx.android.domain

import java.io.File

/**
 * Migration of the per-game configs from being keyed by the
 * [GameEntry.sourcePath] base name to being keyed by the title-id.
 */
object GameConfigMigration {
    /**
     * Re-key [configs] in place: for every game whose config is still filed
     * under its source file's base name, move it under the title-id. When a
     * title-id entry exists already it is left as is and the old entry is
     * not touched. Returns true when anything moved.
     */
    fun migrateLegacy(configs: MutableMap<String, GameConfig>, games: List<GameEntry>): Boolean {
        var moved = false
        for (g in games) {
            // An existing title-id entry wins, and the old entry stays where it is.
            if (g.titleId in configs) continue
            // The legacy key is the last path element, so "/x/game.nsp" gives "game.nsp". A game
            // without a source path is skipped.
            val legacyKey = g.sourcePath?.let { File(it).name } ?: continue
            // The entry is removed here, so a later game with the same file name finds nothing to
            // move.
            val cfg = configs.remove(legacyKey) ?: continue
            configs[g.titleId] = cfg
            moved = true
        }
        return moved
    }
}
