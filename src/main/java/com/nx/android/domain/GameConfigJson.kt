package com.nx.android.domain

import org.json.JSONException
import org.json.JSONObject

/**
 * Pure JSON codec for [GameConfig].
 * `decode` falls back to the defaults for missing keys, so fewer keys still
 * decode.
 */
object GameConfigJson {
    @Throws(JSONException::class)
    fun encode(c: GameConfig): JSONObject = JSONObject()
        .put("touch", c.touch)
        .put("fps60", c.fps60)
        .put("exp", c.experimental)
        .put("alias", c.aliasHeadroom)
        .put("font", c.sharedFont)
        .put("mt", c.mtReplay)

    /**
     * Missing keys take the GameConfig defaults: false, -1 for alias, "" for font. The short keys
     * are the stored format, so renaming one drops saved values.
     */
    fun decode(o: JSONObject): GameConfig = GameConfig(
        touch = o.optBoolean("touch"),
        fps60 = o.optBoolean("fps60"),
        experimental = o.optBoolean("exp"),
        aliasHeadroom = o.optInt("alias", ALIAS_AUTO),
        sharedFont = o.optString("font", ""),
        mtReplay = o.optBoolean("mt", false),
    )
}
