package com.nx.android

import java.io.File

/** Unpacks a firmware zip and yields how many files came out, or why it didn't. */
class UnpackFirmwareTask(private val activity: MainActivity, private val zip: File) {
    /**
     * Any exception from unpack becomes a failed Result instead of propagating to the caller.
     */
    suspend operator fun invoke(): Result<Int> = runCatching { activity.firmwareRepo.unpack(zip) }
}
