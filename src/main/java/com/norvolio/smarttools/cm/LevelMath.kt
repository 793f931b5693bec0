/*
 * Derives pitch and roll in degrees from a gravity vector, combines them into one tilt angle, and
 * checks that tilt against a level tolerance.
 */
package com.norvolio.smarttools.cm

import kotlin.math.atan2
import kotlin.math.hypot

object LevelMath {
    fun pitchRoll(gx: Float, gy: Float, gz: Float): Pair<Float, Float> {
        // Each angle is measured against the plane of the other two axes, so a flat device at (0,
        // 0, 9.8) gives pitch 0 and roll 0.
        val pitch = Math.toDegrees(atan2(gy.toDouble(), hypot(gx.toDouble(), gz.toDouble()))).toFloat()
        val roll  = Math.toDegrees(atan2(gx.toDouble(), hypot(gy.toDouble(), gz.toDouble()))).toFloat()
        return pitch to roll
    }
    fun tilt(pitch: Float, roll: Float) = hypot(pitch.toDouble(), roll.toDouble()).toFloat()
    fun isLevel(pitch: Float, roll: Float, toleranceDeg: Float = 0.3f) = tilt(pitch, roll) <= toleranceDeg
    /** Exponential smoothing. */
    fun smooth(prev: Float, sample: Float, alpha: Float = 0.15f) = prev + alpha * (sample - prev)
}
