/*
 * Implements IdentityStore on top of PrefsStore, keeping the player's title id and name under the
 * keys player.titleId and player.name.
 */
package com.nx.android.appstate

import com.nx.android.data.PrefsStore

class PrefsIdentityStore(private val prefs: PrefsStore) : IdentityStore {
    override fun save(titleId: String, name: String) {
        prefs.put("player.titleId", titleId)
        prefs.put("player.name", name)
    }
    override fun loadTitleId(): String = prefs.str("player.titleId")
    override fun loadName(): String = prefs.str("player.name")
    /**
     * Writes null to both keys that save fills.
     */
    override fun clear() {
        prefs.put("player.titleId", null)
        prefs.put("player.name", null)
    }
}
