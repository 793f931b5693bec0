/*
 * Shows the gap between two picked dates on two tabs: a result tab with a headline day count and
 * derived units, and a breakdown tab with stat tiles, exact year/month/day parts and option
 * switches. All state sits in the five mutable fields. Every interaction (tab tap, date pick,
 * switch toggle) sets one field and calls render, which clears content and rebuilds the whole
 * screen from those fields. Both tabs take their figures from DateMath.diff with the current dates
 * and includeEnd flag.
 */
package com.norvolio.smarttools.tools

import android.app.DatePickerDialog
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.tw.DateMath
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

class DateDifferenceActivity : BaseToolActivity() {

    override val toolTitle get() = getString(R.string.dd_title)

    private var from = LocalDate.now()
    /**
     * The default range ends 30 days after today.
     */
    private var to = LocalDate.now().plusDays(30)
    private var includeEnd = false
    private var businessOnly = false
    /**
     * 0 selects the result tab; any other value selects the breakdown tab.
     */
    private var tab = 0

    private val monthDay = DateTimeFormatter.ofPattern("MMM d")
    private val year = DateTimeFormatter.ofPattern("yyyy")

    /**
     * Initial build and every later rebuild go through the same render path.
     */
    override fun buildContent() = render()

    private fun pick(initial: LocalDate, onPick: (LocalDate) -> Unit) {
        // The dialog counts months from zero while LocalDate counts from one, hence the +1 here
        // and -1 below; March arrives as m = 2 and becomes month 3.
        DatePickerDialog(this, { _, y, m, d -> onPick(LocalDate.of(y, m + 1, d)) },
            initial.year, initial.monthValue - 1, initial.dayOfMonth).show()
    }

    /** Two tappable date cards side by side; tapping one opens a date picker. */
    private fun dateCardsRow(showWeekday: Boolean) {
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }

        // A card shows the uppercased label, the "MMM d" date, and the year, optionally followed
        // by a middle dot and the short weekday name in the default locale.
        fun dateCard(label: String, date: LocalDate, onClick: () -> Unit): View =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_field)
                setPadding(dp(16), dp(14), dp(16), dp(14))
                isClickable = true
                setOnClickListener { onClick() }
                addView(TextView(context).apply {
                    text = label.uppercase(); setTextColor(colorInt(R.color.st_sub))
                    textSize = 11f; letterSpacing = 0.04f
                    setTypeface(typeface, Typeface.BOLD)
                })
                addView(TextView(context).apply {
                    text = date.format(monthDay); setTextColor(colorInt(R.color.st_text))
                    textSize = 19f
                    setTypeface(typeface, Typeface.BOLD)
                }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = this@DateDifferenceActivity.dp(6) })
                addView(TextView(context).apply {
                    text = date.format(year) +
                        if (showWeekday) " · ${date.dayOfWeek.getDisplayName(TextStyle.SHORT,
                            Locale.getDefault())}" else ""
                    setTextColor(colorInt(R.color.st_sub)); textSize = 12f
                })
            }

        // Each card reopens the picker at its current date; a pick assigns the field and
        // re-renders, which recreates this row. Zero width with weight 1 splits the row evenly,
        // and the 6dp margins on the facing sides leave a 12dp gap.
        row.addView(dateCard(getString(R.string.dd_from), from) { pick(from) { from = it; render() } },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(6) })
        row.addView(dateCard(getString(R.string.dd_to), to) { pick(to) { to = it; render() } },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(6) })
        content.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(14) })
    }

    private fun render() {
        content.removeAllViews()

        addSegmented(listOf(getString(R.string.dd_tab_result), getString(R.string.dd_tab_breakdown)), tab, 0)
            .onChange {
                // The guard skips a rebuild when the already selected segment is tapped again.
                if (it != tab) { tab = it; render() }
            }

        // The breakdown tab continues with its own content below the segmented control, so the
        // result views are never added to it.
        if (tab != 0) return renderBreakdown()

        val diff = DateMath.diff(from, to, includeEnd)

        // date cards (Start / End)
        dateCardsRow(showWeekday = false)

        // big day count
        val totalDays = diff.businessDays.toString().takeIf { businessOnly } ?: diff.total.toString()
        // With businessOnly set, the headline count and its label switch to business days;
        // otherwise they show the total.
        val label = if (businessOnly) getString(R.string.dd_business_days) else getString(R.string.dd_days)
        addBigResult(totalDays, label, exactCaption(diff), topMarginDp = 14)

        addCard().apply {
            row(getString(R.string.dd_weeks), getString(R.string.dd_weeks_value, diff.weeks, diff.weeksRemDays))
            // Months are shown with one decimal, formatted in the default locale.
            row(getString(R.string.dd_months), getString(R.string.dd_months_value, "%.1f".format(diff.months)))
            row(getString(R.string.dd_business_days_row), getString(R.string.dd_days_value, diff.businessDays),
                Emphasis.GOOD)
            row(getString(R.string.dd_incl_end), getString(R.string.dd_days_value, diff.includingEnd))
        }

        // The entry pairs a "from → to" title with a summary that follows the same businessOnly
        // choice as the headline.
        addSaveToHistory {
            "${from.format(monthDay)} ${from.format(year)} → ${to.format(monthDay)} ${to.format(year)}" to
                (if (businessOnly) getString(R.string.dd_history_business, diff.businessDays)
                 else getString(R.string.dd_history_days, diff.total, exactCaption(diff)))
        }
    }

    private fun renderBreakdown() {
        // Recomputed here because render returns before its own diff call when this tab is shown.
        val diff = DateMath.diff(from, to, includeEnd)
        addStatTiles(listOf(
            StatTile(getString(R.string.dd_total_days), diff.total.toString(), Emphasis.ACCENT),
            StatTile(getString(R.string.dd_business), diff.businessDays.toString(), Emphasis.GOOD),
            StatTile(getString(R.string.dd_weeks_tile), diff.weeks.toString()),
            StatTile(getString(R.string.dd_weekends), diff.weekendDays.toString()),
        ), 12)
        sectionLabel(getString(R.string.dd_exact_breakdown))
        addCard().apply {
            row(getString(R.string.dd_years), diff.years.toString())
            row(getString(R.string.dd_months_row), diff.monthsPart.toString())
            row(getString(R.string.dd_days_row), diff.daysPart.toString())
            // "%,d" adds locale grouping separators, so 8760 renders as "8,760" in an English
            // locale.
            row(getString(R.string.dd_total_hours), "%,d".format(diff.totalHours))
            row(getString(R.string.dd_total_minutes), "%,d".format(diff.totalMinutes))
        }
        // Toggling either switch re-renders. includeEnd changes the diff itself, but businessOnly
        // is not read elsewhere on this tab, so it only changes the result tab.
        addSwitchRow(getString(R.string.dd_incl_end_switch), includeEnd).switch
            .setOnCheckedChangeListener { _, checked -> includeEnd = checked; render() }
        addSwitchRow(getString(R.string.dd_business_only), businessOnly).switch
            .setOnCheckedChangeListener { _, checked -> businessOnly = checked; render() }
    }

    /**
     * Zero parts are kept, so the caption always lists years, months and days in that order. It
     * serves both as the headline caption and in the saved history summary.
     */
    private fun exactCaption(d: DateMath.DateDiff): String {
        val parts = mutableListOf<String>()
        parts += getString(R.string.dd_cap_years, d.years)
        parts += getString(R.string.dd_cap_months, d.monthsPart)
        parts += getString(R.string.dd_cap_days, d.daysPart)
        return parts.joinToString(", ")
    }
}
