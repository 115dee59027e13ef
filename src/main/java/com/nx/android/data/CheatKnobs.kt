package com.nx.android.data

/**
 * Cheat master switch → env. When ON and a cheats dir is known, exposes it via
 * DM_CHEATS=<dir>. Pure; empty when off.
 */
object CheatKnobs {
    /**
     * A null or empty dir emits nothing even when the switch is on, so DM_CHEATS is never empty.
     */
    fun envLine(master: Boolean, cheatsDir: String?): Array<String> =
        if (master && !cheatsDir.isNullOrEmpty()) arrayOf("DM_CHEATS=$cheatsDir") else emptyArray()
}
