/*
 * Tests the metal detector. A field of the Earth's strength reads clear, a doubled field reads as
 * metal, and setting the baseline beside that doubled field makes it read clear again. A phone
 * with no magnetometer must show the no-sensor text. Readings are sent as magnetometer events
 * through the shadow sensor manager.
 */
package com.norvolio.smarttools.cm

import android.hardware.Sensor
import android.hardware.SensorManager
import com.norvolio.smarttools.R
import com.norvolio.smarttools.productivity.idle
import com.norvolio.smarttools.productivity.tap
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.MetalDetectorActivity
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
class MetalDetectorActivityTest {

    private val manager = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)

    /**
     * Sends one reading, whose strength is √(x² + y² + z²) µT, and runs idle() before the caller
     * checks the screen.
     */
    private fun field(x: Float, y: Float, z: Float) {
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)!!).setTimestamp(System.nanoTime())
            .setValues(floatArrayOf(x, y, z)).build())
        idle()
    }

    @Test
    fun aStrongerFieldThanTheBaselineMeansMetal() {
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        val activity = Robolectric.buildActivity(MetalDetectorActivity::class.java).setup().get()
        val root = activity.window.decorView
        // The Earth's field alone: 30, 0, 40 is 50 µT.
        field(30f, 0f, 40f)
        assertTrue(root.shows("50.0 µT"))
        assertTrue(root.shows(activity.getString(R.string.md_clear)))
        // 60, 0, 80 is √10000 = 100 µT, twice the first reading.
        field(60f, 0f, 80f)
        assertTrue(root.shows("100.0 µT"))
        assertTrue(root.shows(activity.getString(R.string.md_metal)))
        // Taken beside the metal, the baseline makes the same field read clear.
        root.tap(activity.getString(R.string.md_set_baseline))
        assertTrue(root.shows(activity.getString(R.string.md_clear)))
    }

    @Test
    fun withoutAMagnetometerTheScreenSaysSo() {
        // No magnetometer is added in this test.
        val activity = Robolectric.buildActivity(MetalDetectorActivity::class.java).setup().get()
        assertTrue(activity.window.decorView.shows(activity.getString(R.string.md_no_sensor)))
    }
}
