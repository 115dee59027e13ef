/*
 * Reads the current build log's byte length, then reads up to 65536 bytes starting at an offset
 * chosen so the read ends at that length, both on the IO dispatcher, and publishes the text with
 * its offset and length as the produced value.
 */
package com.nx.android.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Produces the initial build-log tail: at most the last 65536 bytes of the log.
 */
internal suspend fun ProduceStateScope<InitialBuildLog?>.produceInitialBuildLog(
    actions: AppActions,
    buildLogId: MutableState<String>,
) {
    val length = withContext(Dispatchers.IO) {
        readBuildLogLength(actions, buildLogId)
    }
    // A length of 100000 gives offset 34464; a length of 1000 gives 0, so the read starts at the
    // log's beginning.
    val offset = (length - 65536L).coerceAtLeast(0L)
    val text = withContext(Dispatchers.IO) {
        readBuildLogAt(
            actions = actions,
            buildLogId = buildLogId,
            offset = offset,
            length = 65536,
        )
    }
    value = InitialBuildLog(text = text, offset = offset, length = length)
}
