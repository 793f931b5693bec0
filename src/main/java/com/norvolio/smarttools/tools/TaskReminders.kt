package com.norvolio.smarttools.tools

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.norvolio.smarttools.data.TaskStore
import com.norvolio.smarttools.pd.Task
import com.norvolio.smarttools.receiver.TaskReminderReceiver
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * When the Task Reminder's tasks fall due, and their alarms: one AlarmManager alarm per task, for
 * its next due time, that [TaskReminderReceiver] turns into a notification. Repeat days are ISO
 * weekday numbers, 1 for Monday to 7 for Sunday.
 */
object TaskReminders {
    const val ACTION_REMIND = "com.norvolio.smarttools.task.REMIND"
    const val EXTRA_TASK_ID = "taskId"

    /** Whether [task] is on [day]: a one-off task on its due date, a repeating one on each of its days from then on. */
    fun occursOn(task: Task, day: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Boolean {
        val dueDay = Instant.ofEpochMilli(task.dueEpochMillis).atZone(zone).toLocalDate()
        return if (task.repeatDays.isEmpty()) dueDay == day
        else !day.isBefore(dueDay) && day.dayOfWeek.value in task.repeatDays
    }

    /**
     * The first time after [afterMillis] at the task's time of day on one of its repeat days, or
     * null for a task that doesn't repeat.
     */
    fun nextOccurrence(task: Task, afterMillis: Long, zone: ZoneId = ZoneId.systemDefault()): Long? {
        if (task.repeatDays.isEmpty()) return null
        val due = Instant.ofEpochMilli(task.dueEpochMillis).atZone(zone)
        val after = Instant.ofEpochMilli(afterMillis).atZone(zone)
        var day = maxOf(due.toLocalDate(), after.toLocalDate())
        // A week and a day covers every weekday even when today's time has passed.
        repeat(8) {
            val at = day.atTime(due.toLocalTime()).atZone(zone)
            if (day.dayOfWeek.value in task.repeatDays && at.isAfter(after)) return at.toInstant().toEpochMilli()
            day = day.plusDays(1)
        }
        return null
    }

    /**
     * Ticks [task] off. A repeating task moves on to its next occurrence instead, so it is waiting
     * on its next day; a one-off task is marked done and its alarm cancelled.
     */
    fun complete(c: Context, task: Task, now: Long = System.currentTimeMillis()) {
        val next = nextOccurrence(task, maxOf(now, task.dueEpochMillis))
        if (next != null) {
            arm(c, TaskStore.upsert(c, task.copy(dueEpochMillis = next, done = false)), now)
        } else {
            TaskStore.setDone(c, task.id, true)
            cancel(c, task.id)
        }
    }

    /**
     * Sets [task]'s alarm for its next due time, replacing any earlier one; a task that is done,
     * doesn't notify or has no time ahead gets none.
     */
    fun arm(c: Context, task: Task, now: Long = System.currentTimeMillis()) {
        cancel(c, task.id)
        if (!task.notify || task.done) return
        val at = if (task.dueEpochMillis > now) task.dueEpochMillis else nextOccurrence(task, now) ?: return
        // Failures to arm the alarm are ignored, as for the other reminders.
        runCatching { am(c).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(c, task.id)) }
    }

    fun cancel(c: Context, taskId: Long) = am(c).cancel(pending(c, taskId))

    /** Every task's alarm again, as after a restart, when the system has dropped them all. */
    fun armAll(c: Context) = TaskStore.all(c).forEach { arm(c, it) }

    private fun am(c: Context) = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /** One request code per task, so each task's alarm replaces only its own. */
    private fun pending(c: Context, taskId: Long): PendingIntent {
        val intent = Intent(c, TaskReminderReceiver::class.java).setAction(ACTION_REMIND).putExtra(EXTRA_TASK_ID, taskId)
        return PendingIntent.getBroadcast(c, (taskId % Int.MAX_VALUE).toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
