package com.nx.android.domain

/**
 * Tipos de progreso y resultado de la transferencia de la carpeta de paquete.
 */
object PackMover {

    /** Progreso para la barra. [fraction] es 0..1 del total de bytes. */
    data class Progress(
        val files: Int,
        val totalFiles: Int,
        val bytes: Long,
        val totalBytes: Long,
    ) {
        /**
         * With no total known (0 or negative) this yields 0 rather than dividing; overshoot is
         * clamped, so 3 of 4 bytes gives 0.75 and 5 of 4 gives 1.0.
         */
        val fraction: Float
            get() =
                if (totalBytes <= 0L) 0f else (bytes.toDouble() / totalBytes).coerceIn(0.0, 1.0).toFloat()
    }

    /** Resultado terminal: ok, o el motivo del fallo en [failure]. */
    data class Result(
        val ok: Boolean,
        val failure: String? = null,
        val files: Int = 0,
        val bytes: Long = 0L,
    ) {
        companion object {
            /**
             * Counts keep their 0 defaults here.
             */
            fun ok(): Result = Result(true)
            fun fail(why: String): Result = Result(false, failure = why)
        }
    }
}
