package com.nx.android.data

import android.content.Context
import android.content.SharedPreferences

/**
 * The one server setting. When the "nx2a" preference [PrefsStore.SERVER_BASE] holds a base URL
 * (such as `http://127.0.0.1:8080`), each fixed https address of the data clients (updates,
 * drivers, profiles, cheats) is sent there instead, keeping its path and query. Unset or empty,
 * the given addresses are used as they are. Read on every request, so a change applies at once.
 */
object ServerBase {
    @Volatile private var prefs: SharedPreferences? = null

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences(PrefsStore.NAME, Context.MODE_PRIVATE)
    }

    /** [address] with its scheme and host replaced by the base, or [address] when no base is set. */
    fun url(address: String): String {
        val base = prefs?.getString(PrefsStore.SERVER_BASE, null)?.trim()?.trimEnd('/')
        if (base.isNullOrEmpty()) return address
        return base + address.substringAfter("://").dropWhile { it != '/' }
    }
}
