package com.nx.android.feature.logs

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects `(position, maximum)` pairs and stays following while the position
 * is within 24 of the maximum. A maximum of 0 or less leaves the state unchanged.
 */
internal class FollowingCollector(
    private val following: MutableState<Boolean>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (position, total) = value
        if (total > 0) {
            // With total 100, positions 76 and above keep following; position 75 or below stops
            // it.
            following.value = position >= total - 24
        }
    }
}
