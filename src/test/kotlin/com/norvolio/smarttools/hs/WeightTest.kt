/*
 * Drives the weight tracker screen under Robolectric and checks the numbers it shows, along with
 * the month-change function behind one of them. The first test seeds an old entry straight into
 * HealthLog and opens the screen. It then saves height and goal, logs today's weight by tapping
 * labelled controls, and reads both the stored log and the rendered text. The second test checks
 * that an out-of-range weight brings an error and stores nothing. The third calls
 * WeightMath.monthDelta directly with entries built by hand.
 */
package com.norvolio.smarttools.hs

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.tools.WeightTrackerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

/** The Weight Tracker screen and the weight math it shows. */
@RunWith(RobolectricTestRunner::class)
class WeightTest {

    /** The input under the field label [label]. */
    private fun View.field(label: String): EditText =
        (findText(label)!!.parent as ViewGroup).descendants().filterIsInstance<EditText>().single()

    @Test
    fun loggedWeightWithHeightAndGoalShowsBmiProgressAndMonthChange() {
        val app = RuntimeEnvironment.getApplication()
        // Entries are keyed by epoch day. This one sits 40 days back, so it is the month-old
        // baseline, and the assertions also expect it as the starting weight for progress.
        val today = LocalDate.now().toEpochDay()
        HealthLog.weightAdd(app, 84.0, today - 40)

        val activity = Robolectric.buildActivity(WeightTrackerActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.field(activity.getString(R.string.hl_weight_height)).setText("180")
        root.field(activity.getString(R.string.hl_weight_goal_field)).setText("76")
        // Height and goal are saved before the weight is logged, and the BMI and progress lines
        // below need both: 80 / 1.8² ≈ 24.69 shows as 24.7, and (84 − 80) / (84 − 76) gives 50%.
        root.findText(activity.getString(R.string.hl_save))!!.performClick()
        root.field(activity.getString(R.string.hl_weight_today)).setText("80")
        root.findText(activity.getString(R.string.hl_weight_log))!!.performClick()

        assertEquals(80.0, HealthLog.weightLatest(activity)!!.kg, 0.0)
        assertNotNull(root.findText(activity.getString(R.string.hl_weight_month_change, "-4 kg")))
        // 80 kg at 180 cm.
        assertNotNull(root.findText("BMI 24.7 · Healthy"))
        // Half of the way from 84 kg to 76 kg.
        assertNotNull(root.findText("50%"))
    }

    @Test
    fun implausibleWeightIsRefusedWithAMessage() {
        val activity = Robolectric.buildActivity(WeightTrackerActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.field(activity.getString(R.string.hl_weight_today)).setText("0")
        root.findText(activity.getString(R.string.hl_weight_log))!!.performClick()
        assertNotNull(root.findText(activity.getString(R.string.hl_weight_err_weight)))
        // Besides the message, the log must stay empty, so a refused weight is never stored.
        assertTrue(HealthLog.weightAll(activity).isEmpty())
    }

    @Test
    fun monthChangeMeasuresFromTheNewestEntryAMonthBack() {
        val today = LocalDate.of(2026, 5, 31)
        // Newest first, as the screen passes them.
        val entries = listOf(
            today to 70.0,
            today.minusDays(20) to 71.0,
            today.minusDays(35) to 72.5,
            today.minusDays(90) to 80.0,
        )
        // The 35-day entry is the newest one past the month mark, so the delta is 70 − 72.5; the
        // 90-day entry plays no part.
        assertEquals(-2.5, WeightMath.monthDelta(entries, today)!!, 1e-9)
        // Nothing a month old yet: the oldest entry stands in.
        assertEquals(-1.0, WeightMath.monthDelta(entries.take(2), today)!!, 1e-9)
        // A single entry has nothing to compare with, so the result is null.
        assertNull(WeightMath.monthDelta(entries.take(1), today))
    }
}
