/*
 * Collects sex, age, height, weight and an activity level, converts height and weight to
 * centimetres and kilograms using the app's unit settings, and shows maintenance calories with
 * BMR, loss and gain targets and a macro split bar. buildContent creates the widgets and wires
 * every input change to render(false), which recomputes and redraws without logging. commitHistory
 * calls render(true), which also records a history entry and a calculation event when the inputs
 * are valid. The chosen activity level lives in a mutable field that each render reads.
 */
package com.norvolio.smarttools.tools

import androidx.appcompat.app.AlertDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.calc.Calculators
import com.norvolio.smarttools.calc.Calculators.Activity
import com.norvolio.smarttools.calc.Calculators.CalcId
import com.norvolio.smarttools.calc.Calculators.Sex
import com.norvolio.smarttools.data.AppUnits
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt

class CalorieActivity : BaseToolActivity() {

    override val calcId = CalcId.CALORIE
    private lateinit var sexSeg: Segmented
    private lateinit var age: NumField
    private lateinit var height: NumField
    private lateinit var weight: NumField
    private lateinit var activityRow: SelectRow
    private lateinit var hero: Hero
    private lateinit var card: Card

    /**
     * Defaults to MODERATE and changes only through the picker dialog, which also updates the
     * select row's label.
     */
    private var activity: Activity = Activity.MODERATE

    private fun activityLabel(a: Activity): String = getString(
        when (a) {
            Activity.SEDENTARY -> R.string.calc_cal_act_sedentary
            Activity.LIGHT -> R.string.calc_cal_act_light
            Activity.MODERATE -> R.string.calc_cal_act_moderate
            Activity.ACTIVE -> R.string.calc_cal_act_active
            Activity.EXTRA -> R.string.calc_cal_act_extra
        },
    )

    override fun buildContent() {
        sectionLabel(getString(R.string.calc_cal_sex))
        sexSeg = addSegmented(listOf(getString(R.string.calc_cal_male), getString(R.string.calc_cal_female)))
        age = addField(getString(R.string.calc_cal_age), "0", getString(R.string.calc_unit_yrs))
        // Imperial heights are typed in inches, as toCm reads them.
        height = addField(getString(R.string.calc_c_height), "0", if (AppUnits.length(this) == AppUnits.Length.FT_IN) "in" else "cm", R.drawable.ic_tool_calorie)
        weight = addField(getString(R.string.calc_c_weight), "0", AppUnits.weight(this).symbol)
        activityRow = addSelectRow(getString(R.string.calc_cal_activity_level), activityLabel(activity))
        activityRow.onClick {
            // Dialog items follow Activity.entries order, so the clicked index i maps back to the
            // same entry.
            val labels = Activity.entries.map { activityLabel(it) }.toTypedArray()
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.calc_cal_activity_level))
                .setItems(labels) { _, i ->
                    activity = Activity.entries[i]
                    activityRow.setValue(activityLabel(activity))
                    // Runs after the field is updated so the new level is used; without it the
                    // results would stay stale until another input changed.
                    render(false)
                }
                .show()
        }
        hero = addHero()
        card = addCard()
        sexSeg.onChange { render(false) }
        age.onChange { render(false) }
        height.onChange { render(false) }
        weight.onChange { render(false) }
    }

    private fun render(log: Boolean): Boolean {
        val a = age.value()
        // Height and weight stay null when the field gives no value; otherwise they are converted
        // so the calculator always receives cm and kg.
        val h = height.value()?.let { AppUnits.length(this).toCm(it) }
        val w = weight.value()?.let { AppUnits.weight(this).toKg(it) }
        // All three errors are set before the early return so every bad field is flagged at once,
        // not just the first.
        age.setError(if (a == null || a <= 0) getString(R.string.err_positive) else null)
        height.setError(if (h == null || h <= 0) getString(R.string.err_positive) else null)
        weight.setError(if (w == null || w <= 0) getString(R.string.err_positive) else null)
        if (a == null || a <= 0 || h == null || h <= 0 || w == null || w <= 0) {
            // Any missing or non-positive input hides the hero, empties the card and returns
            // false, so earlier results never stay visible.
            hero.hide(); card.clear(); return false
        }
        // Index 0 is the first segment, male, matching the label order in buildContent.
        val sex = if (sexSeg.selected == 0) Sex.MALE else Sex.FEMALE
        // Age is truncated to whole years, so 34.9 becomes 34.
        val r = Calculators.calorie(sex, a.toInt(), h, w, activity)

        hero.set(
            getString(R.string.calc_cal_maintenance),
            Fmt.int(r.maintain.toLong()).toString(),
            "kcal",
            getString(R.string.calc_cal_bmr_sub, Fmt.int(r.bmr.toLong())),
        )

        // Cleared first so each render replaces the rows instead of appending to them.
        card.clear()
        card.row(getString(R.string.calc_cal_mild_loss), getString(R.string.calc_cal_kcal_value, Fmt.int(r.mildLoss.toLong())), Emphasis.GOOD)
        card.row(getString(R.string.calc_cal_loss), getString(R.string.calc_cal_kcal_value, Fmt.int(r.loss.toLong())), Emphasis.GOOD)
        card.row(getString(R.string.calc_cal_gain), getString(R.string.calc_cal_kcal_value, Fmt.int(r.gain.toLong())), Emphasis.WARN)
        // Macro split weighted by energy: 4 kcal/g for protein and carbs, 9 kcal/g for fat
        card.custom(
            buildSplitBar(
                listOf(
                    SplitPart(getString(R.string.calc_cal_protein, r.proteinG), r.proteinG * 4.0, colorInt(R.color.st_accent)),
                    SplitPart(getString(R.string.calc_cal_carbs, r.carbsG), r.carbsG * 4.0, colorInt(R.color.st_good)),
                    SplitPart(getString(R.string.calc_cal_fat, r.fatG), r.fatG * 9.0, colorInt(R.color.st_warn)),
                ),
            ),
        )

        if (log) {
            // The label joins lowercased sex, whole-year age and weight shown with zero decimals;
            // the value is maintenance kcal.
            logHistoryOnce(
                "${sex.name.lowercase()} · ${a.toInt()} y · ${AppUnits.formatKg(this, w, 0)}",
                "${Fmt.int(r.maintain.toLong())} kcal",
            )
            logCalculated()
        }
        return true
    }

    override fun commitHistory() {
        // The returned Boolean is ignored; invalid inputs simply log nothing.
        render(true)
    }
}
