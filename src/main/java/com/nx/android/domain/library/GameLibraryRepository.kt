/*
 * Contract for the game library: scanning entries, locating port pack directories, importing and
 * exporting portable packs, and tracking per-title workspaces, sources and storage usage. Lookups
 * that can find nothing return nullable File or Imported values.
 */
package com.nx.android.domain.library

import com.nx.android.domain.GameEntry
import com.nx.android.domain.PortablePack
import com.nx.android.domain.Ported
import com.nx.android.domain.StorageUsage
import java.io.File

interface GameLibraryRepository {
    fun scan(): List<GameEntry>
    fun internalPortsDir(): File
    fun portsDirs(): List<File>
    fun importedPacks(): List<PortablePack.Imported>
    /**
     * Reports progress through onProgress while exporting and ends with a PortablePack.Result for
     * the caller to inspect.
     */
    fun exportPack(entry: GameEntry, targetDir: File, onProgress: (PortablePack.Progress) -> Unit): PortablePack.Result
    fun registerImported(dir: File, validation: PortablePack.Validation): PortablePack.Imported?
    fun forgetImported(path: String)
    fun packsOf(entry: GameEntry): List<File>
    fun packDirOf(entry: GameEntry): File?
    fun packDirOf(source: File, games: List<GameEntry>): File?
    fun existingWorkspace(titleId: String): File?
    fun forget(titleId: String)
    fun runtimeDir(titleId: String): File?
    fun unreachablePacks(entry: GameEntry): List<File>
    fun partialPacks(): List<File>
    fun portFromPack(pack: File): Ported?
    fun rememberSource(titleId: String, source: String)
    fun rememberPackPath(titleId: String, path: String)
    fun noteDone(source: String, pack: String): String?
    fun workRoot(): File
    fun workFolderIn(from: Long, to: Long): String?
    fun usageItems(games: List<GameEntry>): List<StorageUsage.Item>
}
