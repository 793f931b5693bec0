/*
 * Tests the protractor. Accelerometer readings set the shown angle, its supplement and its type;
 * angles can be saved under a name or unnamed with a numbered default name, and deleted until the
 * list shows nothing saved. Dialogs are answered through the latest AlertDialog. The last test
 * drives SensorProtractorController directly, checking that the reading is the mean of the latest
 * WINDOW samples, is rounded to a tenth before it is typed, and reaches 180°.
 */
package com.norvolio.smarttools.cm

import android.content.DialogInterface
import android.hardware.Sensor
import android.hardware.SensorManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.productivity.idle
import com.norvolio.smarttools.productivity.tap
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.ProtractorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ProtractorActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(SensorManager::class.java)

    /**
     * Sends an accelerometer reading with z = 0, and the angle follows the direction of x and y.
     * For example, 9.81, 0 gives 0°, 0, 9.81 gives 90°, and −9.81, 0 gives 180°.
     */
    private fun gravity(x: Float, y: Float) {
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!).setTimestamp(System.nanoTime())
            .setValues(floatArrayOf(x, y, 0f)).build())
        idle()
    }

    /**
     * A non-null text is typed into the dialog's only EditText before the positive button is
     * pressed. Null presses the button alone, which the test uses to remove a saved angle after
     * tapping it.
     */
    private fun answerDialog(text: String?) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        text?.let { value -> dialog.window!!.decorView.descendants().filterIsInstance<EditText>().single().setText(value) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun anAngleIsMeasuredSavedUnderANameAndDeleted() {
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val activity = Robolectric.buildActivity(ProtractorActivity::class.java).setup().get()
        val root = activity.window.decorView
        // The long edge raised halfway from lying on its side: gravity split evenly across and along.
        gravity(6.93f, 6.93f)
        assertTrue(root.shows("45.0°"))
        // 135.0° is the supplement, 180 − 45.
        assertTrue(root.shows("135.0°"))
        assertTrue(root.shows("Acute"))

        root.tap(activity.getString(R.string.pr_save_angle))
        answerDialog("Roof pitch")
        assertTrue(root.shows("Roof pitch"))
        // A nameless angle is numbered after those kept.
        root.tap(activity.getString(R.string.pr_save_angle))
        answerDialog("")
        // With Roof pitch kept, the unnamed angle is the second one and is numbered 2.
        assertTrue(root.shows(activity.getString(R.string.pr_angle_default, 2)))

        root.tap("Roof pitch")
        answerDialog(null)
        // Pressing the positive button in the dialog opened by tapping the saved name removes that
        // angle.
        assertTrue(!root.shows("Roof pitch"))
        root.tap(activity.getString(R.string.pr_angle_default, 2))
        answerDialog(null)
        assertTrue(root.shows(activity.getString(R.string.pr_nothing_saved)))
    }

    @Test
    fun withoutAMotionSensorTheScreenSaysSo() {
        val activity = Robolectric.buildActivity(ProtractorActivity::class.java).setup().get()
        assertTrue(activity.window.decorView.shows(activity.getString(R.string.pr_no_sensor)))
    }

    @Test
    fun theReadingIsTheMeanOfTheLatestSamplesRoundedAsShown() {
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // The controller is built without an activity, with an empty lambda as its callback.
        val controller = SensorProtractorController(app) {}
        controller.start()
        // Lying on its side first; ten upright samples then push that one out of the window.
        gravity(9.81f, 0f)
        // After one side sample and WINDOW upright samples, the mean is 90 only if the side sample
        // has left the window.
        repeat(SensorProtractorController.WINDOW) { gravity(0f, 9.81f) }
        assertEquals(90f, controller.averageDegrees(), 0.001f)
        // 89.97° shows as 90.0°, and so is a right angle.
        controller.restart()
        gravity(0.005f, 9.81f)
        // atan2 of 9.81 over 0.005 is about 89.97°. The exact 90f shows that the degrees are
        // rounded to one decimal before they are returned, and the type is taken from that rounded
        // value.
        assertEquals(90f, controller.current().degrees, 0f)
        assertEquals("Right", controller.current().type)
        // Turned past upright, the edge reads from the other side.
        controller.restart()
        gravity(-9.81f, 0f)
        // A mean of 180, within 0.001, holds only if restart() emptied the window of the earlier
        // upright sample.
        assertEquals(180f, controller.current().degrees, 0.001f)
        // Stops the controller started above.
        controller.stop()
    }
}
