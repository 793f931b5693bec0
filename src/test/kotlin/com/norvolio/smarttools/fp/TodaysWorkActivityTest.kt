/*
 * Checks the daily work and reminders screen. One test logs a day's work against an existing crop.
 * Another uses the hub's reminder quick-add to set a reminder for a date and time and then mark it
 * done. start passes a quick-add mode only when one is given, and results are read back from
 * FarmStore and from FarmMath's today's-work and upcoming-reminder lists.
 */
package com.norvolio.smarttools.fp

import android.content.Intent
import com.norvolio.smarttools.R
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.FarmHubActivity
import com.norvolio.smarttools.tools.TodaysWorkActivity
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodaysWorkActivityTest {

    @Before
    fun setUp() = resetFarmStore()

    private fun start(mode: String? = null): TodaysWorkActivity {
        val intent = Intent(app, TodaysWorkActivity::class.java)
        mode?.let { intent.putExtra(FarmHubActivity.EXTRA_QUICK_ADD, it) }
        return Robolectric.buildActivity(TodaysWorkActivity::class.java, intent).setup().get()
    }

    @Test
    fun todaysWorkIsLoggedAgainstACrop() {
        FarmStore.upsertCrop(app, Crop(0, "Cotton", "", 0, "", 0))
        val activity = start()
        activity.root.tap(activity.getString(R.string.fp_add_work_button))
        activity.root.tap(activity.getString(R.string.fp_work_spraying))
        activity.root.tap(activity.getString(R.string.fp_crop))
        // The crop field opens a dialog that lists the stored crops; the crop is picked there by
        // name.
        latestDialogRoot().tap("Cotton")
        activity.root.type(activity.getString(R.string.fp_worker), "Mohan")
        activity.root.type(activity.getString(R.string.fp_cost), "300")
        activity.root.tap(activity.getString(R.string.fp_save))

        // The entry was logged today, so it is the one item in FarmMath.todaysWork.
        val work = FarmMath.todaysWork(activity).single()
        assertEquals(WorkType.SPRAYING, work.type)
        // The work links to the crop through the crop's stored id.
        assertEquals(FarmStore.crops(activity).single().id, work.cropId)
        assertEquals(300L, work.cost)
        assertTrue(activity.root.shows(activity.getString(R.string.fp_today)))
        // The row subtitle joins the crop name and the worker with a middle dot.
        assertTrue(activity.root.shows("Cotton · Mohan"))
    }

    @Test
    fun aReminderFromTheHubIsSetForItsDayAndTimeAndMarkedDone() {
        val activity = start(FarmHubActivity.QUICK_ADD_REMINDER)
        activity.root.tap(activity.getString(R.string.fp_rem_harvest))
        activity.root.type(activity.getString(R.string.fp_reminder_title), "Cut the wheat")
        activity.root.tap(activity.getString(R.string.fp_due_date))
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        // Calendar months count from 0, but answerDate takes them from 1, hence the + 1.
        answerDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH))
        activity.root.tap(activity.getString(R.string.fp_due_time))
        answerTime(6, 30)
        activity.root.tap(activity.getString(R.string.fp_save))

        val reminder = FarmStore.reminders(activity).single()
        assertEquals(ReminderType.HARVEST, reminder.type)
        val due = Calendar.getInstance().apply { timeInMillis = reminder.dueMillis }
        // The date is checked by day of year and the time by minutes of the day, 6 × 60 + 30 =
        // 390, so both picks must have reached dueMillis.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR))
        assertEquals(6 * 60 + 30, due.get(Calendar.HOUR_OF_DAY) * 60 + due.get(Calendar.MINUTE))
        // While it is open, the reminder is the only item upcomingReminders returns.
        assertEquals(listOf(reminder), FarmMath.upcomingReminders(activity, 3))

        activity.root.tap(activity.getString(R.string.fp_mark_done))
        // Marking it done sets the flag, drops it from the upcoming list and hides the mark-done
        // action.
        assertTrue(FarmStore.reminders(activity).single().done)
        assertTrue(FarmMath.upcomingReminders(activity, 3).isEmpty())
        assertFalse(activity.root.shows(activity.getString(R.string.fp_mark_done)))
    }

    @Test
    fun aReminderNeedsATitle() {
        val activity = start(FarmHubActivity.QUICK_ADD_REMINDER)
        // A reminder saved with no title is refused with the name-required error.
        activity.root.tap(activity.getString(R.string.fp_save))
        assertTrue(activity.root.shows(activity.getString(R.string.fp_name_required)))
        assertTrue(FarmStore.reminders(activity).isEmpty())
    }
}
