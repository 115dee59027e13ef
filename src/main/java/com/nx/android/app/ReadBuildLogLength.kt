package com.nx.android.app

import androidx.compose.runtime.MutableState

/** Reads the byte length of the current build log. */
internal fun readBuildLogLength(actions: AppActions, buildLogId: MutableState<String>): Long =
    actions.buildLogLength(buildLogId.value)
