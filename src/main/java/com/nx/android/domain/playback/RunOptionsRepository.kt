/*
 * Suspend contract to read or update a pack's language and driver options, each returning a
 * snapshot.
 */
package com.nx.android.domain.playback

import java.io.File

interface RunOptionsRepository {
    suspend fun read(pack: File): RunOptionsSnapshot
    suspend fun update(pack: File, language: String?, driver: String?): RunOptionsSnapshot
}
