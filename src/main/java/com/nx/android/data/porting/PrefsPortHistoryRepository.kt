/*
 * Keeps port history as a JSON array of objects under the PORT_HISTORY key of PrefsStore: save
 * writes each entry's five fields as an object, and load reads them back in the same order under
 * the same key names.
 */
package com.nx.android.data.porting

import com.nx.android.data.PrefsStore
import com.nx.android.domain.porting.PortHistoryEntry
import com.nx.android.domain.porting.PortHistoryRepository
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** [PortHistoryRepository] over [PrefsStore]'s array API, capped at 20 entries. */
@Singleton
internal class PrefsPortHistoryRepository @Inject constructor(
    private val prefs: PrefsStore,
) : PortHistoryRepository {

    /**
     * Any exception while reading, such as a missing game or phase key or a non-object element,
     * yields an empty list for the whole history instead of skipping the bad entry.
     */
    override fun load(): List<PortHistoryEntry> = try {
        val arr = prefs.array(PrefsStore.PORT_HISTORY)
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // Only game and phase are required; a missing out becomes an empty string and a
            // missing startedAt or seconds becomes 0.
            PortHistoryEntry(
                game = o.getString("game"),
                phase = o.getString("phase"),
                out = o.optString("out"),
                startedAt = o.optLong("startedAt"),
                seconds = o.optLong("seconds"),
            )
        }
    } catch (e: Exception) {
        emptyList()
    }

    @Throws(JSONException::class)
    override fun save(entries: List<PortHistoryEntry>) {
        val arr = JSONArray()
        // Entries past the twentieth are dropped, e.g. a 25-entry list stores indices 0 to 19, so
        // callers wanting the newest kept must put them first.
        entries.take(20).forEach {
            arr.put(
                JSONObject()
                    .put("game", it.game)
                    .put("phase", it.phase)
                    .put("out", it.out)
                    .put("startedAt", it.startedAt)
                    .put("seconds", it.seconds),
            )
        }
        prefs.putArray(PrefsStore.PORT_HISTORY, arr)
    }
}
