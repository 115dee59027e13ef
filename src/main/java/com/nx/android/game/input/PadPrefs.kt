/*
 * Wraps one private SharedPreferences file to read and write string and boolean values; each put
 * commits with apply, so the disk write happens asynchronously after put returns.
 */
package com.nx.android.game.input

import android.content.Context
import android.content.SharedPreferences

/** Tiny string/bool store. */
class PadPrefs(ctx: Context) {
    private val prefs: SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * A null from getString also falls back to def.
     */
    fun str(key: String, def: String = ""): String = prefs.getString(key, def) ?: def

    fun bool(key: String, def: Boolean = false): Boolean = prefs.getBoolean(key, def)

    fun contains(key: String): Boolean = prefs.contains(key)

    fun put(key: String, value: String): Unit = prefs.edit().putString(key, value).apply()

    fun put(key: String, value: Boolean): Unit = prefs.edit().putBoolean(key, value).apply()

    companion object {
        const val FILE = "nx2a.pad"
    }
}
