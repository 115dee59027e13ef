/*
 * Loads and saves whole port history lists; save may throw JSONException.
 */
package com.nx.android.domain.porting

import org.json.JSONException

interface PortHistoryRepository {
    fun load(): List<PortHistoryEntry>

    @Throws(JSONException::class)
    fun save(entries: List<PortHistoryEntry>)
}
