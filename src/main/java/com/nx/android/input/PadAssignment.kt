/*
 * Holds the pad key bound to each of four player slots; assign returns a new copy, and playerOf
 * maps a key back to its slot index.
 */
package com.nx.android.input

/** Immutable P1..P4 pad map. "" = slot unbound. */
data class PadAssignment(
    val p1: String = "",
    val p2: String = "",
    val p3: String = "",
    val p4: String = "",
) {
    fun padOf(player: Int): String =
        when (player) {
            0 -> p1
            1 -> p2
            2 -> p3
            3 -> p4
            else -> ""
        }

    /**
     * Slots 2 to 4 are checked first; an unmatched key gets index 0 when p1 equals it or is
     * unbound, so with p1 "" and p2 "a", "b" gives 0.
     */
    fun playerOf(key: String): Int {
        if (key.isEmpty()) return -1
        for (player in 1..3) {
            if (padOf(player) == key) return player
        }
        return when (p1) {
            "" -> 0
            key -> 0
            else -> -1
        }
    }

    /** True when any of [keys] resolves to player 1 (index 0). */
    fun player1Taken(keys: Collection<String>): Boolean {
        if (keys.isEmpty()) return false
        return keys.any { playerOf(it) == 0 }
    }

    fun assign(
        player: Int,
        key: String,
    ): PadAssignment {
        if (player !in 0..3) return this
        val arr = arrayOf(p1, p2, p3, p4)
        // The key is cleared from every other slot, so afterwards it sits only in the chosen one.
        for (i in 0..3) {
            if (i != player && arr[i] == key) arr[i] = ""
        }
        arr[player] = key
        return PadAssignment(arr[0], arr[1], arr[2], arr[3])
    }
}
