package com.nx.android.app

import com.nx.android.domain.GameConfig
import com.nx.android.domain.GameEntry
import java.io.File

// === AppActions – Bündel der Callbacks/Getter, die der Host an die
// Oberfläche reicht, statt vieler Einzel-Parameter genau EIN Objekt.
data class AppActions(
    // Berechtigungen / Dateizugriff
    val onAskStorage: () -> Unit,
    val onAskBattery: () -> Unit,
    val storageOk: () -> Boolean,

    // Switch-Keys
    val onSetKeys: (String) -> Unit,

    // Konfiguration / Build / Start
    val onStartPort: (File, GameConfig) -> Unit,
    val onCancelPort: () -> Unit,
    val onRun: (File, String) -> Unit,
    val onRunRebuild: (File, String) -> Unit = { _, _ -> },
    val onSendToDesktop: (GameEntry) -> Unit = {},

    // UI-Feedback
    val onToast: (String) -> Unit,

    // App-Version / Key-Status
    val version: () -> String,
    val keys: () -> String,

    // Build-Log
    val onShareBuildLog: (String) -> Unit,
    val readBuildLog: (String, Long, Int) -> String,
    val buildLogLength: (String) -> Long,
    val isBuildActive: (String) -> Boolean,
    val emptyBuildLogMessage: (String) -> String,
    val titleBuildLog: (String) -> String,

    // Firmware-Zustand
    val firmware: () -> String = { "" },
    val onImportFirmware: (File) -> Unit = {},
    val onClearFirmware: () -> Unit = {},

    // Cheats-Zustand
    val cheatGames: () -> Int = { 0 },
    val cheatFiles: () -> Int = { 0 },
    val onImportCheats: (File) -> Unit = {},
    val onClearCheats: () -> Unit = {},
    val onImportProfiles: (File) -> Unit = {},

    // „Dateifreigabe“ über FileProvider: Zustand abfragen + [onSetFileProvider] ändert ihn.
    val fileProvider: () -> Boolean = { true },
    val onSetFileProvider: (Boolean) -> Unit = {},

)
