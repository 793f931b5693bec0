package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.hs.HealthLog
import com.norvolio.smarttools.hs.PeriodMath
import com.norvolio.smarttools.hs.WaterStore
import com.norvolio.smarttools.util.Fmt
import java.time.LocalDate

/**
 * Hub for the health tools: today's figures from the health stores (water so far, the last
 * night's sleep, the latest weight, the cycle day) above tiles that open each tracker and the
 * health calculators. Redrawn on every return, so the figures follow what the tools logged.
 */
class HealthHubActivity : ModuleHubActivity() {

    override val toolTitle: String get() = getString(R.string.hl_hub_title)

    override val primary = HubItem("Water Intake Tracker", "ic_tool_water_intake_tracker", WaterIntakeActivity::class.java,
        R.string.hl_hub_cap_water, R.color.st_rec_1)
    override val secondary: HubItem? = HubItem("Sleep Tracker", "ic_tool_sleep_tracker", SleepTrackerActivity::class.java,
        R.string.hl_hub_cap_sleep, R.color.st_rec_4)

    override val groups = listOf(
        HubGroup(R.string.hl_hub_group_track, listOf(
            HubItem("Weight Tracker", "ic_tool_weight_tracker", WeightTrackerActivity::class.java, R.string.hl_hub_cap_weight, R.color.st_rec_2),
            HubItem("Period Tracker", "ic_tool_period_tracker", PeriodTrackerActivity::class.java, R.string.hl_hub_cap_period, R.color.st_rec_7),
        )),
        HubGroup(R.string.hl_hub_group_calculators, listOf(
            HubItem("BMI Calculator", "ic_tool_bmi", BmiActivity::class.java, R.string.hl_hub_cap_bmi, R.color.st_rec_6),
            HubItem("Calorie Calculator", "ic_tool_calorie", CalorieActivity::class.java, R.string.hl_hub_cap_calorie, R.color.st_rec_3),
        )),
    )

    override fun renderHeader() {
        sectionLabel(getString(R.string.hl_hub_today))
        val none = getString(R.string.hl_hub_none)
        val water = WaterStore.todayMl(this)
        val sleep = HealthLog.sleepLatest(this)?.second?.let { (bed, wake) -> sleepText(bed, wake) }
        val weight = HealthLog.weightLatest(this)?.let { getString(R.string.hl_weight_kg_value, Fmt.num(it.kg, 1)) }
        val cycleDay = HealthLog.periodStart(this)?.let {
            PeriodMath.compute(it, HealthLog.periodCycleLen(this), HealthLog.periodPeriodLen(this), LocalDate.now()).dayInCycle.toString()
        }
        addStatTiles(listOf(
            StatTile(getString(R.string.hl_hub_water),
                getString(R.string.hl_hub_water_value, Fmt.int(water.toLong()), Fmt.int(WaterStore.GOAL_ML.toLong())),
                if (water >= WaterStore.GOAL_ML) Emphasis.GOOD else Emphasis.ACCENT),
            StatTile(getString(R.string.hl_hub_sleep), sleep ?: none),
            StatTile(getString(R.string.hl_hub_weight), weight ?: none),
            StatTile(getString(R.string.hl_hub_cycle_day), cycleDay ?: none),
        ), 4)
    }

    private fun sleepText(bed: Int, wake: Int): String {
        val minutes = HealthLog.sleepDurationMin(bed, wake)
        return getString(R.string.st_duration_hm, minutes / 60, minutes % 60)
    }
}
