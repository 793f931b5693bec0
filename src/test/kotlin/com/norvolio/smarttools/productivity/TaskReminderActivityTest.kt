/*
 * Checks task reminders end to end. The task screen saves a task, TaskStore holds it, AlarmManager
 * is armed for its due time, and TaskReminderReceiver notifies and moves repeating tasks on.
 * Alarms and notifications are read through Robolectric's shadows, and each alarm's PendingIntent
 * is opened to find the task id it carries. Tests that skip the screen upsert tasks with id 0 and
 * then use the id on the task that upsert returns.
 */
package com.norvolio.smarttools.productivity

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.TaskStore
import com.norvolio.smarttools.pd.Priority
import com.norvolio.smarttools.pd.Task
import com.norvolio.smarttools.receiver.TaskReminderReceiver
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.TaskReminderActivity
import com.norvolio.smarttools.tools.TaskReminders
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskReminderActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * One shadow of the app's AlarmManager lets every test read the alarms scheduled so far.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Test
    fun aDailyTaskIsSavedListedForTodayAndArmedThenTickedOnToTomorrow() {
        val activity = Robolectric.buildActivity(TaskReminderActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.pd_task_tab_new))
        // Saving with an empty title is refused with a toast before anything is stored.
        root.tap(activity.getString(R.string.pd_task_save))
        assertEquals(activity.getString(R.string.pd_task_need_title), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())

        root.type(activity.getString(R.string.pd_task_task), "Water the plants")
        root.tap(activity.getString(R.string.pd_task_priority_high))
        root.tap(activity.getString(R.string.pd_task_daily))
        root.tap(activity.getString(R.string.pd_task_save))

        val task = TaskStore.all(activity).single()
        assertEquals(Priority.HIGH, task.priority)
        // Daily selects all seven weekdays, numbered 1 to 7.
        assertEquals((1..7).toSet(), task.repeatDays)
        assertTrue(root.allText(), root.shows("Water the plants"))
        // The alarm fires at the task's due time, and its PendingIntent carries the task id under
        // EXTRA_TASK_ID. -1 is only the default for a missing extra.
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(task.dueEpochMillis, alarm.triggerAtTime)
        assertEquals(task.id, shadowOf(alarm.operation).savedIntent.getLongExtra(TaskReminders.EXTRA_TASK_ID, -1))

        // Marking a repeating task done moves its due time on by one day (24 × 3,600,000 ms) and
        // leaves it open.
        root.tapDescribed(activity.getString(R.string.pd_task_mark_done))
        val moved = TaskStore.get(activity, task.id)!!
        assertEquals(task.dueEpochMillis + 24 * 3600_000L, moved.dueEpochMillis)
        assertTrue(!moved.done)
    }

    @Test
    fun theAlarmNotifiesAndMovesARepeatingTaskOn() {
        // The due time is already past, so the next occurrence can only fall on a later day.
        val due = System.currentTimeMillis() - 1000
        val task = TaskStore.upsert(app, Task(0, "Stretch", due, Priority.LOW, (1..7).toSet(), notify = true, done = false))
        // The receiver is called directly with the remind action and task id, as the alarm's
        // intent carries them.
        TaskReminderReceiver().onReceive(app, Intent(TaskReminders.ACTION_REMIND).putExtra(TaskReminders.EXTRA_TASK_ID, task.id))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Stretch", shadowOf(posted).contentText)
        // The receiver both stores the next due time, one day later, and arms a new alarm for it.
        assertEquals(due + 24 * 3600_000L, TaskStore.get(app, task.id)!!.dueEpochMillis)
        assertEquals(due + 24 * 3600_000L, alarms.nextScheduledAlarm!!.triggerAtTime)
    }

    @Test
    fun aDoneOrSilentTaskStaysQuietAndARestartArmsTheRest() {
        val later = System.currentTimeMillis() + 3600_000L
        val done = TaskStore.upsert(app, Task(0, "Done", later, Priority.LOW, emptySet(), notify = true, done = true))
        TaskStore.upsert(app, Task(0, "Silent", later, Priority.LOW, emptySet(), notify = false, done = false))
        val open = TaskStore.upsert(app, Task(0, "Open", later + 60_000, Priority.LOW, emptySet(), notify = true, done = false))
        // A reminder for a task already marked done posts no notification.
        TaskReminderReceiver().onReceive(app, Intent(TaskReminders.ACTION_REMIND).putExtra(TaskReminders.EXTRA_TASK_ID, done.id))
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())

        // After a boot broadcast only one alarm is armed, for Open. Done is finished, and Silent
        // has notify off.
        TaskReminderReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(listOf(open.dueEpochMillis), alarms.scheduledAlarms.map { it.triggerAtTime })
    }

    @Test
    fun editingATaskDueOnAnotherDayShowsTheWholeDate() {
        // The due time is 09:00 on 5 March 2024 in the device's zone, and the editor is expected
        // to print it as Mar 5, 2024.
        val due = LocalDate.of(2024, 3, 5).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        TaskStore.upsert(app, Task(0, "Dentist", due, Priority.LOW, emptySet(), notify = false, done = false))
        val activity = Robolectric.buildActivity(TaskReminderActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Dentist is reached through the All tab.
        root.tap(activity.getString(R.string.pd_task_tab_all))
        root.tap("Dentist")
        assertTrue(root.allText(), root.shows("Mar 5, 2024"))
    }
}
