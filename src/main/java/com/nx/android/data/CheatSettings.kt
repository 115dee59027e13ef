/*
 * Reads and writes one title's cheat switch in PrefsStore, and passes it to CheatKnobs to build
 * the env line.
 */
package com.nx.android.data

/** Persists the cheat master switch per title. */
class CheatSettings(private val prefs: PrefsStore, private val titleId: String) {

    /**
     * Lowercasing the title id means ids that differ only in case share one stored key.
     */
    private val base = "cheats.${titleId.lowercase()}"

    fun master(): Boolean = prefs.bool("$base.on")

    fun setMaster(on: Boolean) = prefs.put("$base.on", on)

    fun envLine(cheatsDir: String?): Array<String> = CheatKnobs.envLine(master(), cheatsDir)
}
