package com.nx.android.feature.onboarding

/**
 * Все действия онбординга — лямбдами. firmware и onChooseFirmwareFile
 * необязательны: по умолчанию пустая строка и пустое действие.
 */
data class OnboardingActions(
    val onNext: () -> Unit,
    val onBack: () -> Unit,
    val onOpenLibrary: () -> Unit,
    val onAskStorage: () -> Unit,
    val onAskBattery: () -> Unit,
    val onUnpack: () -> Unit,
    val onChooseKeysFile: () -> Unit,
    val onKeysSkippedChange: (Boolean) -> Unit,
    val firmware: String = "",
    val onChooseFirmwareFile: () -> Unit = {},
)
