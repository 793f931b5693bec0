/*
 * Exercises the BMI screen under Robolectric, finding each input by its label string and reading
 * back what the decor view shows. The first test covers metric and then imperial input, the
 * category and the healthy-weight range, the history entry written on pause, and the refusal of a
 * negative weight. The second test uses real text measurement to check that a long status message
 * wraps while its label stays on one line.
 */
package com.norvolio.smarttools.tools

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.field
import com.norvolio.smarttools.fieldBox
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class BmiActivityTest {

    @Test
    fun metricAndImperialGiveTheBmiAndANegativeWeightIsRefused() {
        // The controller is kept so that the activity can be paused later, and pausing is what
        // writes the history entry.
        val controller = Robolectric.buildActivity(BmiActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        val height = activity.getString(R.string.calc_bmi_height)
        val weight = activity.getString(R.string.calc_bmi_weight)

        // Metric is picked explicitly, so the cm and kg readings hold whichever unit system the
        // screen opened in.
        root.findText(activity.getString(R.string.calc_bmi_units_metric))!!.performClick()
        root.field(height).setText("170")
        root.field(weight).setText("65")
        // 65 / 1.7² = 22.49; the healthy weights are 18.5 and 24.9 times 1.7².
        assertTrue(root.shows("22.5"))
        assertTrue(root.shows(activity.getString(R.string.calc_bmi_cat_normal)))
        assertTrue(root.shows(activity.getString(R.string.calc_bmi_range_value, "53.5", "72", "kg")))
        controller.pause()
        // The first stored entry is read as the newest one.
        val entry = HistoryStore.get(activity).entries().first()
        assertEquals("BMI Calculator", entry.toolId)
        assertEquals("170 cm · 65 kg", entry.summary)
        assertEquals("BMI 22.5 · Normal", entry.result)

        // 70 in = 177.8 cm and 154 lb = 69.85 kg: 69.85 / 1.778² = 22.1.
        root.findText(activity.getString(R.string.calc_bmi_units_imperial))!!.performClick()
        root.field(height).setText("70")
        root.field(weight).setText("154")
        assertTrue(root.shows("22.1"))

        // A negative weight must put the positive-number error under the weight field and take the
        // earlier 22.1 result off the screen.
        root.field(weight).setText("-5")
        assertTrue(root.fieldBox(weight).shows(activity.getString(R.string.err_positive)))
        assertFalse(root.shows("22.1"))
    }

    /** Native graphics, so text is measured as drawn. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aLongStatusWrapsBesideItsLabel() {
        val activity = Robolectric.buildActivity(BmiActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.findText(activity.getString(R.string.calc_bmi_units_imperial))!!.performClick()
        root.field(activity.getString(R.string.calc_bmi_height)).setText("70")
        root.field(activity.getString(R.string.calc_bmi_weight)).setText("154")
        // Idling the main looper runs any pending layout, so lineCount reflects the measured text.
        shadowOf(Looper.getMainLooper()).idle()
        val status = root.findText(activity.getString(R.string.calc_bmi_status))!!
        assertEquals(1, status.lineCount)
        // The message is taken as the second child of the status label's parent, so reordering
        // that row's children breaks this lookup.
        val message = (status.parent as ViewGroup).getChildAt(1) as TextView
        assertTrue(message.lineCount > 1)
    }
}
