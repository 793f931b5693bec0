/*
 * Lets the user pick a birth date and a reference date, then shows the age between them as
 * headline years with months and days, plus totals and next-birthday details. Each pick in either
 * date row stores the date and calls render(true), which validates the pair, runs Calculators.age
 * and fills the hero and card. The rows, hero and card are created in buildContent, and render
 * relies on them already existing.
 */
package com.norvolio.smarttools.tools

import android.app.DatePickerDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.calc.Calculators
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class AgeActivity : BaseToolActivity() {
    override val calcId = Calculators.CalcId.AGE
    private var dob: LocalDate? = null
    /**
     * Defaults to the date the activity is created, so the age is measured up to today until the
     * user changes it.
     */
    private var at: LocalDate = LocalDate.now()
    private lateinit var hero: Hero
    private lateinit var card: Card
    private lateinit var dobRow: SelectRow
    private lateinit var atRow: SelectRow
    private val fmt = DateTimeFormatter.ofPattern("d MMM yyyy")

    private fun pickDate(initial: LocalDate, onPick: (LocalDate) -> Unit) {
        // DatePicker months are zero-based, LocalDate months are one-based
        DatePickerDialog(this, { _, y, m, d -> onPick(LocalDate.of(y, m + 1, d)) },
            initial.year, initial.monthValue - 1, initial.dayOfMonth).show()
    }

    override fun buildContent() {
        dobRow = addSelectRow(getString(R.string.calc_age_dob), getString(R.string.calc_age_select_date), 0)
        atRow = addSelectRow(getString(R.string.calc_age_at), at.format(fmt))
        // With no birth date chosen yet, the picker opens twenty years before today.
        dobRow.onClick { pickDate(dob ?: LocalDate.now().minusYears(20)) { d -> dob = d; dobRow.setValue(d.format(fmt)); render(true) } }
        atRow.onClick { pickDate(at) { d -> at = d; atRow.setValue(d.format(fmt)); render(true) } }
        hero = addHero()
        card = addCard()
    }

    private fun render(log: Boolean): Boolean {
        // Returns false without a birth date, so nothing is computed or logged.
        val d = dob ?: run { hero.hide(); return false }
        // Only a strictly later birth date is rejected: equal dates pass and give an age of zero.
        if (d.isAfter(at)) { dobRow.setValue(getString(R.string.err_dob_future)); hero.hide(); card.clear(); return false }
        // Rewrites the birth date so an earlier error message in this row is replaced once the
        // dates are valid.
        dobRow.setValue(d.format(fmt))
        val r = Calculators.age(d, at)
        hero.set(getString(R.string.calc_age_title), r.years.toString(), getString(R.string.calc_unit_yrs),
            getString(R.string.calc_age_sub, r.months, r.days))
        with(card) {
            clear()
            row(getString(R.string.calc_age_total_months), Fmt.int(r.totalMonths))
            row(getString(R.string.calc_age_total_weeks), Fmt.int(r.totalWeeks))
            row(getString(R.string.calc_age_total_days), Fmt.int(r.totalDays))
            row(getString(R.string.calc_age_total_hours), Fmt.int(r.totalHours))
            row(getString(R.string.calc_age_next_birthday), getString(R.string.calc_age_next_birthday_value, r.nextBirthday.format(fmt), r.nextBirthdayWeekday), Emphasis.ACCENT)
            row(getString(R.string.calc_age_countdown), getString(R.string.calc_age_days, r.daysToNextBirthday), Emphasis.GOOD)
        }
        // Every successful pick in either row adds one history entry.
        if (log) {
            val dobS = d.format(fmt)
            logHistory(dobS, "${r.years} yrs ${r.months} mo")
            logCalculated()
        }
        return true
    }
}
