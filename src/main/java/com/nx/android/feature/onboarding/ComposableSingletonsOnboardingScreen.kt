/*
 * Four composable lambdas, each rendering OnboardingContent for one fixed ObStep with previewState
 * for that step and previewActions.
 */
package com.nx.android.feature.onboarding

import androidx.compose.runtime.Composable
import com.nx.android.domain.ObStep

// Onboarding content rendered with preview data, one per step.
internal object ComposableSingletonsOnboardingScreen {
    /**
     * previewState and previewActions run inside the lambda body, so each invocation builds fresh
     * state and actions rather than sharing one instance.
     */
    val welcomePreview: @Composable () -> Unit = { OnboardingContent(previewState(ObStep.WELCOME), previewActions()) }
    val envPreview: @Composable () -> Unit = { OnboardingContent(previewState(ObStep.ENV), previewActions()) }
    val keysPreview: @Composable () -> Unit = { OnboardingContent(previewState(ObStep.KEYS), previewActions()) }
    val donePreview: @Composable () -> Unit = { OnboardingContent(previewState(ObStep.DONE), previewActions()) }
}
