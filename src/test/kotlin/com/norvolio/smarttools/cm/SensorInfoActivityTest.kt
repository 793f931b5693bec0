/*
 * Tests the sensor info screen. Each registered sensor is listed and counted, shows a waiting text
 * until its first event and then its formatted values, and missing sensors show as unavailable.
 * Without the location permission the GPS rows say so, and the grant button requests fine
 * location. A sticky battery broadcast sent before the activity starts sets the battery row.
 */
package com.norvolio.smarttools.cm

import android.Manifest
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import com.norvolio.smarttools.R
import com.norvolio.smarttools.productivity.idle
import com.norvolio.smarttools.productivity.tap
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.SensorInfoActivity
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
class SensorInfoActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(SensorManager::class.java)

    /**
     * Sends one event from the default sensor of type, so that sensor must have been added first,
     * then runs idle() before the screen is checked.
     */
    private fun send(type: Int, vararg values: Float) {
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(manager.getDefaultSensor(type)!!).setTimestamp(System.nanoTime()).setValues(values).build())
        idle()
    }

    @Test
    fun everySensorIsListedWithItsLiveValues() {
        // Fine location is granted in this test, unlike the second one, which checks the rows
        // without it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        val activity = Robolectric.buildActivity(SensorInfoActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Only the accelerometer and the step counter were added, so the count is 2.
        assertTrue(root.shows(activity.getString(R.string.si_count, 2)))
        assertTrue(root.shows(activity.getString(R.string.si_t_accelerometer)))
        assertTrue(root.shows(activity.getString(R.string.si_waiting)))
        send(Sensor.TYPE_ACCELEROMETER, 0f, 9.81f, 0f)
        // Each axis is shown with two decimals and the m/s² unit.
        assertTrue(root.shows("0.00, 9.81, 0.00 m/s²"))
        send(Sensor.TYPE_STEP_COUNTER, 1234f)
        // The step counter's float value 1234f is shown through si_steps_value as the integer
        // 1234.
        assertTrue(root.shows(activity.getString(R.string.si_steps_value, 1234)))
        // No magnetometer and no barometer on this phone.
        assertTrue(root.shows(activity.getString(R.string.si_status_unavailable)))
    }

    @Test
    fun withoutLocationTheGpsRowsWaitForLeave() {
        // No permission is granted and no sensor is added in this test.
        val activity = Robolectric.buildActivity(SensorInfoActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertTrue(root.shows(activity.getString(R.string.si_no_location_perm)))
        assertTrue(root.shows(activity.getString(R.string.si_no_permission)))
        root.tap(activity.getString(R.string.si_grant_location))
        // lastRequestedPermission holds the request made by the grant button.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.first())
    }

    @Test
    fun aNearlyFlatBatteryReadsLow() {
        // Sent before the activity is built, so the sticky intent is already in place when the
        // activity starts; 12 of 100 is 12%.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 12).putExtra(BatteryManager.EXTRA_SCALE, 100))
        val activity = Robolectric.buildActivity(SensorInfoActivity::class.java).setup().get()
        // The expected text joins the percentage and the low status with " · ".
        assertTrue(activity.window.decorView.shows("12% · " + activity.getString(R.string.si_status_low)))
    }
}
