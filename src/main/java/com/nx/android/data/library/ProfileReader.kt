package com.nx.android.data.library

import com.nx.android.core.storage.AppPaths
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Lectura perezosa y con caché de `android.tsv` por juego. La caché dura lo que dure el proceso; las entradas
 * `null` también se cachean.
 *
 * El acceso a la caché está sincronizado.
 */
@Singleton
class ProfileReader @Inject constructor(paths: AppPaths) {

    private val dir = File(paths.tool, "nxnative/dm/games")
    private val cache = HashMap<String, GameProfile?>()

    /**
     * El perfil del juego, o `null` si no tiene `android.tsv` o no se pudo leer. Bloqueante — la primera lectura
     * de un juego toca disco.
     */
    fun of(titleId: String): GameProfile? = synchronized(this) {
        if (titleId.isEmpty()) return null
        if (titleId in cache) cache[titleId] else read(titleId).also { cache[titleId] = it }
    }

    private fun read(titleId: String): GameProfile? {
        val f = profileFile(dir, titleId) ?: return null
        // Un TSV ilegible cuenta como sin perfil.
        return try { parseProfile(f.readText(Charsets.UTF_8)) } catch (_: Exception) { null }
    }
}
