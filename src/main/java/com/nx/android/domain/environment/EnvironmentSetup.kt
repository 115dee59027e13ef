/*
 * Contract for unpacking, resetting and patching an environment; unpack reports progress text
 * through onStep and may throw I/O or interruption errors.
 */
package com.nx.android.domain.environment

import java.io.IOException

interface EnvironmentSetup {
    val ready: Boolean
    val lastCheck: String
    @Throws(IOException::class, InterruptedException::class)
    fun unpack(onStep: (String) -> Unit)
    fun reset()
    fun refreshTools()
    @Throws(IOException::class)
    fun patchInterpreters()
}
