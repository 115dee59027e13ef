package com.nx.android.input

/**
 * Thumbstick deadzone and trigger threshold for a controller.
 */
data class PadCalibration(
    val deadzone: Float = DEFAULT_DEADZONE,
    val trigger: Float = DEFAULT_TRIGGER,
) {
    /** Whether either value differs from its default. */
    val configured: Boolean
        get() = deadzone != DEFAULT_DEADZONE || trigger != DEFAULT_TRIGGER

    /**
     * Both defaults lie inside their accepted ranges. configured compares floats exactly, so a
     * value set back to exactly its default reads as not configured.
     */
    companion object {
        /** The default thumbstick deadzone. */
        const val DEFAULT_DEADZONE = 0.12f

        /** The default trigger threshold. */
        const val DEFAULT_TRIGGER = 0.5f

        /** The accepted thumbstick deadzone range. */
        val DEADZONE_RANGE = 0.0f..0.5f

        /** The accepted trigger threshold range. */
        val TRIGGER_RANGE = 0.05f..0.95f
    }
}
