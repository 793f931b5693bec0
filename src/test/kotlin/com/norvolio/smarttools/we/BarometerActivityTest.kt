/*
 * Checks that BarometerActivity turns one pressure reading into the three figures it shows. The
 * test registers a Robolectric pressure sensor before the activity is built, so the sensor is
 * already there when the screen starts. It then sends a single 900 hPa event and drains the main
 * looper. Finally it compares the screen text against WxFormat and BaroMath applied to that same
 * value, so the expected strings follow those helpers rather than fixed numbers.
 */
package com.norvolio.smarttools.we

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.BarometerActivity
import kotlin.math.roundToInt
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
class BarometerActivityTest {

    @Test
    fun aPressureReadingShowsStationPressureInHgAndAltitude() {
        val sensorManager = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)
        shadowOf(sensorManager).addSensor(pressure)
        val activity = Robolectric.buildActivity(BarometerActivity::class.java).setup().get()
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(pressure).setValues(floatArrayOf(900f)).build()
        )
        // Idling the main looper runs any UI work the sensor event posted before the text is read.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        assertTrue(root.shows("900.0 hPa"))
        assertTrue(root.shows("%.2f inHg".format(WxFormat.hpaToInHg(900.0))))
        assertTrue(root.shows("~" + BaroMath.altitude(900f).roundToInt() + " m"))
    }
}
