/*
 * Value record of one axis's code, source, range, flat and fuzz.
 */
package com.nx.android.input

data class PadAxisCapability(
    val axis: Int,
    val source: Int,
    val min: Float,
    val max: Float,
    val flat: Float,
    val fuzz: Float,
)
