/*
 * Immutable view of a pack's available and chosen run options.
 */
package com.nx.android.domain.playback

data class RunOptionsSnapshot(
    val languages: List<Pair<String, String>> = emptyList(),
    val packDrivers: List<String> = emptyList(),
    val language: String? = null,
    val driver: String? = null,
) {
    /**
     * Blank maps to null first, then installed pairs, then each pack driver paired with itself,
     * e.g. [("",null), installed…, ("x","x")].
     */
    fun driverChoices(installed: List<Pair<String, String>>): List<Pair<String, String?>> = buildList {
        add("" to null)
        addAll(installed)
        addAll(packDrivers.map { it to it })
    }
}
