/*
 * Declares brightness reading and setting, schedule storage, and conversions between the UI
 * percentage and the system scale.
 */
package com.norvolio.smarttools.dn

import kotlin.math.roundToInt

interface BrightnessProvider {
    fun currentBrightnessPct(): Int
    fun setBrightnessPct(pct: Int)
    fun schedules(): List<BrightnessSchedule>
    fun upsert(schedule: BrightnessSchedule): Long
    fun delete(id: Long)
    fun setSchedulingEnabled(on: Boolean)

    /** Converts between the 0..100 UI percentage and the 0..255 system scale. */
    companion object {
        // Clamps before scaling and rounds half up: 50 gives 127.5, which rounds to 128, and 150
        // clamps to 100, giving 255.
        fun uiToSystem(pct: Int): Int =
            (pct.coerceIn(0, 100) / 100.0 * 255.0).roundToInt()
        fun systemToUi(raw: Int): Int =
            (raw.coerceIn(0, 255) / 255.0 * 100.0).roundToInt()
    }
}
