/*
 * Collects live gamepad input into per-device test snapshots and publishes them through a
 * StateFlow. Callers must call start before feeding events, because the event handlers and the
 * clear and prune methods do nothing while observation is off. Both start and stop wipe all state.
 * onKey updates the key-label set, and onMotion records stick axes and turns the hat axes into
 * d-pad directions. Each handler rebuilds the device's PadTestState with the union of both label
 * sets and an incremented event count, and only devices accepted by GamepadScan.isGamepad are
 * tracked.
 */
package com.nx.android.input

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PadTestInput {

    /**
     * The map is replaced as a whole on every change, so collectors always receive a fresh map
     * keyed by device id.
     */
    private val mutableStates = MutableStateFlow<Map<Int, PadTestState>>(emptyMap())
    val states: StateFlow<Map<Int, PadTestState>> = mutableStates.asStateFlow()

    // Per-device labels from key events and from the d-pad hat axes; the
    // published pressed set is the union of both.
    private val keyPressed = HashMap<Int, MutableSet<String>>()
    private val axisDirections = HashMap<Int, MutableSet<String>>()

    // Events are ignored unless observation was started.
    @Volatile private var observing = false

    fun start() {
        observing = true
        keyPressed.clear()
        axisDirections.clear()
        mutableStates.value = emptyMap()
    }

    fun stop() {
        observing = false
        keyPressed.clear()
        axisDirections.clear()
        mutableStates.value = emptyMap()
    }

    /**
     * Empties every pressed set but keeps axis values, names and event counts, so devices stay in
     * the map.
     */
    fun clearPressed() {
        if (!observing) return
        keyPressed.clear()
        axisDirections.clear()
        mutableStates.value = mutableStates.value.mapValues { (_, state) ->
            state.copy(pressed = emptySet())
        }
    }

    /**
     * Drop test state entries for any device id not in [deviceIds]. The
     * tracked key/axis bookkeeping is pruned in lockstep.
     */
    fun retainDevices(deviceIds: Set<Int>) {
        if (!observing) return
        mutableStates.value = mutableStates.value.filterKeys { it in deviceIds }
        keyPressed.keys.retainAll(deviceIds)
        axisDirections.keys.retainAll(deviceIds)
    }

    /**
     * [resolve] accepts (deviceId, key.scanCode, key.keyCode) and returns the
     * label for the key, or null to ignore the event.
     */
    fun onKey(event: KeyEvent, resolve: (Int, Int, Int) -> String?) {
        if (!observing) return
        if (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_UP) return
        // A held key produces repeated ACTION_DOWN events, and only the first one changes the set
        // and the event count.
        if (event.repeatCount > 0 && event.action == KeyEvent.ACTION_DOWN) return
        val device = event.device ?: return
        if (!GamepadScan.isGamepad(device)) return
        val name = resolve(device.id, event.scanCode, event.keyCode) ?: return

        // An UP for a label that was never added is a harmless remove, but it still creates the
        // set, which retainDevices can later prune.
        val set = keyPressed.getOrPut(device.id) { mutableSetOf() }
        if (event.action == KeyEvent.ACTION_DOWN) {
            set.add(name)
        } else {
            set.remove(name)
        }

        val current = mutableStates.value[device.id]
            ?: PadTestState(device.id, device.name)
        // The name is refreshed on each event. For example, keys {A} plus hat {left} publish
        // pressed = {A, left}.
        mutableStates.value = mutableStates.value + (device.id to current.copy(
            pressed = set + (axisDirections[device.id] ?: emptySet()),
            eventCount = current.eventCount + 1,
            name = device.name
        ))
    }

    fun onMotion(event: MotionEvent, deadzone: Float = 0f) {
        if (!observing) return
        // Only ACTION_MOVE carries joystick positions, so other motion actions are skipped.
        if (event.actionMasked != MotionEvent.ACTION_MOVE) return
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK)) return
        val device = event.device ?: return
        if (!GamepadScan.isGamepad(device)) return

        // This lookup lets axisValue report 0 for any axis the device does not declare.
        val ranges = device.motionRanges.filter { it.isFromSource(InputDevice.SOURCE_JOYSTICK) }.associateBy { it.axis }
        var leftX = deadzonedValue(deadzone, ranges, event, MotionEvent.AXIS_X)
        var leftY = deadzonedValue(deadzone, ranges, event, MotionEvent.AXIS_Y)

        // Right stick: use the detected roles when known, otherwise assume
        // RX/RY when the device reports AXIS_RX and Z/RZ when it does not.
        val roles = GamepadScan.devices.value.find { it.id == device.id }?.roles
        // Both right-stick axes use the same condition, so the pair is always RX/RY or Z/RZ and
        // never mixed.
        val rightXAxis = if (roles?.rxStick ?: ranges.containsKey(MotionEvent.AXIS_RX)) {
            MotionEvent.AXIS_RX
        } else {
            MotionEvent.AXIS_Z
        }
        val rightYAxis = if (roles?.rxStick ?: ranges.containsKey(MotionEvent.AXIS_RX)) {
            MotionEvent.AXIS_RY
        } else {
            MotionEvent.AXIS_RZ
        }

        var rx = deadzonedValue(deadzone, ranges, event, rightXAxis)
        var ry = deadzonedValue(deadzone, ranges, event, rightYAxis)

        val hx = axisValue(ranges, event, MotionEvent.AXIS_HAT_X)
        val hy = axisValue(ranges, event, MotionEvent.AXIS_HAT_Y)
        val dpadDirections = mutableSetOf<String>()
        // A hat value beyond ±0.5 counts as pressed. For example, hx = -1 and hy = 1 give {left,
        // down}, while centred hats give an empty set that clears earlier directions.
        if (hx < -0.5f) dpadDirections.add("left")
        if (hx > 0.5f) dpadDirections.add("right")
        if (hy < -0.5f) dpadDirections.add("up")
        if (hy > 0.5f) dpadDirections.add("down")
        // Stored so that onKey can merge the latest hat directions with its key labels.
        axisDirections[device.id] = dpadDirections.toMutableSet()

        val current = mutableStates.value[device.id]
            ?: PadTestState(device.id, device.name)
        val keys = keyPressed[device.id] ?: emptySet()
        mutableStates.value = mutableStates.value + (device.id to current.copy(
            pressed = keys + dpadDirections,
            leftX = leftX,
            leftY = leftY,
            rightX = rx,
            rightY = ry,
            eventCount = current.eventCount + 1,
            name = device.name
        ))
    }

    private fun axisValue(ranges: Map<Int, InputDevice.MotionRange>, event: MotionEvent, axis: Int): Float {
        // Values are clamped to [-1, 1] whatever range the device reports.
        return if (ranges.containsKey(axis)) event.getAxisValue(axis).coerceIn(-1f, 1f) else 0f
    }

    // Axis value with values inside the deadzone reported as 0.
    private fun deadzonedValue(deadzone: Float, ranges: Map<Int, InputDevice.MotionRange>, event: MotionEvent, axis: Int): Float {
        val v = axisValue(ranges, event, axis)
        // The bounds are strict: with a deadzone of 0.1, the value 0.05 becomes 0 but exactly 0.1
        // passes through. The default deadzone of 0 zeroes nothing.
        return if (v > -deadzone && v < deadzone) 0f else v
    }

    private fun update(device: InputDevice, transform: (PadTestState) -> PadTestState) {
        val current = mutableStates.value[device.id]
            ?: PadTestState(device.id, device.name)
        mutableStates.value = mutableStates.value + (device.id to transform(current).copy(
            name = device.name,
            eventCount = current.eventCount + 1
        ))
    }
}
