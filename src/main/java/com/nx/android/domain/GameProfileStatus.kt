package com.nx.android.domain

/**
 * A game's status as the checked-in profile sees it: PLAYABLE and the experimental levels come
 * from the profile's Android status; IOS_ONLY and UNSUPPORTED mark titles without one.
 */
enum class GameProfileStatus {
    PLAYABLE,
    WIP,
    BOOTS,
    EXPERIMENTAL,
    IOS_ONLY,
    UNSUPPORTED,
    ;

    companion object {
        /**
         * Any unrecognised or empty status, not only "playable", maps to PLAYABLE. IOS_ONLY and
         * UNSUPPORTED never come from here.
         */
        fun of(raw: String) =
            when (raw) {
                "experimental" -> EXPERIMENTAL
                "boots" -> BOOTS
                "wip" -> WIP
                else -> PLAYABLE
            }
    }
}
