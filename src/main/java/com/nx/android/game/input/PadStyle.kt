package com.nx.android.game.input

/**
 * Which visual style the touch-pad overlay draws: a custom [PACK] or the
 * built-in [DEFAULT] pad. Chosen per title, keyed by title id.
 */
enum class PadStyle(val key: String) {
    PACK("pack"), DEFAULT("default");

    companion object {
        /** prefs key for this title; a null or empty id falls back to the bare global. */
        fun key(titleId: String?): String = if (!titleId.isNullOrEmpty()) "$KEY_PREFIX.$titleId" else KEY_PREFIX

        /**
         * A null or unknown stored value falls back to PACK.
         */
        fun of(value: String?): PadStyle = entries.firstOrNull { it.key == value } ?: PACK
        const val KEY_PREFIX = "pad.style"
    }
}
