package com.norvolio.smarttools.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.norvolio.smarttools.R
import com.norvolio.smarttools.hs.WaterStore
import com.norvolio.smarttools.tools.WaterIntakeActivity
import java.time.LocalDate
import java.time.ZoneId

/**
 * Today's water intake progress with one-tap + / − 250 ml, backed by
 * WaterStore. The + / − update the store in onReceive and then
 * re-render every placed widget.
 */
class WaterWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        ids.forEach { render(context, mgr, it) }
        // Re-arming on every update is harmless. AlarmManager.set replaces any alarm held by an
        // equal PendingIntent, and rolloverIntent always builds the same one.
        scheduleMidnight(context)
    }

    /** First widget placed → arm the midnight rollover. */
    override fun onEnabled(context: Context) {
        scheduleMidnight(context)
    }

    /** Last widget removed → stop waking the device at midnight. */
    override fun onDisabled(context: Context) {
        // The cancel only matches because rolloverIntent rebuilds an equal PendingIntent, with the
        // same request code, component and action.
        context.getSystemService(AlarmManager::class.java)?.cancel(rolloverIntent(context))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // AppWidgetProvider dispatches its standard update, enabled and disabled broadcasts here.
        // The custom actions below are not among them.
        super.onReceive(context, intent)
        when (intent.action) {
            // Midnight alarm, a time/date/timezone change, or a reboot can all
            // flip "today" to a new day. Re-render (so a stale day shows reset)
            // and re-arm the following midnight. No store mutation here.
            in ROLLOVER_ACTIONS -> {
                renderAll(context)
                scheduleMidnight(context)
            }
            // All placed widgets share the stored total, so every one is redrawn, not just the
            // tapped one.
            ACTION_ADD -> { WaterStore.addMl(context, 250); renderAll(context) }
            ACTION_SUB -> { WaterStore.addMl(context, -250); renderAll(context) }
        }
    }

    companion object {
        const val ACTION_ADD = "com.norvolio.smarttools.widget.WATER_ADD"
        const val ACTION_SUB = "com.norvolio.smarttools.widget.WATER_SUB"
        /** Broadcast that fires just after midnight. */
        const val ACTION_ROLLOVER = "com.norvolio.smarttools.widget.WATER_ROLLOVER"

        /**
         * This fixed request code keeps the rollover PendingIntent identical across calls, so it
         * can be replaced and cancelled.
         */
        private const val ROLLOVER_RC = 90211

        /** Events that mean "the day may have just rolled over → refresh". */
        private val ROLLOVER_ACTIONS = setOf(
            ACTION_ROLLOVER,
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_BOOT_COMPLETED,
        )

        /** Arm a one-shot midnight alarm for the next local day start. */
        fun scheduleMidnight(context: Context) {
            val am = context.getSystemService(AlarmManager::class.java) ?: return
            val zone = ZoneId.systemDefault()
            // The extra second makes sure LocalDate.now() already reads the new day when the alarm
            // arrives. Called at 22:00, this targets 00:00:01 the next day.
            val midnightMs = LocalDate.now(zone).plusDays(1)
                .atStartOfDay(zone).toInstant().toEpochMilli() + 1_000L // +1s past midnight
            // RTC does not wake a sleeping device, so the alarm is delivered at the next wake.
            am.set(AlarmManager.RTC, midnightMs, rolloverIntent(context))
        }

        private fun rolloverIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(
                context, ROLLOVER_RC,
                Intent(context, WaterWidgetProvider::class.java).setAction(ACTION_ROLLOVER),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        fun render(context: Context, mgr: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_water)
            WidgetTheme.applyWater(context, views)

            val ml = WaterStore.todayMl(context)
            val goal = 2500
            // The integer percent is clamped for the bar. 1,250 ml gives 50, 3,000 gives 120 then
            // 100, and any negative total shows 0.
            val pct = (ml * 100 / goal).coerceIn(0, 100)
            // %,d groups digits in the default locale, so 2500 becomes "2,500".
            views.setTextViewText(R.id.water_sub, "%,d / %,d ml".format(ml, goal))
            WidgetTheme.applyProgress(context, views, R.id.water_progress, R.id.water_progress_dark, pct)

            views.setOnClickPendingIntent(R.id.water_add, broadcast(context, ACTION_ADD))
            views.setOnClickPendingIntent(R.id.water_sub_btn, broadcast(context, ACTION_SUB))

            val open = Intent(context, WaterIntakeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            views.setOnClickPendingIntent(
                R.id.water_root,
                PendingIntent.getActivity(
                    context, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            mgr.updateAppWidget(appWidgetId, views)
        }

        fun renderAll(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, WaterWidgetProvider::class.java))
            ids.forEach { render(context, mgr, it) }
        }

        private fun broadcast(context: Context, action: String): PendingIntent =
            PendingIntent.getBroadcast(
                context, action.hashCode(),
                Intent(context, WaterWidgetProvider::class.java).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
    }
}
