package com.nx.android.game.hud

/** The overlay readouts; declaration order is the overlay row order. */
enum class HudField(val key: String) {
    /**
     * Keys are the stored form read back by of(). Changing one drops it from saved selections.
     */
    FPS("FPS"),
    FRAME_TIME("FT"),
    CPU("CPU"),
    GPU("GPU"),
    APP_RAM("RAM"),
    SYS_RAM("MEM"),
    TEMP("TEMP"),
    // Power (W) + battery %.
    POWER("POWER");

    companion object {
        /** Default selection: fps + temp. */
        val DEFAULT = setOf(FPS, TEMP)

        /**
         * Unknown keys are skipped silently, matching is exact and case-sensitive, and duplicates
         * collapse.
         */
        fun of(keys: Collection<String>): Set<HudField> =
            keys.mapNotNull { k -> entries.firstOrNull { it.key == k } }.toSet()

        /** Stored shape: the fields' keys in the given order, joined by ",". */
        fun keys(fields: Collection<HudField>): String = fields.joinToString(",") { it.key }
    }
}
