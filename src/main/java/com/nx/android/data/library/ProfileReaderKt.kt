@file:JvmName("ProfileReaderKt")

package com.nx.android.data.library

import java.io.File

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
