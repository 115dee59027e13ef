package com.nx.android.input

/**
 * Builds the "v1" text document describing each controller: player number,
 * labels vs coded mode, numeric calibration (`dz=`/`tr=`), and the
 * `ztrig=`/`rxstick=` capability flags, which are emitted only when true.
 */
object PadSpec {

    data class Device(
        val deviceId: Int,
        val labels: Boolean,
        val printCoded: Boolean = false,
        val player: Int = 0,
        val calibration: PadCalibration = PadCalibration(),
        val zTrig: Boolean = false,
        val rxStick: Boolean = false,
    )

    fun build(devices: List<Device>): String = buildString {
        append("v1\n")
        for (d in devices) {
            // Example line: "dev 3 labels=1 coded=0 player=2 dz=0.1 tr=1".
            append("dev ").append(d.deviceId)
            append(" labels=").append(if (d.labels) 1 else 0)
            append(" coded=").append(if (d.printCoded) 1 else 0)
            append(" player=").append(d.player)
            append(" dz=").append(d.calibration.deadzone.fmt())
            append(" tr=").append(d.calibration.trigger.fmt())
            // Capability flags are only written when set.
            if (d.zTrig) append(" ztrig=1")
            if (d.rxStick) append(" rxstick=1")
            append('\n')
        }
    }

    // Drops a trailing ".0" so whole values print without a fraction.
    private fun Float.fmt(): String {
        // 1.0f prints "1", while 0.25f keeps "0.25".
        val s = toString()
        return if (s.endsWith(".0")) s.dropLast(2) else s
    }
}
