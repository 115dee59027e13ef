/*
 * Immutable snapshot of the onboarding flow that the screen draws: current step, environment and
 * unpack progress, and the key-file check, with defaults describing a flow not yet started.
 */
package com.nx.android.feature.onboarding

import com.nx.android.domain.ObFacts
import com.nx.android.domain.ObStep
import java.io.File

/**
 * These defaults are also the view model's initial StateFlow value, shown until the first snapshot
 * emits.
 */
data class OnboardingUiState(
    val active: Boolean = false,
    val step: ObStep = ObStep.WELCOME,
    val facts: ObFacts = ObFacts(
        false, 0L, 1L,
        false, "", false, false,
    ),
    val envReady: Boolean = false,
    val unpacking: Boolean = false,
    val unpackStep: String = "",
    val unpackError: String = "",
    val keysOk: Boolean = false,
    val keysChecking: Boolean = false,
    val keysPath: String = "",
    val keysDetail: String = "",
    val keysSkipped: Boolean = false,
    val keysStartDir: File = File("/storage/switch"),
)
