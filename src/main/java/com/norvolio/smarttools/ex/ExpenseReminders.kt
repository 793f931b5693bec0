package com.norvolio.smarttools.ex

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import com.norvolio.smarttools.receiver.ExpenseReminderReceiver

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Expenses module: two optional reminders — one at the user's
 * chosen time IF no expense was logged that day, and one at a lead time
 * before a bill's next due day. Settings live in prefs; alarms are armed
 * with setAndAllowWhileIdle. Everything best-effort; an alarm failure is
 * swallowed.
 */
object ExpenseReminders {

    const val ACTION_DAILY = "com.norvolio.smarttools.expenses.DAILY"
    const val ACTION_BILLS = "com.norvolio.smarttools.expenses.BILLS"

    private const val PREFS = "ex_reminders"
    private const val K_DAILY = "daily"
    private const val K_DAILY_AT = "dailyAt"        // minutes from midnight
    private const val K_BILLS = "bills"
    private const val K_BILLS_AT = "billsAt"        // minutes from midnight
    private const val K_LEAD = "leadDays"

    /**
     * Only -2 switches a bill's reminder off; any other negative falls back to the global lead
     * days, and zero or more is the bill's own window.
     */
    const val NO_REMINDER = -2                      // bill has its reminder switched off
    /**
     * Distinct request codes keep the two alarms apart; cancel works only when pending() is
     * rebuilt with the same code and action.
     */
    private const val RC_DAILY = 91
    private const val RC_BILLS = 92

    fun dailyEnabled(c: Context): Boolean =
        sp(c).getBoolean(K_DAILY, false)

    fun dailyAt(c: Context): Int = sp(c).getInt(K_DAILY_AT, 21 * 60)

    fun billsEnabled(c: Context): Boolean =
        sp(c).getBoolean(K_BILLS, false)

    fun billsAt(c: Context): Int = sp(c).getInt(K_BILLS_AT, 9 * 60)

    fun leadDays(c: Context): Int = sp(c).getInt(K_LEAD, 3)

    fun setDaily(c: Context, enabled: Boolean) {
        sp(c).edit().putBoolean(K_DAILY, enabled).apply()
        if (enabled) armDaily(c) else try {
            am(c).cancel(pending(c, ACTION_DAILY, RC_DAILY))
        } catch (_: Throwable) {
        }
    }

    fun setDailyAt(c: Context, minutes: Int) {
        // Clamping keeps hour in 0..23 for nextAt: 1500 becomes 1439, which is 23:59.
        sp(c).edit().putInt(K_DAILY_AT, minutes.coerceIn(0, 1439)).apply()
        if (dailyEnabled(c)) armDaily(c)
    }

    fun setBills(c: Context, enabled: Boolean) {
        sp(c).edit().putBoolean(K_BILLS, enabled).apply()
        if (enabled) armBills(c) else try {
            am(c).cancel(pending(c, ACTION_BILLS, RC_BILLS))
        } catch (_: Throwable) {
        }
    }

    fun setBillsAt(c: Context, minutes: Int) {
        sp(c).edit().putInt(K_BILLS_AT, minutes.coerceIn(0, 1439)).apply()
        if (billsEnabled(c)) armBills(c)
    }

    fun setLeadDays(c: Context, d: Int) {
        // Doesn't re-arm: lead days only filter bills in billsDueSoon and never change the alarm
        // time.
        sp(c).edit().putInt(K_LEAD, d.coerceIn(0, 14)).apply()
    }

    /** Re-arms whatever is enabled. */
    fun sync(c: Context) {
        if (dailyEnabled(c)) armDaily(c)
        if (billsEnabled(c)) armBills(c)
    }

    fun armDaily(c: Context) {
        try {
            // This alarm is one-shot, so the next day's reminder exists only if armDaily or sync
            // runs again.
            am(c).setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                nextAt(dailyAt(c) / 60, dailyAt(c) % 60),
                pending(c, ACTION_DAILY, RC_DAILY)
            )
        } catch (_: Throwable) {
        }
    }

    fun armBills(c: Context) {
        try {
            am(c).setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                nextAt(billsAt(c) / 60, billsAt(c) % 60),
                pending(c, ACTION_BILLS, RC_BILLS)
            )
        } catch (_: Throwable) {
        }
    }

    /** Pure: next fire instant (epoch millis) for hour:minute local, today if
     *  still ahead of [now] else tomorrow. */
    internal fun nextAt(hour: Int, minute: Int, now: ZonedDateTime = ZonedDateTime.now(ZoneId.systemDefault())): Long {
        var at = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
        // A time equal to now counts as past: at exactly 21:00:00.000 the 21:00 alarm goes to
        // tomorrow.
        if (!at.isAfter(now)) at = at.plusDays(1)
        return at.toInstant().toEpochMilli()
    }

    /** Bills whose current due falls within their reminder window (or the
     *  global lead days) of [today] and which aren't already cleared for that
     *  cycle (pure-ish: store reads only). */
    fun billsDueSoon(c: Context, today: LocalDate = LocalDate.now()): List<Bill> {
        val lead = leadDays(c)
        return ExpenseStore.bills(c).filter { b ->
            if (b.reminderDays == NO_REMINDER) return@filter false
            val due = ExpenseMath.outstandingDue(b, today) ?: return@filter false
            val window = if (b.reminderDays >= 0) b.reminderDays else lead
            // Overdue bills give a negative delta and still pass: due yesterday gives -1 <= 3, so
            // the bill is listed until it is paid.
            val delta = due.toEpochDay() - today.toEpochDay()
            delta <= window && !ExpenseMath.isPaidFor(b, due)
        }
    }

    fun nothingLoggedToday(c: Context, today: LocalDate = LocalDate.now()): Boolean =
        ExpenseStore.transactions(c).none { it.date == today.toEpochDay() }

    private fun am(c: Context): AlarmManager =
        c.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun pending(c: Context, action: String, rc: Int): PendingIntent =
        PendingIntent.getBroadcast(
            c, rc, Intent(c, ExpenseReminderReceiver::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    private fun sp(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
