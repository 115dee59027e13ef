package com.nx.android.input

/**
 * Immutable snapshot of one pad; stick values lie in -1..1 and pressed holds labels.
 */
data class PadTestState(
    val deviceId: Int,
    val name: String,
    val pressed: Set<String> = emptySet(),
    val leftX: Float = 0f,
    val leftY: Float = 0f,
    val rightX: Float = 0f,
    val rightY: Float = 0f,
    val eventCount: Long = 0
)
