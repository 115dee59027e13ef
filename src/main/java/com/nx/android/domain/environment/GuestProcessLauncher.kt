/*
 * Contract for starting a guest Process from an argument list; extra environment entries default
 * to an empty map.
 */
package com.nx.android.domain.environment

import java.io.IOException

interface GuestProcessLauncher {
    @Throws(IOException::class)
    fun guest(args: List<String>, extra: Map<String, String> = emptyMap()): Process
    fun guestEnv(): Map<String, String>
}
