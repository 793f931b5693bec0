package com.norvolio.smarttools.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norvolio.smarttools.data.BrightnessStore
import com.norvolio.smarttools.dn.AndroidBrightnessProvider
import com.norvolio.smarttools.dn.BrightnessSchedule
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Fires at the start of a brightness schedule: sets the screen to the schedule's level, then
 * arms the next start, since the alarm is one-shot. After a reboot the alarm is gone, so boot
 * arms it again. Nothing is applied while the master switch is off.
 */
class BrightnessScheduleReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_APPLY) {
            val store = BrightnessStore.get(context)
            val id = intent.getLongExtra(EXTRA_ID, 0L)
            // The schedule may have been switched off or deleted since the alarm was set.
            val schedule = store.schedules().firstOrNull { it.id == id && it.enabled }
            if (store.getMasterEnabled() && schedule != null) {
                AndroidBrightnessProvider(context).setBrightnessPct(schedule.brightnessPct)
            }
        } else if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        arm(context)
    }

    companion object {
        const val ACTION_APPLY = "com.norvolio.smarttools.brightness.APPLY"
        const val EXTRA_ID = "id"
        private const val REQUEST_CODE = 95

        /**
         * The next start after [now] among the enabled schedules: each on its days (1 = Monday …
         * 7 = Sunday, as java.time counts them), at its from-minute. A start at [now] itself has
         * passed. Null when nothing is enabled.
         */
        fun nextStart(schedules: List<BrightnessSchedule>, now: LocalDateTime): Pair<BrightnessSchedule, LocalDateTime>? =
            schedules.filter { it.enabled && it.days.isNotEmpty() }.mapNotNull { schedule ->
                // A week and a day ahead always reaches each listed day once after now.
                (0L..7L).map { now.toLocalDate().plusDays(it) }
                    .filter { it.dayOfWeek.value in schedule.days }
                    .map { it.atStartOfDay().plusMinutes(schedule.fromMinutes.toLong()) }
                    .firstOrNull { it.isAfter(now) }
                    ?.let { schedule to it }
            }.minByOrNull { it.second }

        /** Replaces the pending alarm with one at the next start, or only cancels it when there is none. */
        fun arm(context: Context) {
            val store = BrightnessStore.get(context)
            val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val next = if (store.getMasterEnabled()) nextStart(store.schedules(), LocalDateTime.now()) else null
            val intent = Intent(context, BrightnessScheduleReceiver::class.java).setAction(ACTION_APPLY)
            next?.let { intent.putExtra(EXTRA_ID, it.first.id) }
            val pending = PendingIntent.getBroadcast(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            alarms.cancel(pending)
            if (next == null) return
            val at = next.second.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // Any scheduling failure is dropped, as the app's other reminders do; the level then
            // simply doesn't change.
            runCatching { alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending) }
        }
    }
}
