package com.nx.android.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

/**
 * Plain-value settings store backed by SharedPreferences, exposing [keys] — the
 * keys file path — as observable state the UI recomposes on.
 */
@Singleton
class PrefsStore @Inject constructor(
    @ApplicationContext ctx: Context,
) {
    /**
     * A private file named by NAME. Changing NAME makes every setting read as fresh.
     */
    val prefs: SharedPreferences =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    // Observable: Compose recomposes when this changes, so key edits refresh the UI.
    var keys: String by mutableStateOf(prefs.getString(KEYS, "") ?: "")
        /**
         * Read once at construction. Only writeKeys keeps this state and the stored value in sync,
         * and a put(KEYS, …) would leave the state stale.
         */
        private set

    /** Persist the trimmed keys path in the preferences and update state. */
    fun writeKeys(path: String) {
        keys = path.trim()
        // apply() writes asynchronously, while the state above already holds the new value.
        prefs.edit().putString(KEYS, keys).apply()
    }

    // ── typed key/value ──────────────
    fun str(key: String, def: String = ""): String = prefs.getString(key, def) ?: def
    /**
     * getBoolean throws ClassCastException when the key holds a non-boolean value.
     */
    fun bool(key: String, def: Boolean = false): Boolean = prefs.getBoolean(key, def)
    /**
     * A null value removes the key.
     */
    fun put(key: String, value: String?) = prefs.edit().putString(key, value).apply()
    fun put(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    // JSON blob accessors for the library index (sources/imported, packs,
    // ports, configs). A corrupt/missing blob yields an empty container, so a
    // bad write can never wedge the library — it just reads as fresh.
    fun json(key: String): JSONObject =
        try { JSONObject(prefs.getString(key, "{}") ?: "{}") } catch (_: Exception) { JSONObject() }
    fun putJson(key: String, o: JSONObject) = prefs.edit().putString(key, o.toString()).apply()
    /**
     * Text of the wrong JSON type, such as an object where an array is expected, also yields an
     * empty array.
     */
    fun array(key: String): JSONArray =
        try { JSONArray(prefs.getString(key, "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
    fun putArray(key: String, a: JSONArray) = prefs.edit().putString(key, a.toString()).apply()

    /**
     * These strings are the stored key names. Changing one orphans the values already saved under
     * it.
     */
    companion object {
        const val EXTERNAL_DISPLAY = "display.external"
        const val FILE_PROVIDER = "file.provider"
        const val HUD_DEVICE = "hud.device"
        const val HUD_TEMP_F = "hud.temp.f"
        const val HUD_STATS = "hud.stats"
        const val HUD_FIELDS = "hud.fields"
        const val OSS_NOTICE_SHOWN = "oss.notice.shown"
        const val LANG = "lang"
        const val FIRMWARE = "firmware"
        const val PORT_COMPLETED = "port.completed"
        const val PORT_RUNNING = "port.running"
        const val PORT_STARTED_AT = "port.startedAt"
        const val PORT_HISTORY = "port.history"
        const val LIB_SOURCES = "lib.sources"
        const val LIB_IMPORTED = "lib.imported"
        const val LIB_PACKS = "lib.packs"
        const val LIB_PORTS = "lib.ports"
        const val LIB_CONFIGS = "lib.configs"
        const val LIB_MEMORIES_MIGRATED = "lib.memories.migrated"
        const val PLAYER_NAME = "player.name"
        const val PLAYER_TITLE_ID = "player.titleId"
        const val PLAYER_LAST_START = "player.lastStart"
        const val OB_STEP = "ob.step"
        const val OB_COMPLETED = "ob.completed"
        const val OB_LATER = "ob.later"
        /** Base URL that replaces the fixed server addresses; see [ServerBase]. */
        const val SERVER_BASE = "server.base"

        const val NAME = "nx2a"
        const val KEYS = "keys"

        // Legacy flag keys.
        const val LEGACY_TOUCH = "touch"
        const val LEGACY_FPS60 = "fps60"
        const val LEGACY_EXPERIMENTAL = "experimental"
    }
}
