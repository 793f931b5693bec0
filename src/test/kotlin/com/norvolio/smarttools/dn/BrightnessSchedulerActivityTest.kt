/*
 * Tests the brightness scheduler screen, its store and its alarm receiver. A schedule added
 * through the dialog must be saved, listed and armed with an alarm for `ACTION_APPLY`. A form with
 * no days is refused, and a schedule switched off stays off when edited. The receiver writes the
 * system brightness only while the store's master switch is on. `nextStart` picks the earliest
 * enabled start strictly after a given time. Without the write-settings grant, the provider leaves
 * brightness as it was.
 */
package com.norvolio.smarttools.dn

import android.app.AlarmManager
import android.app.AppOpsManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.BrightnessStore
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.receiver.BrightnessScheduleReceiver
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.BrightnessSchedulerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class BrightnessSchedulerActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each read wraps the alarm service as it is at that moment.
     */
    private val alarms get() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /**
     * Each schedule runs one hour from `fromMinutes` (minutes after midnight) at 25 % with no
     * fade. Days are numbered 1 for Monday through 7 for Sunday, as the `nextStart` test below
     * uses them.
     */
    private fun schedule(id: Long, fromMinutes: Int, days: Set<Int>, enabled: Boolean = true) =
        BrightnessSchedule(id, "S$id", fromMinutes, fromMinutes + 60, 25, days, fadeTransition = false, enabled = enabled)

    @Test
    fun aScheduleAddedOnTheScreenIsSavedListedAndArmed() {
        val activity = Robolectric.buildActivity(BrightnessSchedulerActivity::class.java).setup().get()
        activity.window.decorView.findText(activity.getString(R.string.bs_add))!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val form = dialog.window!!.decorView
        // The first `EditText` is taken as the name field and the first `TimePicker` as the start
        // time.
        form.descendants().filterIsInstance<EditText>().first().setText("Night")
        form.descendants().filterIsInstance<TimePicker>().first().apply { hour = 22; minute = 30 }
        // `single` makes the test fail if the form ever holds more than one slider.
        form.descendants().filterIsInstance<SeekBar>().single().progress = 20
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The store is one object for the whole run, so earlier tests' schedules may still be there.
        val saved = BrightnessStore.get(context).schedules().single { it.name == "Night" }
        assertEquals("Night", saved.name)
        assertEquals(22 * 60 + 30, saved.fromMinutes)
        assertEquals(20, saved.brightnessPct)
        // No day boxes were touched, so the new schedule has all seven days.
        assertEquals((1..7).toSet(), saved.days)
        assertTrue(activity.window.decorView.shows("Night"))
        assertTrue(activity.window.decorView.shows("20%"))
        // Only the action of the next alarm's `PendingIntent` is checked, not when the alarm
        // fires.
        assertEquals(BrightnessScheduleReceiver.ACTION_APPLY, alarms.nextScheduledAlarm!!.operation.let { shadowOf(it).savedIntent.action })
    }

    @Test
    fun aScheduleWithNoDaysIsRefused() {
        val before = BrightnessStore.get(context).schedules().size
        val activity = Robolectric.buildActivity(BrightnessSchedulerActivity::class.java).setup().get()
        activity.window.decorView.findText(activity.getString(R.string.bs_add))!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Unchecking every `CheckBox` on the form leaves the schedule with no days.
        dialog.window!!.decorView.descendants().filterIsInstance<CheckBox>().forEach { it.isChecked = false }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A refused save keeps the dialog open and stores nothing.
        assertTrue(dialog.isShowing)
        assertEquals(before, BrightnessStore.get(context).schedules().size)
    }

    @Test
    fun aScheduleSwitchedOffStaysOffWhenItIsEditedAndSaved() {
        // Id 0 is passed in, and the id the store gave the schedule is read from `upsert`'s return
        // value.
        val saved = BrightnessStore.get(context).upsert(schedule(0, 120, setOf(2)).copy(name = "Toggled"))
        val activity = Robolectric.buildActivity(BrightnessSchedulerActivity::class.java).setup().get()
        // The card is taken as the name label's grandparent.
        val card = activity.window.decorView.findText("Toggled")!!.parent.parent as View
        // The switch turns the schedule off. Tapping the card then opens the edit dialog, and
        // saving there must not turn it back on.
        card.descendants().filterIsInstance<SwitchCompat>().single().performClick()
        card.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertFalse(BrightnessStore.get(context).schedules().single { it.id == saved.id }.enabled)
    }

    @Test
    fun theAlarmSetsTheScheduledLevelOnlyWhileSchedulesRun() {
        val store = BrightnessStore.get(context)
        val saved = store.upsert(schedule(0, 60, setOf(1)))
        val fire = Intent(BrightnessScheduleReceiver.ACTION_APPLY).putExtra(BrightnessScheduleReceiver.EXTRA_ID, saved.id)
        // The brightness starts at 200, so any write by the receiver is visible.
        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 200)

        // With the master switch off, the receiver must leave 200 alone.
        store.setMasterEnabled(false)
        BrightnessScheduleReceiver().onReceive(context, fire)
        assertEquals(200, Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS))

        store.setMasterEnabled(true)
        BrightnessScheduleReceiver().onReceive(context, fire)
        // 25 % of 255 is 63.75, stored as 64.
        assertEquals(64, Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
    }

    @Test
    fun theNextStartIsTheEarliestEnabledDayAndTimeStrictlyAfterNow() {
        // Wednesday 15 May 2024, 21:00.
        val now = LocalDateTime.of(2024, 5, 15, 21, 0)
        // Days 1 and 3 are Monday and Wednesday.
        val mondays = schedule(1, 21 * 60, setOf(1, 3))
        val off = schedule(2, 21 * 60 + 30, setOf(3), enabled = false)
        // 21:00 today has just begun, so Monday's comes next; the disabled one never counts.
        assertEquals(mondays to LocalDateTime.of(2024, 5, 20, 21, 0),
            BrightnessScheduleReceiver.nextStart(listOf(mondays, off), now))
        // A Wednesday start later the same evening beats the following Monday.
        val later = schedule(3, 23 * 60, setOf(3))
        assertEquals(later to LocalDateTime.of(2024, 5, 15, 23, 0),
            BrightnessScheduleReceiver.nextStart(listOf(mondays, off, later), now))
        // A list with only disabled schedules gives null.
        assertNull(BrightnessScheduleReceiver.nextStart(listOf(off), now))
    }

    @Test
    fun withoutTheGrantTheScreenAsksForItAndTheLevelStays() {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // `MODE_ERRORED` for the write-settings op means the app holds no grant.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.packageName, AppOpsManager.MODE_ERRORED)
        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 200)
        val activity = Robolectric.buildActivity(BrightnessSchedulerActivity::class.java).setup().get()
        // The grant button sends the person to the system write-settings screen.
        activity.window.decorView.findText(activity.getString(R.string.bs_grant_access))!!.performClick()
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Calling the provider directly must not change the brightness either.
        AndroidBrightnessProvider(activity).setBrightnessPct(10)
        assertEquals(200, Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
    }
}
