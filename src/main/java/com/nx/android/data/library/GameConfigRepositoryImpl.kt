package com.nx.android.data.library

import com.nx.android.data.PrefsStore
import com.nx.android.domain.GameConfig
import com.nx.android.domain.GameConfigJson
import com.nx.android.domain.GameConfigMigration
import com.nx.android.domain.GameEntry
import com.nx.android.domain.library.GameConfigRepository

import javax.inject.Inject
import javax.inject.Singleton

import org.json.JSONObject

/** Production [GameConfigRepository]. Wraps PrefsStore with the
 *  `lib.configs` JSON-encode/decode, using the global toggles as the
 *  legacy default config. */
@Singleton
class GameConfigRepositoryImpl @Inject constructor(
    private val prefs: PrefsStore,
) : GameConfigRepository {

  /**
   * Loaded once at construction. An entry that cannot be decoded is skipped and the others are
   * still read; any other failure leaves the map empty or partial.
   */
  private val configs: HashMap<String, GameConfig> = HashMap<String, GameConfig>().also {
    try {
      val o = prefs.json(PrefsStore.LIB_CONFIGS)
      val keys = o.keys()
      while (keys.hasNext()) {
        val k = keys.next()
        runCatching { GameConfigJson.decode(o.getJSONObject(k)) }.onSuccess { cfg -> it[k] = cfg }
      }
    } catch (_: Exception) {}
  }

  @Synchronized override fun migrateLegacyConfigs(games: List<GameEntry>) {
    // Persists only when the migration reports a change.
    if (GameConfigMigration.migrateLegacy(configs, games)) save()
  }

  @Synchronized override fun migrateSourceConfig(sourcePath: String, titleId: String) {
    val legacy = configs[sourcePath] ?: return
    // An existing title config wins over the path one; the path key is dropped either way.
    if (titleId !in configs) configs[titleId] = legacy
    configs -= sourcePath
    save()
  }

  /**
   * Unknown titles get the current global toggles, read fresh on each call and never stored.
   */
  @Synchronized override fun forTitle(titleId: String): GameConfig =
      configs[titleId] ?: legacyConfig()

  @Synchronized override fun forSource(sourcePath: String, titleId: String?): GameConfig {
    // Title ID is the durable config owner. A path lookup is only
    // useful for library rows that do not have a title yet.
    titleId?.let { tid -> return forTitle(tid) }
    return configs[sourcePath] ?: legacyConfig()
  }

  @Synchronized override fun set(titleId: String?, sourcePath: String?, config: GameConfig) {
    // The title ID is preferred as the key; with neither ID nor path, nothing is saved.
    val id = titleId ?: sourcePath ?: return
    configs[id] = config
    save()
  }

  private fun legacyConfig(): GameConfig = GameConfig(
      touch = prefs.bool(PrefsStore.LEGACY_TOUCH, false),
      fps60 = prefs.bool(PrefsStore.LEGACY_FPS60, false),
      experimental = prefs.bool(PrefsStore.LEGACY_EXPERIMENTAL, false),
  )

  private fun save() {
    val o = JSONObject()
    // The whole map is re-encoded on every save.
    configs.forEach { (k, c) -> o.put(k, GameConfigJson.encode(c)) }
    prefs.putJson(PrefsStore.LIB_CONFIGS, o)
  }
}
