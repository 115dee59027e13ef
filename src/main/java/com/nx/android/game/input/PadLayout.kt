/*
 * Parses a JSON pad layout into an immutable layout value. Top-level fields come from keys such as
 * "layout", "ver", "opacity" and "scale", and each object in "controls" becomes one control read
 * from short keys like "n", "k" and "b". Absent keys take the same defaults as the constructor, so
 * kind falls back to "button" and size to 1.
 */
package com.nx.android.game.input

import org.json.JSONObject

/**
 * Parsed layout. `scale` is the global multiplier; each control carries its
 * own size multiplier [PadControl.s].
 */
data class PadLayout(
    val name: String = "tablet",
    val ver: Int = -1,
    val opacity: Int = 60,
    val w: Float = 0f,
    val h: Float = 0f,
    val scale: Float = 1f,
    val controls: List<PadControl> = emptyList(),
) {
    companion object {
        fun parse(json: String): PadLayout {
            val o = JSONObject(json)
            // Without a controls array every other top-level key is ignored and a default layout
            // is returned.
            val arr = o.optJSONArray("controls") ?: return PadLayout()
            val list = ArrayList<PadControl>(arr.length())
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped, so the list can be shorter than the
                // array.
                val c = arr.optJSONObject(i) ?: continue
                list.add(
                    PadControl(
                        name = c.optString("n"),
                        kind = c.optString("k", "button"),
                        btn = c.optLong("b"),
                        cx = c.optDouble("cx", 0.0).toFloat(),
                        cy = c.optDouble("cy", 0.0).toFloat(),
                        hw = c.optDouble("hw", 0.0).toFloat(),
                        hh = c.optDouble("hh", 0.0).toFloat(),
                        r = c.optDouble("r", 0.0).toFloat(),
                        reach = c.optDouble("reach", 0.0).toFloat(),
                        s = c.optDouble("s", 1.0).toFloat(),
                    ),
                )
            }
            return PadLayout(
                name = o.optString("layout", "tablet"),
                ver = o.optInt("ver", -1),
                opacity = o.optInt("opacity", 60),
                w = o.optDouble("w", 0.0).toFloat(),
                h = o.optDouble("h", 0.0).toFloat(),
                scale = o.optDouble("scale", 1.0).toFloat(),
                controls = list,
            )
        }
    }
}
