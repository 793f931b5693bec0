/*
 * Tests the home maintenance screen, its task store and its reminder receiver under Robolectric.
 * Tasks are seeded through HomeMaintStore.upsert or entered through the add sheet. Results are
 * then read back from the store, the views, the shadow alarm manager and the shadow notification
 * manager. tap climbs from a label to its clickable ancestor and idles the main looper, so dialogs
 * and posted work have settled before the next check.
 */
package com.norvolio.smarttools.hm

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.receiver.HomeMaintReminderReceiver
import com.norvolio.smarttools.tools.HomeMaintenanceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeMaintenanceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000.
     */
    private val day = 86_400_000L

    // The store keeps one preferences object for the process, and every app start arms its tasks,
    // so each test starts and ends with no tasks.
    @Before @After
    fun clear() = HomeMaintStore.all(app).forEach { HomeMaintStore.delete(app, it.id) }

    /**
     * Runs everything queued on the main looper, such as dialog shows and posted clicks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tap(root: View, label: String) {
        // The label may sit inside a clickable row, so the search climbs the parents to the first
        // view with a click listener; first throws if none has one.
        generateSequence(root.findText(label) as View?) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idle()
    }

    /**
     * Root of the most recently shown dialog, where both the add form and the unlock offer appear.
     */
    private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * A 30-day interval with the last argument 31 days back makes every task built here one day
     * overdue. The task upsert returns carries the id that the later tests fire the receiver with.
     */
    private fun task(name: String, notify: Boolean = true) =
        HomeMaintStore.upsert(app, MaintTask(0, name, 30, null, notify, "", System.currentTimeMillis() - 31 * day))

    @Test
    fun addedTaskIsListedAndMarkingItDoneArmsTheNextReminder() {
        val activity = Robolectric.buildActivity(HomeMaintenanceActivity::class.java).setup().get()
        val root = activity.window.decorView
        tap(root, app.getString(R.string.hm_add))
        // The first field is the name and the second the interval in days.
        val fields = sheet().descendants().filterIsInstance<EditText>()
        fields[0].setText("Clean AC filter")
        fields[1].setText("30")
        tap(sheet(), app.getString(R.string.hm_save))

        val saved = HomeMaintStore.all(app).single()
        assertEquals(30, saved.intervalDays)
        assertNotNull(root.findText("Clean AC filter"))

        // The done control is found by its content description rather than by any text.
        root.descendants().first { it.contentDescription == app.getString(R.string.hm_mark_done) }.performClick()
        val done = HomeMaintStore.get(app, saved.id)!!
        assertNotNull(done.lastDoneMillis)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // Marking the task done schedules its next reminder exactly at the new due time.
        assertEquals(done.nextDueMillis, alarm.triggerAtTime)
    }

    @Test
    fun freeUserAtTheCapIsOfferedTheRewardedUnlockAndBadInputKeepsTheForm() {
        // Fills the free allowance before the screen opens.
        repeat(HomeMaintStore.FREE_MAX_TASKS) { task("Task $it") }
        val root = Robolectric.buildActivity(HomeMaintenanceActivity::class.java).setup().get().window.decorView
        tap(root, app.getString(R.string.hm_add))
        // At the cap the add button offers the unlock instead of the form.
        assertNotNull(sheet().findText(app.getString(R.string.hm_unlock_title)))

        HomeMaintStore.delete(app, HomeMaintStore.all(app).first().id)
        tap(root, app.getString(R.string.hm_add))
        sheet().descendants().filterIsInstance<EditText>()[0].setText("Gutters")
        // The interval field is left empty, so saving is refused with a toast and nothing is
        // stored; the count stays one below the cap.
        tap(sheet(), app.getString(R.string.hm_save))
        assertEquals(app.getString(R.string.hm_need_fields), ShadowToast.getTextOfLatestToast())
        assertEquals(HomeMaintStore.FREE_MAX_TASKS - 1, HomeMaintStore.all(app).size)
    }

    @Test
    fun dueAndOverdueCountCalendarDays() {
        val now = System.currentTimeMillis()
        HomeMaintStore.upsert(app, MaintTask(0, "Filter", 7, null, false, "", now))
        HomeMaintStore.upsert(app, MaintTask(0, "Gutters", 30, null, false, "", now - 33 * day))
        val root = Robolectric.buildActivity(HomeMaintenanceActivity::class.java).setup().get().window.decorView
        // Filter: a 7-day interval counted from now is due in 7 days.
        assertNotNull(root.findText(app.getString(R.string.hm_due_in, 7)))
        // Gutters: a 30-day interval counted from 33 days back was due 3 days ago.
        assertNotNull(root.findText(app.getString(R.string.hm_overdue, 3)))
    }

    @Test
    fun dueAlarmPostsANotificationOnlyForATaskThatStillNotifies() {
        // Posting notifications needs this runtime permission on recent Android versions; with it
        // granted, an empty list can only come from the receiver's own choice.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val loud = task("Water heater")
        val quiet = task("Smoke alarm", notify = false)
        val receiver = HomeMaintReminderReceiver()
        // The receiver is called directly with the fire action and a task id, as a delivered alarm
        // would call it.
        fun fire(id: Long) = receiver.onReceive(app, Intent(HomeMaintReminderReceiver.ACTION_FIRE).putExtra("id", id))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        fire(quiet.id)
        // An id with no stored task posts nothing.
        fire(999)
        assertTrue(notifications.allNotifications.isEmpty())
        fire(loud.id)
        val posted = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.hm_notif_title, "Water heater"),
            posted.extras.getString(android.app.Notification.EXTRA_TITLE))
        // The id checked is 9300 plus the task id, and the quiet task has no notification under
        // it.
        assertNull(notifications.getNotification(9300 + quiet.id.toInt()))
    }
}
