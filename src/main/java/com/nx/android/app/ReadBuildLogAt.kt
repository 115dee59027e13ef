package com.nx.android.app

import androidx.compose.runtime.MutableState

/** Reads text of the current build log at a byte offset. */
internal fun readBuildLogAt(
    actions: AppActions,
    buildLogId: MutableState<String>,
    offset: Long,
    length: Int,
): String = actions.readBuildLog(buildLogId.value, offset, length)
