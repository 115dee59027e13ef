package com.nx.android.domain

/**
 * Comprobación del 'phantom-process killer' de Android 12+. Es solo una advertencia cuando
 * está ON (jamás un bloqueo); por debajo de API 31 no importa.
 */
object PhantomCheck {

    enum class Status { NOT_NEEDED, OFF, ON, UNKNOWN }

    /** Qué celda pintar (el texto lo rinde el UI). */
    enum class Detail { NONE, OFF, ON, UNKNOWN }

    /** Umbral: ≥ 1024 = desactivado. */
    private const val OFF_LIMIT = 1024

    /**
     * Clasifica las fuentes crudas:
     *   [deviceConfig] — valor numérico del límite de procesos
     *   [globalSetting]— "true"/"false"/"0"/"" del ajuste global
     *   [flagProperty] — se usa cuando [globalSetting] está vacío
     */
    fun status(sdk: Int, deviceConfig: String, globalSetting: String, flagProperty: String): Status {
        if (sdk < 31) return Status.NOT_NEEDED
        val v = deviceConfig.trim().toIntOrNull()
        // A readable limit at or above 1024 means OFF on any API 31+, before the global setting is
        // read; "1024" gives OFF and "1023" does not.
        if (v != null && v >= OFF_LIMIT) return Status.OFF
        if (sdk > 31) {
            // An empty global setting falls back to the flag property; after that, anything other
            // than "false" or "0", including empty, counts as ON.
            val g = globalSetting.trim().ifEmpty { flagProperty.trim() }.lowercase()
            return if (g == "false" || g == "0") Status.OFF else Status.ON
        }
        // 31: un límite numérico por debajo del umbral cuenta como activo; sin valor legible, desconocido.
        return if (v != null) Status.ON else Status.UNKNOWN
    }

    /** Fila [nivel, detalle, autoCorrección] para la matriz — NOT_NEEDED y OFF son un OK;
     *  ON y UNKNOWN son una pista corregible. */
    data class Row(val level: EnvCheck.Level, val detailKey: Detail, val fixable: Boolean)

    fun row(status: Status): Row = when (status) {
        Status.NOT_NEEDED -> Row(EnvCheck.Level.OK, Detail.NONE, false)
        Status.OFF -> Row(EnvCheck.Level.OK, Detail.OFF, false)
        Status.ON -> Row(EnvCheck.Level.HINT, Detail.ON, true)
        Status.UNKNOWN -> Row(EnvCheck.Level.HINT, Detail.UNKNOWN, true)
    }
}
