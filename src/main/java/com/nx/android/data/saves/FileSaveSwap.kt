/*
 * Adapts SaveSwap to the static SaveBackup.swapIn call so save installation can be injected and
 * replaced.
 */
package com.nx.android.data.saves

import com.nx.android.data.SaveBackup
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/** The real [SaveSwap]: installs through [SaveBackup.swapIn]. */
@Singleton
internal class FileSaveSwap @Inject constructor() : SaveSwap {
    /**
     * All four arguments pass through unchanged, including a null device.
     */
    override suspend fun install(tree: File, device: File?, live: File, liveDevice: File) {
        SaveBackup.swapIn(tree, device, live, liveDevice)
    }
}
