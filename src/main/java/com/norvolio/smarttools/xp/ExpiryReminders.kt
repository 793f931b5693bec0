package com.norvolio.smarttools.xp

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.norvolio.smarttools.R
import com.norvolio.smarttools.receiver.ExpiryReminderReceiver
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Daily due-today digest: one exact alarm at the configured time (moved out
 * of quiet hours) that fires [ExpiryReminderReceiver], which builds its text
 * with [digestText]. Null text means nothing is due.
 */
object ExpiryReminders {

    const val ACTION_DIGEST = "com.norvolio.smarttools.expiry.DIGEST"

    private const val RC_DIGEST = 81

    private fun alarmManager(c: Context) =
        c.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * The fixed request code, target and action mean every call yields the same PendingIntent, so
     * arm replaces any earlier alarm and sync's cancel hits it.
     */
    private fun pending(c: Context): PendingIntent =
        PendingIntent.getBroadcast(
            c,
            RC_DIGEST,
            Intent(c, ExpiryReminderReceiver::class.java).setAction(ACTION_DIGEST),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** (Re)arm the next occurrence of the digest time, quiet-hours-aware. */
    fun arm(c: Context) {
        // Any failure from the alarm service is swallowed, which leaves the digest unarmed rather
        // than throwing to the caller.
        runCatching {
            // This is a one-shot alarm, so each call schedules only the next occurrence.
            alarmManager(c).setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                nextDigestAt(c),
                pending(c),
            )
        }
    }

    /**
     * Today's teaser text, or null when nothing is due.
     * Up to three not-yet-expired items are named; overdue items collapse to one count.
     */
    fun digestText(c: Context, today: LocalDate = LocalDate.now()): String? {
        val due = ExpiryStore.dueToday(c, today)
        if (due.isEmpty()) return null
        val overdue = due.count { ExpiryMath.daysLeft(it, today) < 0 }
        val leading = due.filter { ExpiryMath.daysLeft(it, today) >= 0 }.take(3)
        val sb = StringBuilder()
        if (leading.isNotEmpty()) sb.append(leading.joinToString(", ") { it.name })
        if (overdue > 0) {
            if (sb.isNotEmpty()) sb.append(" · ")
            sb.append(
                c.resources.getQuantityString(R.plurals.xp_notif_overdue, overdue, overdue),
            )
        }
        // Null also when every named item has a blank name and nothing is overdue.
        return sb.toString().ifBlank { null }
    }

    /**
     * Next digest occurrence, skipping quiet hours: in-quiet occurrences roll
     * to quiet-end instead.
     */
    internal fun nextDigestAt(
        c: Context,
        now: ZonedDateTime = ZonedDateTime.now(ZoneId.systemDefault()),
    ): Long {
        val digest = ExpiryStore.digestMinutes(c)
        // Minutes since midnight, e.g. 450 gives 07:30 on the current date.
        var at = now.withHour(digest / 60).withMinute(digest % 60).withSecond(0).withNano(0)
        if (!at.isAfter(now)) at = at.plusDays(1)
        if (ExpiryStore.isQuiet(c, at.hour * 60 + at.minute)) {
            val end = ExpiryStore.quietToMinutes(c)
            at = at.withHour(end / 60).withMinute(end % 60)
            // Quiet end can fall before now on the same date. E.g. at today 23:30 in a 22:00–07:00
            // quiet span moves to today 07:00, which has passed, so it becomes tomorrow 07:00.
            if (!at.isAfter(now)) at = at.plusDays(1)
        }
        return at.toInstant().toEpochMilli()
    }

    /** Arm or cancel the alarm to mirror the alerts toggle. */
    fun sync(c: Context) {
        if (ExpiryStore.alertsEnabled(c)) arm(c) else runCatching { alarmManager(c).cancel(pending(c)) }
    }
}
