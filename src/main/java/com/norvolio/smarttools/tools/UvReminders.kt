/*
 * Keeps the on/off state of the two UV reminders in shared preferences and schedules each one as a
 * single wake-up alarm that broadcasts to UvReminderReceiver. Each reminder has its own action and
 * request code, and cancelling rebuilds the same PendingIntent so it matches the one scheduled.
 * The sunscreen time comes from nextSunscreen, and the peak time comes from the forecast's peak
 * ISO string via isoToEpoch.
 */
package com.norvolio.smarttools.tools

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.norvolio.smarttools.receiver.UvReminderReceiver
import com.norvolio.smarttools.we.WxForecast
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

/** One-time alarms for the UV tool: a sunscreen reminder and an alert at the
 *  peak UV time. ISO times are parsed as local time in the default zone. */
object UvReminders {
    private const val PREFS = "stp_uv"
    const val ACTION_SUNSCREEN = "com.norvolio.smarttools.uv.SUNSCREEN"
    const val ACTION_PEAK = "com.norvolio.smarttools.uv.PEAK"
    private const val RC_SUNSCREEN = 91
    private const val RC_PEAK = 92

    private fun sp(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun am(c: Context) = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent, so a re-armed peak
     * alarm carries the latest uv value. Extras are not compared when matching for cancel.
     */
    private fun pending(c: Context, action: String, rc: Int, uv: Double? = null): PendingIntent {
        val i = Intent(c, UvReminderReceiver::class.java).setAction(action)
        if (uv != null) i.putExtra("uv", uv)
        return PendingIntent.getBroadcast(c, rc, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Any exception from the alarm service is dropped, and then no alarm is scheduled.
     */
    private fun setAlarm(c: Context, pi: PendingIntent, at: Long) { runCatching { am(c).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi) } }

    fun sunscreenEnabled(c: Context) = sp(c).getBoolean("sunscreen", false)
    fun peakEnabled(c: Context) = sp(c).getBoolean("peak", false)

    fun setSunscreen(c: Context, on: Boolean) {
        sp(c).edit().putBoolean("sunscreen", on).apply()
        if (on) armSunscreen(c) else am(c).cancel(pending(c, ACTION_SUNSCREEN, RC_SUNSCREEN))
    }
    fun setPeak(c: Context, on: Boolean, f: WxForecast?) {
        sp(c).edit().putBoolean("peak", on).apply()
        if (on) armPeak(c, f) else am(c).cancel(pending(c, ACTION_PEAK, RC_PEAK))
    }

    /** Re-arms the peak alert from a fresh forecast when it is enabled. */
    fun refreshPeak(c: Context, f: WxForecast) { if (peakEnabled(c)) armPeak(c, f) }
    fun armSunscreen(c: Context) { setAlarm(c, pending(c, ACTION_SUNSCREEN, RC_SUNSCREEN), nextSunscreen()) }

    private fun armPeak(c: Context, f: WxForecast?) {
        val at = f?.uvPeakIso?.let { isoToEpoch(it) }
        // The peak must be more than a minute ahead. A missing, unparsable or past time cancels
        // any scheduled peak alarm instead.
        if (at != null && at > System.currentTimeMillis() + 60_000) {
            setAlarm(c, pending(c, ACTION_PEAK, RC_PEAK, f?.uvPeakValue), at)
        } else am(c).cancel(pending(c, ACTION_PEAK, RC_PEAK))
    }

    /** Next sunscreen reminder: +2h, or 9:00 when that lands before 8:00 or from 18:00 on. */
    internal fun nextSunscreen(now: ZonedDateTime = ZonedDateTime.now(ZoneId.systemDefault())): Long {
        // At 10:30 the target is 12:30. At 17:00 the +2h time of 19:00 is too late, and 9:00 today
        // has passed, so 9:00 tomorrow is used. At 01:00 the target is 9:00 today.
        val plus2 = now.plusHours(2)
        val target = if (plus2.hour >= 18 || plus2.hour < 8) {
            val nine = now.withHour(9).withMinute(0).withSecond(0).withNano(0)
            if (nine.isAfter(now)) nine else nine.plusDays(1)
        } else plus2
        return target.toInstant().toEpochMilli()
    }

    internal fun isoToEpoch(iso: String): Long? = runCatching {
        // Strings with an offset or zone suffix fail to parse and give null.
        LocalDateTime.parse(iso).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }.getOrNull()
}
