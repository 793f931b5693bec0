/*
 * Builds a BMI tool screen with a metric/imperial selector, height and weight fields, a hero
 * result and a card holding a gauge and result rows. Each edit to either field re-runs render
 * without storing, while commitHistory runs it with store set to true so the result is logged.
 * Switching units clears both fields and relabels them. render converts imperial input to cm and
 * kg before calling bmi, then converts the healthy weight range back to lb for display.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.calc.Calculators.BmiCategory
import com.norvolio.smarttools.calc.Calculators.CalcId
import com.norvolio.smarttools.calc.Calculators.bmi
import com.norvolio.smarttools.data.AppUnits
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt.num
import com.norvolio.smarttools.view.BmiGaugeView

/** BMI calculator + category gauge. */
class BmiActivity : BaseToolActivity() {

    override val calcId = CalcId.BMI

    private lateinit var unitSeg: Segmented
    private lateinit var height: NumField
    private lateinit var weight: NumField
    private lateinit var gauge: BmiGaugeView
    private lateinit var hero: Hero
    private lateinit var card: Card

    /**
     * Index 1 is the second option, imperial; the initial selection is 1 only when the saved
     * weight unit is LB.
     */
    private val imperial get() = unitSeg.selected == 1

    override fun buildContent() {
        sectionLabel(getString(R.string.calc_bmi_units_label))
        unitSeg = addSegmented(
            listOf(getString(R.string.calc_bmi_units_metric), getString(R.string.calc_bmi_units_imperial)),
            selected = if (AppUnits.weight(this) == AppUnits.Weight.LB) 1 else 0,
            0,
        )

        height = addField(getString(R.string.calc_bmi_height), "0", "cm",
            R.drawable.ic_tool_bmi)
        weight = addField(getString(R.string.calc_bmi_weight), "0", "kg")
        hero = addHero()

        gauge = BmiGaugeView(this)
        card = addCard()
        card.custom(gauge)

        unitSeg.onChange {
            // Clearing stops a value typed in one unit from being read in the other, such as 180
            // cm becoming 180 in.
            height.set(""); weight.set("")
            renderUnits()
        }
        height.onChange { render(store = false) }
        weight.onChange { render(store = false) }
        renderUnits()
    }

    override fun commitHistory() {
        render(store = true)
    }

    private fun renderUnits() {
        height.setUnit(if (imperial) "in" else "cm")
        weight.setUnit(if (imperial) "lb" else "kg")
        hero.hide()
    }

    private fun categoryLabel(c: BmiCategory) = getString(
        when (c) {
            BmiCategory.UNDERWEIGHT -> R.string.calc_bmi_cat_under
            BmiCategory.NORMAL -> R.string.calc_bmi_cat_normal
            BmiCategory.OVERWEIGHT -> R.string.calc_bmi_cat_over
            BmiCategory.OBESE -> R.string.calc_bmi_cat_obese
        },
    )

    private fun render(store: Boolean): Boolean {
        val h = height.value()
        val w = weight.value()
        height.setError(if (h == null || h <= 0) getString(R.string.err_positive) else null)
        weight.setError(if (w == null || w <= 0) getString(R.string.err_positive) else null)
        // On invalid input the gauge drops to 0 and the card is rebuilt holding only the gauge;
        // returning false reports that nothing was calculated.
        if (h == null || h <= 0 || w == null || w <= 0) { hero.hide(); gauge.bmi = 0.0; card.clear(); card.custom(gauge); return false }

        // Example: 70 in × 2.54 = 177.8 cm, and 160 lb × 0.453592 ≈ 72.6 kg.
        val heightCm = if (imperial) h * 2.54 else h
        val weightKg = if (imperial) w * 0.453592 else w
        val r = bmi(heightCm, weightKg)

        hero.set(getString(R.string.calc_bmi_title), num(r.bmi, 1), sub = categoryLabel(r.category))
        gauge.bmi = r.bmi
        // Clearing before re-adding the gauge and rows keeps repeated renders from stacking
        // duplicate rows.
        card.clear()
        card.custom(gauge)
        // Only NORMAL gets GOOD emphasis; the other three categories get WARN.
        card.row(getString(R.string.calc_bmi_category), categoryLabel(r.category),
            if (r.category == BmiCategory.NORMAL) Emphasis.GOOD else Emphasis.WARN)
        // The healthy range arrives in kg and is divided back to lb for imperial, e.g. 60 kg /
        // 0.453592 ≈ 132.3 lb.
        val (lo, hi, u) = if (imperial)
            Triple(num(r.healthyMinKg / 0.453592, 1), num(r.healthyMaxKg / 0.453592, 1), "lb")
        else Triple(num(r.healthyMinKg, 1), num(r.healthyMaxKg, 1), "kg")
        card.row(getString(R.string.calc_bmi_healthy_range), getString(R.string.calc_bmi_range_value, lo, hi, u))
        card.row(getString(R.string.calc_bmi_status), getString(
            when (r.category) {
                BmiCategory.UNDERWEIGHT -> R.string.calc_bmi_advice_under
                BmiCategory.NORMAL -> R.string.calc_bmi_advice_normal
                BmiCategory.OVERWEIGHT -> R.string.calc_bmi_advice_over
                BmiCategory.OBESE -> R.string.calc_bmi_advice_obese
            }))

        if (store) {
            // History records the raw entered numbers with the selected unit labels, not the
            // converted metric values.
            logHistoryOnce("${num(h, 1)} ${if (imperial) "in" else "cm"} · " +
                "${num(w, 1)} ${if (imperial) "lb" else "kg"}",
                "BMI ${num(r.bmi, 1)} · ${r.category.label}")
            logCalculated("category" to r.category.name)
        }
        return true
    }
}
