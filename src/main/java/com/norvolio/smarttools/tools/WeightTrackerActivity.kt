package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.hs.BmiMath
import com.norvolio.smarttools.hs.HTone
import com.norvolio.smarttools.hs.HealthLog
import com.norvolio.smarttools.hs.WeightMath
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt
import com.norvolio.smarttools.view.LinearProgressView
import com.norvolio.smarttools.view.TrendAreaChartView
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Weight tracker: one weight a day, the change over the last 30 days, BMI from the stored
 * height, progress from the first logged weight toward the goal, the trend line and the latest
 * entries. Kept in the encrypted health store through [HealthLog], in kilograms.
 */
class WeightTrackerActivity : BaseToolActivity() {

    override val toolTitle: String get() = getString(R.string.hl_weight_title)

    private val dateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)

    override fun buildContent() = render()

    private fun render() {
        content.removeAllViews()
        // Oldest first, as weightAdd keeps them.
        val entries = HealthLog.weightAll(this)
        val latest = HealthLog.weightLatest(this)
        val goal = HealthLog.weightGoalKg(this)

        if (latest == null) {
            addInfoCard(R.drawable.ic_scale, getString(R.string.hl_weight_none), R.color.st_accent, 8)
        } else {
            val delta = WeightMath.monthDelta(
                entries.reversed().map { LocalDate.ofEpochDay(it.day) to it.kg }, LocalDate.now())
            addHero(8).set(getString(R.string.hl_weight_current), Fmt.num(latest.kg, 1), getString(R.string.hl_weight_kg),
                delta?.let { getString(R.string.hl_weight_month_change, signedKg(it)) } ?: getString(R.string.hl_weight_month_change_none))
        }

        val weight = addField(getString(R.string.hl_weight_today), getString(R.string.hl_weight_hint),
            getString(R.string.hl_weight_kg), R.drawable.ic_scale)
        addPrimaryButton(getString(R.string.hl_weight_log)).setOnClickListener {
            val kg = weight.value()
            if (kg == null || kg <= 0.0 || kg > MAX_KG) {
                weight.setError(getString(R.string.hl_weight_err_weight))
                return@setOnClickListener
            }
            // Logging again today replaces today's entry.
            HealthLog.weightAdd(this, kg)
            toast(getString(R.string.hl_weight_logged))
            render()
        }

        if (latest != null) {
            sectionLabel(getString(R.string.hl_weight_bmi))
            // Without a stored height the 170 cm default would give a BMI that is not the person's.
            if (HealthLog.weightHasHeight(this)) {
                val bmi = BmiMath.bmi(latest.kg, HealthLog.weightHeightCm(this))
                val (label, tone) = BmiMath.classify(bmi)
                addStatusChip(getString(R.string.hl_weight_bmi_value, Fmt.num(bmi, 1), localizedName("hl_w_", label)),
                    toneColor(tone), R.drawable.ic_scale)
            } else {
                addInfoCard(R.drawable.ic_info_circle, getString(R.string.hl_weight_bmi_need_height), R.color.st_accent)
            }

            sectionLabel(getString(R.string.hl_weight_goal))
            val progress = WeightMath.goalProgress(entries.first().kg, latest.kg, goal)
            val card = addCard()
            card.row(getString(R.string.hl_weight_start), kgText(entries.first().kg))
            card.row(getString(R.string.hl_weight_goal_row), kgText(goal))
            card.row(getString(R.string.hl_weight_to_go), kgText(abs(latest.kg - goal)))
            card.row(getString(R.string.hl_weight_progress), "${(progress * 100).roundToInt()}%",
                if (progress >= 1.0) Emphasis.GOOD else Emphasis.ACCENT)
            val bar = LinearProgressView(this)
            card.custom(bar, 4, 14)
            bar.progress = progress.toFloat()

            // A line needs two points.
            if (entries.size >= 2) {
                sectionLabel(getString(R.string.hl_weight_trend))
                val chart = TrendAreaChartView(this)
                addCard().custom(chart, 12, 12)
                chart.setData(entries.takeLast(TREND_POINTS).map { it.kg.toFloat() }.toFloatArray(), colorInt(R.color.st_accent))
            }

            sectionLabel(getString(R.string.hl_weight_recent))
            val list = addCard()
            entries.takeLast(RECENT_ROWS).reversed().forEach {
                list.row(LocalDate.ofEpochDay(it.day).format(dateFormat), kgText(it.kg))
            }
        }

        sectionLabel(getString(R.string.hl_weight_settings))
        val height = addField(getString(R.string.hl_weight_height), getString(R.string.hl_weight_height_hint),
            getString(R.string.hl_weight_cm))
        if (HealthLog.weightHasHeight(this)) height.set(Fmt.num(HealthLog.weightHeightCm(this), 1))
        val goalField = addField(getString(R.string.hl_weight_goal_field), getString(R.string.hl_weight_hint),
            getString(R.string.hl_weight_kg))
        goalField.set(Fmt.num(goal, 1))
        addSecondaryButton(getString(R.string.hl_save)) {
            val cm = height.value()
            val goalKg = goalField.value()
            // An empty height stays unset; anything typed must be a plausible figure.
            val heightOk = height.text().isEmpty() || (cm != null && cm > 0.0 && cm <= MAX_CM)
            val goalOk = goalKg != null && goalKg > 0.0 && goalKg <= MAX_KG
            height.setError(if (heightOk) null else getString(R.string.hl_weight_err_height))
            goalField.setError(if (goalOk) null else getString(R.string.hl_weight_err_weight))
            if (!heightOk || !goalOk) return@addSecondaryButton
            if (cm != null) HealthLog.weightSetHeight(this, cm)
            HealthLog.weightSetGoalKg(this, goalKg!!)
            toast(getString(R.string.hl_weight_saved))
            render()
        }
    }

    private fun kgText(kg: Double) = getString(R.string.hl_weight_kg_value, Fmt.num(kg, 1))

    /** "+1.2 kg" or "-0.8 kg": the sign tells a gain from a loss. */
    private fun signedKg(kg: Double) = (if (kg > 0) "+" else "") + kgText(kg)

    private fun toneColor(t: HTone) = when (t) { HTone.GOOD -> R.color.st_good; HTone.WARN -> R.color.st_warn; HTone.DANGER -> R.color.st_danger }

    private companion object {
        const val MAX_KG = 500.0
        const val MAX_CM = 300.0
        const val TREND_POINTS = 30
        const val RECENT_ROWS = 7
    }
}
