package com.norvolio.smarttools.widget

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.norvolio.smarttools.R
import com.norvolio.smarttools.pd.Habit
import com.norvolio.smarttools.pd.HabitKind
import com.norvolio.smarttools.pd.HabitStore
import com.norvolio.smarttools.tools.HabitTrackerActivity

import java.time.LocalDate
import java.time.ZoneId

/**
 * Home-screen widget for one habit. Tap the body to open the tracker; "+ Add 1"
 * logs without opening. Renders from HabitStore.
 */
class HabitWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Every widget id in the batch is redrawn before the alarms are rearmed.
        ids.forEach { render(context, mgr, it) }
        // Keep the midnight rollover and the periodic tick armed whenever any
        // widget exists. AlarmManager.set replaces an earlier alarm with the
        // same PendingIntent.
        scheduleMidnight(context)
        scheduleTick(context)
    }

    override fun onDeleted(context: Context, ids: IntArray) {
        // The widget-to-habit mapping is dropped, so hasWidgetFor stops counting the removed
        // widget.
        ids.forEach { HabitStore.clearWidget(context, it) }
    }

    override fun onEnabled(context: Context) {
        scheduleMidnight(context)
        scheduleTick(context)
    }

    /**
     * This runs when the last widget is removed, so neither alarm has anything left to refresh.
     */
    override fun onDisabled(context: Context) {
        cancelMidnight(context)
        cancelTick(context)
    }

    // Re-render on resize: which rows are shown depends on the minimum height.
    override fun onAppWidgetOptionsChanged(
        context: Context, mgr: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?
    ) {
        // The base call comes first, and then the widget is redrawn so its rows fit the new
        // height.
        super.onAppWidgetOptionsChanged(context, mgr, appWidgetId, newOptions)
        render(context, mgr, appWidgetId)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // A broadcast with no action gives nothing to match against.
        val action = intent.action ?: return
        when (action) {
            // Day rollover, or a date/time/timezone change or boot: what counted
            // as "today" shifted. Everything is already persisted, so retally
            // every widget, then rearm the alarms.
            in ROLLOVER_ACTIONS -> {
                renderAll(context)
                scheduleMidnight(context)
                scheduleTick(context)
                return
            }
            // The periodic 15-min tick: re-stamp every widget's "since last"
            // label (it's a fixed string, not a live OS timer), then rearm.
            ACTION_TICK -> {
                renderAll(context)
                // The midnight alarm is one-shot, so each rollover must arm the next one or the
                // widgets stop rolling over after one day.
                scheduleTick(context)
                return
            }
        }
        // Widget update and lifecycle broadcasts were already routed by super.onReceive, so only
        // the two button actions go on from here.
        if (action != ACTION_ADD && action != ACTION_SUB) return
        val widgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
        )
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
        // A widget with no habit mapped is still in setup, so its taps are ignored.
        val habitId = HabitStore.widgetHabit(context, widgetId) ?: return
        when (action) {
            ACTION_ADD -> {
                // The gap is read before addOne, so it measures from the previous entry and not
                // from the one being logged now.
                val prior = HabitStore.get(context, habitId)
                val gap = prior?.let { HabitStore.gapBefore(it, System.currentTimeMillis()) }
                val total = HabitStore.addOne(context, habitId)
                val habit = HabitStore.get(context, habitId)
                // Show the gap since the previous entry.
                if (gap != null && habit != null) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.pd_hk_since_last_toast, HabitStore.formatGap(gap), habit.unit),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // A bad habit's alert fires only when this add takes the count
                // to goal+1, not on every add while over.
                if (habit != null && habit.kind == HabitKind.BAD && habit.goal > 0
                    && total == habit.goal + 1) notifyOverLimit(context, habit, total)
            }
            // Removing an entry never raises an alert, even if the count stays over the goal.
            ACTION_SUB -> HabitStore.removeOne(context, habitId)
            else -> return
        }
        // Only the widget that was tapped is redrawn here.
        render(context, AppWidgetManager.getInstance(context), widgetId)
    }

    companion object {
        const val ACTION_ADD = "com.norvolio.smarttools.widget.ADD"
        const val ACTION_SUB = "com.norvolio.smarttools.widget.SUB"
        /** Day-rollover broadcast, fired by the AlarmManager midnight alarm. */
        const val ACTION_ROLLOVER = "com.norvolio.smarttools.widget.ROLLOVER"
        /**
         * Fixed request codes mean set() and cancel() rebuild a matching PendingIntent, so cancel
         * reaches the alarm that set armed.
         */
        private const val ROLLOVER_RC = 90210
        /** Periodic widget tick: keeps every widget's "since last entry" label
         *  fresh — the label is a fixed string, not a live OS timer. */
        const val ACTION_TICK = "com.norvolio.smarttools.widget.TICK"
        private const val TICK_RC = 90212
        /**
         * 15 * 60,000 ms is 900,000 ms between ticks.
         */
        private const val TICK_INTERVAL_MS = 15 * 60_000L
        /** Over-the-limit notification channel. */
        private const val CHANNEL = "habit_alerts"
        /** Broadcasts that re-render every widget and re-arm the midnight and
         *  periodic alarms. */
        private val ROLLOVER_ACTIONS = setOf(
            ACTION_ROLLOVER,
            Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_BOOT_COMPLETED,
        )
        /**
         * FLAG_UPDATE_CURRENT refreshes the extras on an existing matching PendingIntent.
         * FLAG_IMMUTABLE is required when targeting API 31 and up.
         */
        private const val piFlags =
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        /** Whether a home-screen widget is currently pinned for [habitId]. */
        fun hasWidgetFor(context: Context, habitId: Long): Boolean =
            widgetIds(context).any { HabitStore.widgetHabit(context, it) == habitId }

        /**
         * Paint one widget. Which rows show depends on its minimum height:
         *  - **under 110dp**: emoji · name · total + "+ Add 1".
         *  - **110–139dp**: that, plus the cost/goal sub-phrase.
         *  - **140dp and up (or unknown)**: that, plus the "Since last" block.
         */
        fun render(context: Context, mgr: AppWidgetManager, appWidgetId: Int) {
            // updateAppWidget replaces the whole view, so every render builds fresh views and sets
            // every field in both branches. A field left unset would lose its earlier text.
            val views = RemoteViews(context.packageName, R.layout.widget_habit)
            WidgetTheme.applyHabit(context, views)

            val habitId = HabitStore.widgetHabit(context, appWidgetId)
            val habit = habitId?.let { HabitStore.get(context, it) }
            if (habit == null) {
                views.setTextViewText(R.id.widget_emoji, "➕")
                views.setTextViewText(R.id.widget_name, context.getString(R.string.wg_setup))
                views.setTextViewText(R.id.widget_sub, context.getString(R.string.wg_setup_sub))
                // The count is cleared so a value from an earlier habit is not left showing.
                views.setTextViewText(R.id.widget_count, "")
                views.setTextViewText(R.id.widget_add, context.getString(R.string.wg_choose))
                // The widget id is the request code because Intent equality ignores extras. With
                // one shared code, FLAG_UPDATE_CURRENT would overwrite an earlier widget's
                // EXTRA_APPWIDGET_ID.
                val config = PendingIntent.getActivity(
                    context, appWidgetId,
                    Intent(context, HabitWidgetConfigActivity::class.java)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), piFlags
                )
                // With no habit, both the body and the button open the config screen for this
                // widget id.
                views.setOnClickPendingIntent(R.id.widget_root, config)
                views.setOnClickPendingIntent(R.id.widget_add, config)
                mgr.updateAppWidget(appWidgetId, views)
                return
            }

            val today = HabitStore.today()
            // Only today's entries are counted, so the total starts over at each rollover.
            val total = habit.countOn(today)

            // Over the limit: bad habits with a goal whose count today is above it.
            val isOver = habit.kind == HabitKind.BAD && habit.goal > 0 && total > habit.goal

            views.setTextViewText(R.id.widget_emoji, habit.emoji)
            views.setTextViewText(R.id.widget_name, habit.name)
            views.setTextViewText(R.id.widget_count, total.toString())
            views.setTextViewText(R.id.widget_add, "＋ Add 1")
            // The count turns warn-colored when over the limit.
            views.setTextColor(R.id.widget_count, ContextCompat.getColor(WidgetTheme.colors(context), if (isOver) R.color.st_warn else R.color.st_accent))

            // The day's cost + goal line. Costed habits lead with the cost
            // ("$48.00 · of 2"); no price: the goal alone; no goal: "today"
            // (after the cost, if any). The line goes warn-colored when over.
            val hasPrice = habit.unitPrice > 0.0
            val hasTarget = habit.goal > 0
            val targetLine = when {
                hasPrice -> {
                    val cost = HabitStore.formatCost(habit.currency, habit.costOn(today))
                    if (hasTarget) "$cost · ${if (isOver) "over ${habit.goal}!" else "of ${habit.goal}"}"
                    else "$cost · today"
                }
                hasTarget -> if (isOver) "over ${habit.goal}!" else "of ${habit.goal}"
                else -> "today"
            }
            views.setTextViewText(R.id.widget_sub, targetLine)
            views.setTextColor(R.id.widget_sub, ContextCompat.getColor(WidgetTheme.colors(context), if (isOver) R.color.st_warn else R.color.st_sub))

            renderSinceLast(context, views, habit);

            // Shape the widget by its minimum height; if the options can't be
            // read, treat the height as unknown (0) and show everything.
            val opts = runCatching { mgr.getAppWidgetOptions(appWidgetId) }.getOrNull()
            // A missing option also falls back to 0, which is treated as unknown.
            val minH = opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0) ?: 0
            // A minimum height of 0 means the options were unreadable and shows everything. At 150
            // both rows show, at 120 only the cost/goal line shows, and at 100 both are hidden.
            val showSinceLast = !(minH in 1..139)
            views.setViewVisibility(R.id.widget_since, if (showSinceLast) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.widget_sub, if (minH in 1..109) View.GONE else View.VISIBLE)

            // Tap anywhere (non-button) → the tracker report for this habit.
            val open = PendingIntent.getActivity(
                context, appWidgetId,
                Intent(context, HabitTrackerActivity::class.java)
                    .putExtra("habitId", habit.id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), piFlags
            )
            views.setOnClickPendingIntent(R.id.widget_root, open)

            // "+ Add 1" and the minus button log without opening the tracker.
            views.setOnClickPendingIntent(R.id.widget_add, broadcast(context, appWidgetId, ACTION_ADD))
            views.setOnClickPendingIntent(R.id.widget_sub_btn, broadcast(context, appWidgetId, ACTION_SUB))

            mgr.updateAppWidget(appWidgetId, views)
        }

        /** The "since last" block: time since the last logged event. Entries
         *  without a clock time get their own label instead of a gap. The
         *  fixed text is refreshed by renderAll() on the periodic tick and the
         *  rollover broadcasts. */
        private fun renderSinceLast(context: Context, views: RemoteViews, habit: Habit) {
            val last = habit.lastEvent()
            val (line, colorRes) = when {
                // With no entries there is no gap to show. Entries without a clock time cannot
                // give a gap either.
                last == null -> context.getString(R.string.wg_no_entries) to R.color.st_sub
                HabitStore.hasNoClockTime(last) ->
                    context.getString(R.string.wg_no_time) to R.color.st_sub
                else -> context.getString(R.string.wg_since_last,
                    HabitStore.formatGap(System.currentTimeMillis() - last)) to R.color.st_good
            }
            views.setTextViewText(R.id.widget_since, line)
            views.setTextColor(R.id.widget_since, ContextCompat.getColor(WidgetTheme.colors(context), colorRes))
        }

        private fun broadcast(context: Context, appWidgetId: Int, action: String): PendingIntent =
            PendingIntent.getBroadcast(
                context, (action + appWidgetId).hashCode(),
                Intent(context, HabitWidgetProvider::class.java)
                    .setAction(action)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),
                piFlags
            )

        fun renderAll(context: Context) {
            // With no widget manager there is nothing to draw.
            val mgr = AppWidgetManager.getInstance(context) ?: return
            widgetIds(context).forEach { render(context, mgr, it) }
        }

        private fun widgetIds(context: Context): IntArray {
            val mgr = AppWidgetManager.getInstance(context) ?: return intArrayOf()
            return mgr.getAppWidgetIds(ComponentName(context, HabitWidgetProvider::class.java))
        }

        // --- Midnight rollover -------------------------------------------------

        private fun rolloverIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(
                context, ROLLOVER_RC,
                Intent(context, HabitWidgetProvider::class.java).setAction(ACTION_ROLLOVER),
                piFlags
            )

        /** Arm the rollover alarm for just after the next local midnight
         *  (replaces any earlier one, so re-scheduling never stacks). */
        fun scheduleMidnight(context: Context) {
            val am = context.getSystemService(AlarmManager::class.java) ?: return
            // atStartOfDay with the zone gives the first valid instant of tomorrow, even on a day
            // whose midnight is skipped by a clock change.
            val tomorrow = LocalDate.now(ZoneId.systemDefault()).plusDays(1)
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // RTC (no wakeup) with a 1s margin past midnight.
            am.set(AlarmManager.RTC, tomorrow + 1000, rolloverIntent(context))
        }

        private fun cancelMidnight(context: Context) {
            context.getSystemService(AlarmManager::class.java)?.cancel(rolloverIntent(context))
        }

        private fun hasWidgets(context: Context): Boolean = widgetIds(context).isNotEmpty()

        // --- Periodic tick (the "since last entry" label freshness) ------------

        private fun tickIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(
                context, TICK_RC,
                Intent(context, HabitWidgetProvider::class.java).setAction(ACTION_TICK),
                piFlags
            )

        /** Arm the 15-min tick while any widget exists (replaces any earlier
         *  one, so re-scheduling never stacks), so the label never lags more
         *  than ~15 min behind. */
        fun scheduleTick(context: Context) {
            // With no widgets the tick is not rearmed, so the chain of ticks ends once the last
            // widget is gone.
            if (!hasWidgets(context)) return
            val am = context.getSystemService(AlarmManager::class.java) ?: return
            am.set(
                AlarmManager.RTC,
                System.currentTimeMillis() + TICK_INTERVAL_MS,
                tickIntent(context)
            )
        }

        private fun cancelTick(context: Context) {
            context.getSystemService(AlarmManager::class.java)?.cancel(tickIntent(context))
        }

        // --- Over-the-limit alert (widget-add path) ---------------------------

        /** Ensure the alerts channel exists (idempotent). High importance. */
        private fun ensureChannel(context: Context) {
            val mgr = context.getSystemService(NotificationManager::class.java)
            if (mgr.getNotificationChannel(CHANNEL) == null) {
                mgr.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL,
                        context.getString(R.string.wg_channel),
                        NotificationManager.IMPORTANCE_HIGH,
                    ).apply { description = context.getString(R.string.wg_channel_desc) }
                )
            }
        }

        /** Post the breach notification when a logging add pushes a bad
         *  habit's count past its goal. Gated on POST_NOTIFICATIONS (runtime
         *  on 33+) — missing permission silently no-ops. Tapping opens that
         *  habit's report. */
        private fun notifyOverLimit(context: Context, h: Habit, count: Int) {
            // Before API 33 the permission is granted at install, so the check applies only from
            // 33 on.
            if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) return
            // The channel must exist before posting on API 26 and up, or the notification is
            // dropped.
            ensureChannel(context)
            val open = PendingIntent.getActivity(
                context, ("open" + h.id).hashCode(),
                Intent(context, HabitTrackerActivity::class.java)
                    .putExtra("habitId", h.id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                piFlags,
            )
            val n = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(context.getString(R.string.wg_over_limit))
                .setContentText("${h.emoji} ${h.name}: $count of ${h.goal} today")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(open)
                .build()
            // Distinct id per habit so multiple over-limit bad habits stack
            // instead of overwriting each other.
            NotificationManagerCompat.from(context).notify(("limit" + h.id).hashCode(), n)
        }
    }
}
