package com.nx.android.domain

import java.io.File

/** One row of the Game Library: a ported build and/or a raw ROM, plus the labels to show. */
data class GameEntry(
    val titleId: String,
    val pack: Ported?,
    val work: File?,
    val sourcePath: String?,
    val imported: PortablePack.Imported? = null,
) {
    /**
     * Null when no path was recorded or the path no longer names a regular file, so a moved or
     * deleted ROM reads as absent here even though label still uses sourcePath.
     */
    val source: File? get() = sourcePath?.let(::File)?.takeIf { it.isFile }

    /** A game that came in as an imported portable pack. */
    val isImported: Boolean get() = imported != null

    /** Shareable as a portable pack — a built game that isn't itself an import. */
    val exportable: Boolean get() = pack != null && !isImported

    /** Stable identity for selection: the pack path for imports, the title ID otherwise. */
    val key: String get() = imported?.path ?: titleId

    /** Display name. */
    val label: String
        get() =
            pack?.name?.trim()?.takeIf { it.isNotEmpty() }
                ?: imported?.name?.trim()?.takeIf { it.isNotEmpty() }
                ?: sourcePath?.let { GameIdentity.displayName(File(it)) }
                ?: titleId

    /** True when this entry's pack reads its RomFS from the workspace. */
    val romfsSharedWithWorkspace: Boolean
        get() = pack != null && GameCleanup.packReadsWorkspace(pack.romfsAt, work)

    /** The pack carries its own RomFS as a real folder. */
    val romfsInside: Boolean
        get() = pack != null && File(pack.pack, PortablePack.ROMFS).isDirectory
}
