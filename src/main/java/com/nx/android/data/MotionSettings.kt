package com.nx.android.data

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

/**
 * One title's saved motion answers, stored under "motion.<lowercased title id>".
 */
class MotionSettings(private val prefs: PrefsStore, private val titleId: String) {
  /**
   * The title id is lowercased, so "ABC" and "abc" share the same stored answers.
   */
  private val base = "motion.${titleId.lowercase()}"

  /** [hasGyro] is whether this phone has the sensor to answer with: with one, motion is
   *  on by default. */
  fun load(hasGyro: Boolean): MotionKnobs =
    MotionKnobs(
      on = prefs.bool("$base.on", hasGyro),
      raw = prefs.bool("$base.raw", false)
    )

  /**
   * The raw setting is stored even when motion is off, so it survives being switched back on.
   */
  fun save(k: MotionKnobs) {
    prefs.put("$base.on", k.on)
    prefs.put("$base.raw", k.raw)
  }
}

/** Whether this phone has a gyroscope */
fun hasGyroscope(context: Context): Boolean =
  (context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)
    ?.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
