/*
 * Contract for reading and storing per-game configuration, looked up by title ID or by source
 * path, plus migration of previously stored configs onto a title ID.
 */
package com.nx.android.domain.library

import com.nx.android.domain.GameConfig
import com.nx.android.domain.GameEntry

interface GameConfigRepository {
    fun forTitle(titleId: String): GameConfig
    fun forSource(sourcePath: String, titleId: String?): GameConfig
    fun set(titleId: String?, sourcePath: String?, config: GameConfig)
    fun migrateLegacyConfigs(games: List<GameEntry>)
    fun migrateSourceConfig(sourcePath: String, titleId: String)
}
