/*
 * Checks that the bubble level reads a flat phone as level and a tilted one as tilted. It then
 * checks that calibrating on the tilted surface makes that same tilt read level at 0.0°. Gravity
 * readings are pushed through Robolectric's shadow sensor manager in bursts, and the screen is
 * checked by its shown text after each burst.
 */
package com.norvolio.smarttools.cm

import android.hardware.Sensor
import android.hardware.SensorManager
import com.norvolio.smarttools.R
import com.norvolio.smarttools.productivity.idle
import com.norvolio.smarttools.productivity.tap
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.BubbleLevelActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class BubbleLevelActivityTest {

    private val manager = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)

    /** Holds the phone still at [x], [y], [z] long enough for the smoothing to settle. */
    private fun gravity(x: Float, y: Float, z: Float) = repeat(120) {
        // Each of the 120 events has a fresh System.nanoTime() timestamp and the same values, so
        // the level sees a pose held over many samples rather than one reading.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(manager.getDefaultSensor(Sensor.TYPE_GRAVITY)!!).setTimestamp(System.nanoTime())
            .setValues(floatArrayOf(x, y, z)).build())
    }.also { idle() }

    @Test
    fun aTiltedSurfaceReadsLevelOnceCalibratedOnIt() {
        // Without this gravity sensor, getDefaultSensor in gravity() returns null and the !!
        // throws.
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY))
        val activity = Robolectric.buildActivity(BubbleLevelActivity::class.java).setup().get()
        val root = activity.window.decorView
        gravity(0f, 0f, 9.81f)
        assertTrue(root.shows(activity.getString(R.string.bl_level)))
        // About 5.8° of roll.
        gravity(1f, 0f, 9.76f)
        assertTrue(root.shows(activity.getString(R.string.bl_tilted)))
        // The tap comes while the phone is held at about 5.8° of roll, and the identical burst
        // after it must then read level.
        root.tap(activity.getString(R.string.bl_calibrate))
        gravity(1f, 0f, 9.76f)
        assertTrue(root.shows(activity.getString(R.string.bl_level)))
        // The shown angle is exactly 0.0°, not merely inside the level band, so the calibration
        // takes off the whole tilt.
        assertTrue(root.shows("0.0°"))
    }
}
