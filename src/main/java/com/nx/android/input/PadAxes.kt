package com.nx.android.input

import android.view.InputDevice
import android.view.MotionEvent

/**
 * Reads a controller's analogue axes into fixed slots and infers axis roles
 * from the ranges the device reports.
 */
object PadAxes {
    /** Number of analogue axis slots. */
    const val COUNT = 12

    /** The Android axis read into each slot. */
    val SLOT_AXES = intArrayOf(
        MotionEvent.AXIS_X,          // 0: left stick X
        MotionEvent.AXIS_Y,          // 1: left stick Y
        MotionEvent.AXIS_Z,          // 2: Z
        MotionEvent.AXIS_RZ,         // 3: RZ
        MotionEvent.AXIS_LTRIGGER,   // 4: left trigger
        MotionEvent.AXIS_RTRIGGER,   // 5: right trigger
        MotionEvent.AXIS_HAT_X,      // 6: hat X
        MotionEvent.AXIS_HAT_Y,      // 7: hat Y
       MotionEvent.AXIS_BRAKE,      // 8: brake
      MotionEvent.AXIS_GAS,        // 9: gas
        MotionEvent.AXIS_RX,         // 10: RX
        MotionEvent.AXIS_RY,         // 11: RY
   )

    /** Read the current value of every slotted axis from a [MotionEvent]. */
    fun read(event: MotionEvent): FloatArray = read { event.getAxisValue(it) }

    /**
     * The current value of every slotted axis, read through [read]
     */
    fun read(read: (Int) -> Float): FloatArray =
        FloatArray(COUNT) { read(SLOT_AXES[it]) }

    /** The roles a device's reported axis ranges imply; nothing inferred for an axis the device does not report. */
    data class Roles(
        val zTrig: Boolean = false,
        val rxStick: Boolean = false,
    )

    /**
     * One axis's reported range.
     */
    data class Range(val axis: Int, val min: Float, val max: Float)

    /** Roles for an explicit list of reported [ranges]. */
    fun rolesOf(ranges: List<Range>): Roles {
        /**
         * If an axis is reported more than once, the last range listed wins.
         */
        val byAxis = ranges.associateBy { it.axis }
        /**
         * RX/RY count as a stick only when both are reported with a negative minimum, e.g. -1..1.
         * A 0..1 range on either leaves this false.
         */
        val rxStick = byAxis[MotionEvent.AXIS_RX]?.min?.let { it < 0f } == true &&
            byAxis[MotionEvent.AXIS_RY]?.min?.let { it < 0f } == true
        val (z, rz) = byAxis[MotionEvent.AXIS_Z] to byAxis[MotionEvent.AXIS_RZ]
        /**
         * Z/RZ count as triggers only when both are reported and both ranges lie within 0..1. Z at
         * 0..1 with RZ at -1..1 gives false, as does Z alone.
         */
        val zTrig = z != null && rz != null &&
            z.min >= 0f && z.max <= 1f && rz.min >= 0f && rz.max <= 1f
        /**
         * The two roles are inferred independently, so both can be true.
         */
        return Roles(zTrig = zTrig, rxStick = rxStick)
    }

    /**
     * Derive [Roles] from one device's reported joystick axis ranges.
     *
     * The ranges come from
     * `InputDevice.getMotionRanges()`.
     */
    fun rolesOf(device: InputDevice): Roles = rolesOf(
        device.motionRanges
            .filter { it.isFromSource(InputDevice.SOURCE_JOYSTICK) }
            .map { Range(it.axis, it.min, it.max) },
    )
}
