/*
 * Exports and imports title saves through stream targets and sources, and maps between package
 * names and title IDs.
 */
@file:JvmName("SaveRepositoryKt")

package com.nx.android.domain.saves

interface SaveRepository {
    suspend fun export(titleId: String, gameName: String, target: SaveTarget): Result<Unit>
    suspend fun `import`(titleId: String, source: SaveSource): Result<Unit>
    fun suggestedPackageName(titleId: String, gameName: String): String
    fun titleIdInPackage(name: String): String?
}

const val SAVE_PACKAGE_EXTENSION = "zip"
