package com.nx.android.feature.onboarding

import com.nx.android.domain.ObFacts
import com.nx.android.domain.ObStep

/** Обёрточка для превью: все параметры со скучными дефолтами. */
fun previewState(
    step: ObStep,
    storageOk: Boolean = true,
    freeGB: Long = 42L,
    batteryOk: Boolean = true,
    envReady: Boolean = false,
    unpacking: Boolean = false,
    unpackStep: String = "",
    unpackError: String = "",
    keysPath: String = "",
    keysOk: Boolean = false,
    keysChecking: Boolean = false,
    keysDetail: String = "",
    keysSkipped: Boolean = false,
): OnboardingUiState = OnboardingUiState(
    active = true,
    step = step,
    facts = ObFacts(
        storageOk = storageOk,
        freeGB = freeGB,
        neededGB = 1L,
        envReady = envReady,
        keysPath = keysPath,
        keysOk = keysOk,
        keysSkipped = keysSkipped,
        batteryOk = batteryOk,
    ),
    envReady = envReady,
    unpacking = unpacking,
    unpackStep = unpackStep,
    unpackError = unpackError,
    keysOk = keysOk,
    keysChecking = keysChecking,
    keysPath = keysPath,
    keysDetail = keysDetail,
    keysSkipped = keysSkipped,
)

/**
 * Every handler is an empty lambda, which the suppression allows. firmware and
 * onChooseFirmwareFile are left out, so they take the class defaults.
 */
@Suppress("EmptyFunctionBlock")
fun previewActions(): OnboardingActions = OnboardingActions(
    onNext = {}, onBack = {}, onOpenLibrary = {}, onAskStorage = {},
    onAskBattery = {}, onUnpack = {}, onChooseKeysFile = {},
    onKeysSkippedChange = {},
)
