package com.norvolio.smarttools.tools

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.hs.HealthReminders
import com.norvolio.smarttools.hs.WaterMath
import com.norvolio.smarttools.hs.WaterStore
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt
import com.norvolio.smarttools.view.BarChartView
import com.norvolio.smarttools.view.RingGaugeView
import com.norvolio.smarttools.widget.WaterWidgetProvider
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/**
 * Water intake: today's millilitres against the daily goal, one glass added or taken back per
 * tap, the last seven days with streak and average, and the hourly reminder switch. Every change
 * redraws the home-screen widgets, which show the same total.
 */
class WaterIntakeActivity : BaseToolActivity() {

    override val toolTitle: String get() = getString(R.string.hl_water_title)

    /**
     * The result is ignored: the reminder is saved whether or not the permission is granted, and
     * the receiver checks it again before it notifies.
     */
    private val notificationLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /** Drawn in onResume instead, so a glass logged from the widget shows on return. */
    override fun buildContent() {}

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        content.removeAllViews()
        val today = WaterStore.today()
        val byDay = WaterStore.loadByDay(this)
        val goal = WaterStore.GOAL_ML
        val stats = WaterMath.stats(byDay, goal, today)

        val ring = RingGaugeView(this)
        addCentered(ring, 8)
        // Past the goal the ring stays full; the figure in the middle keeps counting.
        ring.progress = (stats.todayMl.toFloat() / goal).coerceIn(0f, 1f)
        ring.centerText = getString(R.string.hl_water_ml, Fmt.int(stats.todayMl.toLong()))
        ring.subText = getString(R.string.hl_water_of_goal, Fmt.int(goal.toLong()))
        ring.arcColor = colorInt(if (stats.todayMl >= goal) R.color.st_good else R.color.st_accent)

        addPrimaryButton(getString(R.string.hl_water_add_glass, WaterStore.GLASS_ML)).setOnClickListener { log(WaterStore.GLASS_ML) }
        addSecondaryButton(getString(R.string.hl_water_remove_glass)) { log(-WaterStore.GLASS_ML) }

        addStatTiles(listOf(
            StatTile(getString(R.string.hl_water_left), getString(R.string.hl_water_ml, Fmt.int(stats.remainingMl.toLong())),
                if (stats.remainingMl == 0) Emphasis.GOOD else Emphasis.ACCENT),
            StatTile(getString(R.string.hl_water_streak), resources.getQuantityString(R.plurals.hl_water_days, stats.streak, stats.streak)),
            StatTile(getString(R.string.hl_water_avg), getString(R.string.hl_water_ml, Fmt.int(stats.avg7Ml.toLong()))),
            StatTile(getString(R.string.hl_water_goal_days), getString(R.string.hl_water_goal_days_value, stats.goalHitDays)),
        ), 16)

        sectionLabel(getString(R.string.hl_water_week))
        val week = WaterMath.week(byDay, today)
        val bars = week.mapIndexed { i, ml ->
            // week runs oldest first, so bar i is 6 − i days back.
            val day = LocalDate.ofEpochDay(today - (6 - i)).dayOfWeek.getDisplayName(TextStyle.NARROW, Locale.getDefault())
            BarChartView.Bar(ml / 1000f, colorInt(if (ml >= goal) R.color.st_good else R.color.st_accent), day)
        }
        val chart = BarChartView(this)
        addCard().custom(chart, 12, 12)
        // In litres, on a scale that always shows the goal's height.
        chart.setData(bars, maxOf(goal / 1000f, bars.maxOf { it.value }), true, 140)

        sectionLabel(getString(R.string.hl_water_reminders))
        addSwitchRow(getString(R.string.hl_water_reminder), HealthReminders.waterEnabled(this)).switch
            .setOnCheckedChangeListener { _, on ->
                if (on) askNotificationPermission()
                HealthReminders.setWater(this, on)
            }
    }

    private fun log(ml: Int) {
        WaterStore.addMl(this, ml)
        WaterWidgetProvider.renderAll(this)
        render()
    }

    private fun askNotificationPermission() {
        // POST_NOTIFICATIONS exists from API 33; earlier, notifications need no permission.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
