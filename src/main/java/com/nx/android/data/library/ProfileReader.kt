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

/** Busca `android.tsv` en la carpeta del título tal cual y, si no, en mayúsculas. */
internal fun profileFile(gamesDir: File, titleId: String): File? {
    for (id in listOf(titleId, titleId.uppercase())) {
        val f = File(File(gamesDir, id), "android.tsv")
        if (f.isFile) return f
    }
    return null
}

/**
 * `clave\tvalor` por línea. Se corta en el **primer** `\t` y el resto se guarda recortado. Gana la primera
 * ocurrencia de cada clave; las líneas en blanco y las que empiezan por `#` se ignoran.
 */
internal fun parseProfile(text: String): GameProfile {
    val fields = HashMap<String, String>()
    for (raw in text.split('\n')) {
        val line = raw.trimEnd('\r')
        if (line.isBlank() || line.startsWith("#")) continue
        val tab = line.indexOf('\t')
        val key = if (tab < 0) line else line.substring(0, tab)
        if (key.isEmpty() || key in fields) continue
        fields[key] = if (tab < 0) "" else line.substring(tab + 1).trim()
    }
    return GameProfile(
        status = fields["status"].orEmpty(),
        graphics = fields["graphics"].orEmpty(),
        lan = fields["lan"] == "1",
        requires = fields["requires"]?.split(' ')?.filter { it.isNotEmpty() } ?: emptyList(),
    )
}
