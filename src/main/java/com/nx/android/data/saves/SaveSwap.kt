package com.nx.android.data.saves

import java.io.File

/**
 * The destructive step of save restore: installs an imported save tree
 * and device data in place of the live ones. Implemented by
 * [FileSaveSwap].
 */
interface SaveSwap {
    /**
     * tree replaces live and device replaces liveDevice; argument order matters.
     */
    suspend fun install(tree: File, device: File?, live: File, liveDevice: File)
}
