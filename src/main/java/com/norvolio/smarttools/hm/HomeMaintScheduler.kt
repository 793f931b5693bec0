package com.norvolio.smarttools.hm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.norvolio.smarttools.receiver.HomeMaintReminderReceiver

object HomeMaintScheduler {

    private fun alarmManager(c: Context) =
        c.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /** True when the system can fire exact alarms (always on API < 31). */
    fun canScheduleExact(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager(c).canScheduleExactAlarms()

    private fun pendingIntent(c: Context, id: Long): PendingIntent {
        // PendingIntent matching ignores extras, so cancel finds this alarm only through the same
        // receiver, action and requestCode.
        val intent = Intent(c, HomeMaintReminderReceiver::class.java)
            .setAction("com.norvolio.smarttools.homemaint.FIRE")
            .putExtra("id", id)
        // Stable requestCode per task id so schedule/cancel target the same intent.
        return PendingIntent.getBroadcast(
            c,
            id.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun schedule(c: Context, t: MaintTask) {
        // Clearing any existing alarm first means a task with notify off ends up with none, and a
        // rescheduled task never keeps a stale time.
        cancel(c, t.id)
        if (!t.notify) return
        setAlarm(c, pendingIntent(c, t.id), t.nextDueMillis)
    }

    /** Exact alarm if permitted, otherwise an inexact one; failures are ignored. */
    private fun setAlarm(c: Context, pi: PendingIntent, at: Long) {
        val am = alarmManager(c)
        try {
            // On API 31+ exact alarms need permission; any failure is swallowed, leaving the task
            // without an alarm.
            if (canScheduleExact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        } catch (_: Throwable) {
        }
    }

    fun cancel(c: Context, id: Long) {
        alarmManager(c).cancel(pendingIntent(c, id))
    }

    /** Re-register the alarms of all stored tasks. */
    fun rescheduleAll(c: Context) {
        for (t in HomeMaintStore.all(c)) schedule(c, t)
    }
}
