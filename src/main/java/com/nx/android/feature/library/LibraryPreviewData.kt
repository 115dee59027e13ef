package com.nx.android.feature.library

import com.nx.android.domain.GameEntry
import com.nx.android.domain.GameStatus
import com.nx.android.domain.Ported
import java.io.File

/** A real, empty temp file standing in for a built host library. */
val previewHost: File by lazy {
    // Created once on first access and shared by every preview entry; the file is removed when the
    // JVM exits.
    File.createTempFile("nx2a-preview", ".so").apply {
        writeBytes(ByteArray(0)); deleteOnExit()
    }
}

/**
 * withPack = false leaves pack null; stale sets playerApiRevision to 0 instead of 8, so the pack needs a
 * runtime update.
 */
fun previewEntry(
    titleId: String,
    name: String,
    withPack: Boolean = true,
    stale: Boolean = false,
    display: String = "",
    profileStatus: String = "playable",
): GameEntry = GameEntry(
    titleId = titleId,
    pack = if (withPack) Ported(
        pack = File("/data/ports/$name-data"),
        host = previewHost,
        icon = null,
        titleId = titleId,
        name = name,
        status = profileStatus,
        playerApiRevision = if (stale) 0 else 8,
        display = display,                 // the built version shown by versionTag
    ) else null,
    work = null,
    sourcePath = "/sdcard/Download/$name.nsp",
)

/**
 * Games are looked up by titleId, so an entry absent from previewGames reads as NOT_PORTED.
 */
val previewStatus: (GameEntry) -> GameStatus = { e ->
    previewGames.firstOrNull { it.entry.titleId == e.titleId }?.status ?: GameStatus.NOT_PORTED
}

/**
 * Every callback is a no-op.
 */
fun previewActions(): LibraryActions =
    LibraryActions(onSelect = {}, onBuild = {}, onRun = {}, onViewBuild = {}, onConfigure = {})

// Four sample games: done, porting, not ported (no pack), and done but stale (playerApiRevision 0).
val previewGames = listOf(
    PreviewGame(previewEntry("0100000000010000", "Hades II", stale = false, display = "1.0.0"), GameStatus.DONE),
    PreviewGame(previewEntry("0100000000020000", "Super Mario Odyssey"), GameStatus.PORTING),
    PreviewGame(previewEntry("0100000000030000", "Metroid Dread", withPack = false), GameStatus.NOT_PORTED),
    PreviewGame(previewEntry("0100000000040000", "Dragon Ball Xenoverse 2", stale = true), GameStatus.DONE),
)
