/*
 * A battery-changed receiver, registered in onStart and removed in onStop, calls render on every
 * broadcast while the screen is visible. Each render reads a fresh snapshot from the provider,
 * logs its level into BatteryHistoryStore and rebuilds every card. The history card and the usage
 * card each read their own data from the provider on every render. A value of zero or less in the
 * capacities, or below zero in the cycle count and time to full, is shown as not reported or left
 * out.
 */
package com.norvolio.smarttools.tools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.LinearLayout

import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.BatteryHistoryStore
import com.norvolio.smarttools.dn.AndroidBatteryProvider
import com.norvolio.smarttools.dn.BatteryProvider
import com.norvolio.smarttools.dn.BatteryStatus
import com.norvolio.smarttools.dn.HealthGrade
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.SparklineView

/**
 * Battery health: level and status, temperature, voltage, capacity against design (the health
 * grade), and the levels logged over the last day. Every battery broadcast while the screen is
 * in front logs the level and redraws.
 */
class BatteryHealthActivity : BaseToolActivity() {

    override val toolTitle get() = getString(R.string.bh_title)

    private val provider: BatteryProvider by lazy { AndroidBatteryProvider(this) }

    private val batteryChanged = object : BroadcastReceiver() {
        // The intent's extras are not read; the receiver only triggers a redraw from a fresh
        // provider snapshot.
        override fun onReceive(context: Context, intent: Intent) = render()
    }

    override fun buildContent() = render()

    override fun onStart() {
        super.onStart()
        // The sticky broadcast is delivered at once, so this also renders the latest reading.
        registerReceiver(batteryChanged, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    override fun onStop() {
        super.onStop()
        // Paired with the registration in onStart; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(batteryChanged)
    }

    private fun render() {
        val battery = provider.snapshot()
        // The history only grows while the tool is open; the store keeps one sample per 10 minutes.
        BatteryHistoryStore.get(this).log(battery.levelPct, System.currentTimeMillis())
        content.removeAllViews()

        addHero(0).set(getString(R.string.bh_level), battery.levelPct.toString(), "%", statusLabel(battery.status))
        // Without both capacities the percentage would read 0 and grade the battery POOR.
        val healthKnown = battery.currentFullMah > 0 && battery.designMah > 0
        // The temperature is warned at 40.0 °C and above, so 41.3 reads 41.3 °C in warning colour.
        // Voltage is shown to two decimals.
        addStatTiles(listOf(
            StatTile(getString(R.string.bh_temperature), "%.1f °C".format(battery.temperatureC),
                if (battery.temperatureC >= 40.0) Emphasis.WARN else Emphasis.NONE),
            StatTile(getString(R.string.bh_voltage), "%.2f V".format(battery.voltageV)),
            StatTile(getString(R.string.bh_health), if (healthKnown) "${battery.healthPct}%" else "—",
                if (healthKnown) gradeEmphasis(battery.healthGrade) else Emphasis.NONE),
        ))

        sectionLabel(getString(R.string.bh_details))
        addCard(0).apply {
            row(getString(R.string.bh_health_grade),
                if (healthKnown) battery.healthGrade.label else getString(R.string.bh_not_reported),
                if (healthKnown) gradeEmphasis(battery.healthGrade) else Emphasis.NONE)
            row(getString(R.string.bh_capacity_now), mah(battery.currentFullMah))
            row(getString(R.string.bh_capacity_design), mah(battery.designMah))
            // A negative cycle count means the device gave none.
            row(getString(R.string.bh_cycles),
                if (battery.cycleCount >= 0) battery.cycleCount.toString() else getString(R.string.bh_not_reported))
            row(getString(R.string.bh_technology), battery.technology.ifBlank { getString(R.string.bh_not_reported) })
            // A negative value hides the row; 135 minutes reads as 2 hours and 15 minutes.
            if (battery.minutesRemaining >= 0) {
                row(getString(R.string.bh_time_to_full),
                    getString(R.string.bh_hours_minutes, battery.minutesRemaining / 60, battery.minutesRemaining % 60))
            }
        }

        sectionLabel(getString(R.string.bh_history))
        val history = provider.levelHistory24h()
        addCard(0).apply {
            // A line needs two points; the first visit has only the reading just logged.
            if (history.size < 2) row(getString(R.string.bh_history_empty), "")
            else custom(SparklineView(this@BatteryHealthActivity).apply {
                // Only the second value of each pair is drawn.
                setData(history.map { it.second.toDouble() }, colorInt(R.color.st_accent))
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 80.dp(this@BatteryHealthActivity))
            })
        }

        sectionLabel(getString(R.string.bh_usage))
        addCard(0).apply {
            val usage = provider.usageSinceFullCharge()
            // With no usage entries, the unavailable row stands alone, as the loop below adds
            // nothing.
            if (usage.isEmpty()) row(getString(R.string.bh_usage_unavailable), "")
            usage.forEach { row(it.appLabel, "${it.pct}%") }
        }
    }

    private fun statusLabel(status: BatteryStatus): String = getString(when (status) {
        BatteryStatus.CHARGING -> R.string.bh_status_charging
        BatteryStatus.DISCHARGING -> R.string.bh_status_discharging
        BatteryStatus.FULL -> R.string.bh_status_full
        BatteryStatus.NOT_CHARGING -> R.string.bh_status_not_charging
    })

    /**
     * FAIR is shown with the accent colour, between the good and warning colours.
     */
    private fun gradeEmphasis(grade: HealthGrade) = when (grade) {
        HealthGrade.GOOD -> Emphasis.GOOD
        HealthGrade.FAIR -> Emphasis.ACCENT
        HealthGrade.POOR -> Emphasis.WARN
    }

    /**
     * Zero or less means the device did not report a capacity.
     */
    private fun mah(value: Int) = if (value > 0) "$value mAh" else getString(R.string.bh_not_reported)
}
