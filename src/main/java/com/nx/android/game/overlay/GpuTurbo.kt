package com.nx.android.game.overlay

// Режимы GPU-турбо; хранятся как стабильные строковые коды.
object GpuTurbo {
    const val OFF = "0"      // выключено (значение по умолчанию для неизвестных кодов)
    const val ON = "1"       // включено
    const val AUTO = "auto"  // автоматический режим
    val MODES = listOf(OFF, ON, AUTO)

    /**
     * Null, empty or any unknown code falls back to OFF, so the result is always one of MODES.
     */
    fun normalize(raw: String?) = when (raw) {
        ON -> ON
        AUTO -> AUTO
        else -> OFF
    }
}
