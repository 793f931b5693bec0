package com.norvolio.smarttools.hs

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.norvolio.smarttools.receiver.HealthReminderReceiver
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Single-shot reminders via AlarmManager, each armed for the next occurrence.
 */
object HealthReminders {
    const val ACTION_WATER = "com.norvolio.smarttools.health.WATER"

    // ---------- water: hourly, 8 am to 9 pm ----------
    fun waterEnabled(c: Context) = sp(c).getBoolean("water", false)
    fun setWater(c: Context, enabled: Boolean) {
        sp(c).edit().putBoolean("water", enabled).apply()
        // Cancelling needs the same receiver, action and request code as arming.
        if (enabled) armWater(c) else am(c).cancel(pending(c))
    }
    fun armWater(c: Context) {
        // Failures to arm the alarm are ignored.
        runCatching { am(c).setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP, nextWater(), pending(c)) }
    }

    /** Next water-reminder fire time: the next full hour; if that hour is at/after 10 pm or
     *  before 8 am → 9 am today if still ahead, else 9 am tomorrow. */
    internal fun nextWater(
        now: ZonedDateTime = ZonedDateTime.now(ZoneId.systemDefault())
    ): Long {
        // At 21:40 this gives 22:00, which is outside the hours, so 9:00 tomorrow is used. At
        // 02:15 the result is 9:00 the same day.
        var t = now.plusHours(1).withMinute(0).withSecond(0).withNano(0)
        if (t.hour >= 22 || t.hour < 8) {
            t = now.withHour(9).withMinute(0).withSecond(0).withNano(0)
            if (!t.isAfter(now)) t = t.plusDays(1)
        }
        return t.toInstant().toEpochMilli()
    }

    // ---------- internals ----------
    private const val PREFS = "hs_reminders"
    /**
     * Alarms share this request code and action, so re-arming replaces the pending alarm.
     */
    private const val RC_WATER = 71

    private fun am(c: Context) = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private fun sp(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun pending(c: Context): PendingIntent {
        val i = Intent(c, HealthReminderReceiver::class.java)
            .setAction(ACTION_WATER)
        return PendingIntent.getBroadcast(
            c, RC_WATER, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
