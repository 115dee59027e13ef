package com.nx.android.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.nx.android.data.PrefsStore
import com.nx.android.feature.onboarding.OnboardingUiState

/**
 * Shows the OSS notice once onboarding is inactive and completed, unless it
 * has already been shown.
 */
internal fun showOssNoticeIfNeeded(
    prefs: PrefsStore,
    onboardingUiState: State<OnboardingUiState>,
    ossNotice: MutableState<Boolean>,
) {
    // All three conditions must hold. This only ever sets the flag to true and does not record
    // "oss.notice.shown".
    if (!onboardingUiState.value.active &&
        prefs.bool(PrefsStore.OB_COMPLETED) &&
        !prefs.bool(PrefsStore.OSS_NOTICE_SHOWN)
    ) {
        ossNotice.value = true
    }
}
