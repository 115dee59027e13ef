package com.nx.android.feature.onboarding

import androidx.compose.runtime.Composable
import com.nx.android.domain.ObStep

// Onboarding content rendered with preview data, one per step.
internal object ComposableSingletonsOnboardingScreen {
    /**
     * Each lambda pins one ObStep and pairs it with previewActions, so a step renders without live
     * state.
     */
    val lambda2048472557: @Composable () -> Unit = { OnboardingContent(previewState(ObStep.WELCOME), previewActions()) }
    val lambda1721683042: @Composable () -> Unit = { OnboardingContent(previewState(ObStep.ENV), previewActions()) }
    val lambda754044595: @Composable () -> Unit = { OnboardingContent(previewState(ObStep.KEYS), previewActions()) }
    val lambda1149857601: @Composable () -> Unit = { OnboardingContent(previewState(ObStep.DONE), previewActions()) }
}
