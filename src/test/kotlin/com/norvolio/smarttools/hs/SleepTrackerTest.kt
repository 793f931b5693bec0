/*
 * Logs a night through the Sleep Tracker's dialog with its default times, then checks the stored
 * session, the score line, and the week tab's average and chart.
 */
package com.norvolio.smarttools.hs

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.tools.SleepTrackerActivity
import com.norvolio.smarttools.view.BarChartView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

/** The Sleep Tracker screen: logging a night and the week it adds to. */
@RunWith(RobolectricTestRunner::class)
class SleepTrackerTest {

    @Test
    fun loggedNightIsScoredAndCountsInTheWeek() {
        val activity = Robolectric.buildActivity(SleepTrackerActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertNotNull(root.findText(activity.getString(R.string.hl_sleep_none)))

        root.findText(activity.getString(R.string.hl_sleep_log))!!.performClick()
        // The dialog starts at 23:00 to 07:00: eight hours, the goal.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button's result is handled through the main looper, so idling lets it save.
        shadowOf(Looper.getMainLooper()).idle()
        // Sessions are keyed by today's epoch day; 1380 is 23:00 and 420 is 7:00, in minutes from
        // midnight.
        assertEquals(1380 to 420, HealthLog.sleepSessions(activity)[LocalDate.now().toEpochDay()])
        // Eight hours meets the goal, so the score is the full 100.
        assertNotNull(root.findText(activity.getString(R.string.hl_sleep_score, "Good sleep", 100)))

        root.findText(activity.getString(R.string.hl_sleep_tab_week))!!.performClick()
        // The week shows the one night as 8.0 hours.
        assertNotNull(root.findText("8.0"))
        assertEquals(1, root.descendants().filterIsInstance<BarChartView>().size)
    }
}
