package com.norvolio.smarttools.cm

import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import com.norvolio.smarttools.R
import com.norvolio.smarttools.productivity.idle
import com.norvolio.smarttools.productivity.tap
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.stubs.CameraStandIn
import com.norvolio.smarttools.tools.HiddenCameraDetectorActivity
import org.junit.After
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
class HiddenCameraDetectorActivityTest {

    private val manager = RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java)

    @After
    fun cameraAway() {
        System.clearProperty(CameraStandIn.IMAGE_PROPERTY)
    }

    /**
     * The field strength of a reading is the vector length of x, y and z, in µT.
     */
    private fun field(x: Float, y: Float, z: Float) {
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)!!).setTimestamp(System.nanoTime())
            .setValues(floatArrayOf(x, y, z)).build())
        idle()
    }

    @Test
    fun aFieldSpikeAndALensGlintAreBothFlagged() {
        // This is added before the activity is built, since the second test shows that a missing
        // magnetometer gives the no-sensor text.
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        // A dark room with one small bright point right of centre.
        cameraSees(scene(Color.rgb(20, 20, 24), Color.WHITE, 6, 0.8f to 0.5f))
        val activity = Robolectric.buildActivity(HiddenCameraDetectorActivity::class.java).setup().get()
        val root = activity.window.decorView
        // The 6 px spot is at 0.8, 0.5 of the 200×150 frame, covering pixels 157–162 across and
        // 72–77 down, and is reported as middle right.
        root.waitFor(activity.getString(R.string.hcd_lens_glint, "middle right"))

        root.tap(activity.getString(R.string.hcd_start))
        // 30, 0, 40 is 50 µT, the first reading after start and so the scan's starting value.
        field(30f, 0f, 40f)
        assertTrue(root.shows(activity.getString(R.string.hcd_scanning)))
        // 50 µT at the start, then 70 near a smoke alarm.
        field(42f, 0f, 56f)
        assertTrue(root.shows(activity.getString(R.string.hcd_spike)))
        // 42, 0, 56 is √4900 = 70 µT, which is 20 µT above the 50 µT start.
        assertTrue(root.shows("+20.0 µT"))
        root.tap(activity.getString(R.string.hcd_stop))
        assertTrue(root.shows(activity.getString(R.string.hcd_start)))
    }

    @Test
    fun withoutSensorOrCameraOnlyTheGuidanceIsLeft() {
        // No sensor, camera feature or permission is set up in this test.
        val activity = Robolectric.buildActivity(HiddenCameraDetectorActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertTrue(root.shows(activity.getString(R.string.hcd_no_sensor)))
        assertTrue(root.shows(activity.getString(R.string.pd_nv_no_cam_msg)))
        assertTrue(root.shows(activity.getString(R.string.hcd_tip_dark)))
    }

    @Test
    fun onlyASmallBrightPointCountsAsAGlint() {
        assertEquals(GlintFinder.Verdict.CLEAR, GlintFinder.scan(scene(Color.DKGRAY)).verdict)
        // A lit window filling a corner is too big to be a lens.
        assertEquals(GlintFinder.Verdict.TOO_BRIGHT, GlintFinder.scan(scene(Color.DKGRAY, Color.WHITE, 60, 0.2f to 0.3f)).verdict)
        val glint = GlintFinder.scan(scene(Color.DKGRAY, Color.WHITE, 6, 0.25f to 0.75f))
        assertEquals(GlintFinder.Verdict.GLINT, glint.verdict)
        // A tolerance of 0.05 is 10 px across and 7.5 px down in the 200×150 scene; the spot's
        // centre is at pixel 50, 112.
        assertEquals(0.25f, glint.x, 0.05f)
        assertEquals(0.75f, glint.y, 0.05f)
    }
}
