/*
 * Sensor source for the level: check availability, stream readings, stop, and zero.
 */
package com.norvolio.smarttools.cm

interface LevelProvider {
    fun hasSensor(): Boolean
    fun observe(onReading: (LevelReading) -> Unit)
    fun stop()
    fun calibrateZero()
}
