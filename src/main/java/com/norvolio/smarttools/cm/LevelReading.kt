/*
 * Tilt and the level flag are derived through LevelMath on every access.
 */
package com.norvolio.smarttools.cm

data class LevelReading(val pitchDeg: Float, val rollDeg: Float) {
    val tiltDeg: Float get() = LevelMath.tilt(pitchDeg, rollDeg)
    val isLevel: Boolean get() = LevelMath.isLevel(pitchDeg, rollDeg)
}
