/*
 * Tests the lux meter. Two light readings must show a smoothed level with its minimum, average and
 * maximum and the matching exposure value, and a phone with no light sensor must show the
 * no-sensor title. Readings are sent through the shadow sensor manager, and each shown value is
 * read from the row that holds its label.
 */
package com.norvolio.smarttools.cm

import android.hardware.Sensor
import android.hardware.SensorManager
import com.norvolio.smarttools.R
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.productivity.idle
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.LuxMeterActivity
import org.junit.Assert.assertEquals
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
class LuxMeterActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(SensorManager::class.java)

    private fun light(lux: Float) = shadowOf(manager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(manager.getDefaultSensor(Sensor.TYPE_LIGHT)!!)
            .setTimestamp(System.nanoTime()).setValues(floatArrayOf(lux)).build())

    /**
     * Finds the view showing label, takes its parent row, and returns the text of that row's last
     * child, where the value is expected to be.
     */
    private fun android.view.View.valueOf(label: String) =
        (findText(label)!!.parent as android.view.ViewGroup).let { row -> (row.getChildAt(row.childCount - 1) as android.widget.TextView).text.toString() }

    @Test
    fun readingsAreSmoothedIntoMinimumAverageAndMaximum() {
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT))
        val activity = Robolectric.buildActivity(LuxMeterActivity::class.java).setup().get()
        val root = activity.window.decorView
        // The first reading is shown as it is, so 100 becomes the minimum.
        light(100f)
        // The second reading moves the shown value 30 % of the way: 100 + 0.3 × (200 − 100).
        light(200f)
        idle()
        assertEquals("100 lx", root.valueOf(activity.getString(R.string.cm_minimum)))
        // 115 is the mean of the two shown values, 100 and 130, not of the raw readings 100 and
        // 200.
        assertEquals("115 lx", root.valueOf(activity.getString(R.string.cm_average)))
        assertEquals("130 lx", root.valueOf(activity.getString(R.string.cm_maximum)))
        // The expected text is built with LuxFormat.luxToEv from 130, the smoothed value, and one
        // decimal, so the test checks the wiring and not the formula.
        assertEquals("%.1f".format(LuxFormat.luxToEv(130f)), root.valueOf(activity.getString(R.string.lx_exposure)))
    }

    @Test
    fun withoutALightSensorTheScreenSaysSo() {
        // No light sensor is added in this test.
        val activity = Robolectric.buildActivity(LuxMeterActivity::class.java).setup().get()
        assertTrue(activity.window.decorView.shows(activity.getString(R.string.lx_no_sensor_title)))
    }
}
