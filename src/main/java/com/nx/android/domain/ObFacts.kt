package com.nx.android.domain

/** 引导各步判定所需的事实——canAdvance 纯判定的输入,调用方负责采集。 */
data class ObFacts(
    val storageOk: Boolean,
    val freeGB: Long,
    val neededGB: Long,
    val envReady: Boolean,
    val keysPath: String,
    val keysOk: Boolean,
    val keysSkipped: Boolean,
    /** 信息项,不参与 canAdvance/revalidate */
    val batteryOk: Boolean = false,
)
