package com.nx.android.app

/** A recorded crash for the Crash dialog. */
data class CrashReport(val titleId: String, val name: String)
