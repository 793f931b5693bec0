/*
 * Counts the working days between a start and an end date, leaving out weekdays outside the chosen
 * work week and any holidays the user has entered. buildContent loads the saved state, falls back
 * to MON_FRI when no work days were restored, and then calls render. render clears the content
 * view and rebuilds it for the selected tab. The result tab passes the current fields to
 * WorkingDaysMath.compute and shows its counts, while the settings tab edits the work week and the
 * holiday list. Each edit to the dates, work days or holidays changes the fields, calls savePrefs
 * and then render, so the screen is always rebuilt from the fields.
 */
package com.norvolio.smarttools.tools

import android.app.DatePickerDialog
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.norvolio.smarttools.R
import com.norvolio.smarttools.tw.MON_FRI
import com.norvolio.smarttools.tw.WorkingDaysMath
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class WorkingDaysActivity : BaseToolActivity() {

    /**
     * Selected segment: 0 shows the result tab and anything else shows settings. It lives only in
     * memory and is never written to prefs.
     */
    private var tab: Int = 0
    /**
     * ofPattern without a locale formats with the default locale, so month abbreviations follow
     * the device language.
     */
    private val monthDay: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d")
    private val longDate: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy")

    /**
     * The lazy delegate defers the lookup until first use, which is in loadPrefs during
     * buildContent, after the activity has a context.
     */
    private val sp: SharedPreferences by lazy { getSharedPreferences("stp_workdays", MODE_PRIVATE) }
    /**
     * These defaults, today and today plus 30 days, stay in place only when loadPrefs finds no
     * parsable saved value.
     */
    private var start: LocalDate = LocalDate.now()
    private var end: LocalDate = LocalDate.now().plusDays(30)
    /**
     * sortedSetOf gives a set ordered by enum order, Monday first, so savePrefs writes the days in
     * order, for example "1,2,3,4,5".
     */
    private val workDays: MutableSet<DayOfWeek> = sortedSetOf()  // default set on load
    /**
     * The same date may appear more than once. renderResult hands compute a set of dates, so a
     * repeated date is passed only once.
     */
    private val holidays = mutableListOf<Pair<String, LocalDate>>() // name to date

    override val toolTitle: String get() = getString(R.string.wd_title)

    override fun buildContent() {
        loadPrefs()
        // A saved work week that is empty, for example after every pill was turned off, loads as
        // an empty set, so it is also reset to MON_FRI on the next open.
        if (workDays.isEmpty()) workDays.addAll(MON_FRI)
        render()
    }

    private fun render() {
        content.removeAllViews()
        // Tapping the segment that is already selected does nothing. Switching stores the new
        // index and rebuilds everything, including this control.
        addSegmented(listOf(getString(R.string.wd_tab_result), getString(R.string.wd_tab_settings)), tab, 0)
            .onChange { i ->
                if (i != tab) { tab = i; render() }
            }
        if (tab == 0) renderResult() else renderSettings()
    }

    private fun renderResult() {
        dateCards()
        // Only the holiday dates reach compute, collected into a set. The names are for display
        // only.
        val r = WorkingDaysMath.compute(start, end, workDays, holidays.map { it.second }.toSet())
        addBigResult(r.netWorkDays.toString(), getString(R.string.wd_work_days),
            getString(R.string.wd_caption, r.calendarDays, r.holidayCount))

        val card = addCard()
        card.row(getString(R.string.wd_calendar_days), r.calendarDays.toString())
        // The prefix is a minus sign character rather than a hyphen, so it shows as a typographic
        // minus.
        card.row(getString(R.string.wd_weekend_days), "−${r.weekendDays}")
        card.row(getString(R.string.wd_public_holidays), "−${r.holidayCount}", BaseToolActivity.Emphasis.WARN)
        card.row(getString(R.string.wd_net_working), r.netWorkDays.toString(), BaseToolActivity.Emphasis.GOOD)

        // The lambda yields a title and value pair shaped like "start → end · N holidays" and "N
        // work days". Both use the long date format.
        addSaveToHistory {
            val range = start.format(longDate) + " → " + end.format(longDate)
            (range + " · " + r.holidayCount + " holidays") to (r.netWorkDays.toString() + " work days")
        }
    }

    private fun dateCards() {
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Picking a date stores it, persists it and re-renders. Nothing here stops the end date
        // from coming before the start date.
        val sCard = dateCard(getString(R.string.wd_start), start) {
            pick(start) { d -> start = d; savePrefs(); render() }
        }
        // A width of 0 with weight 1 splits the row evenly between the two cards, and -2 means
        // WRAP_CONTENT. The 6dp end margin here plus the 6dp start margin on the end card makes a
        // 12dp gap.
        row.addView(sCard, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(6) })
        val eCard = dateCard(getString(R.string.wd_end), end) {
            pick(end) { d -> end = d; savePrefs(); render() }
        }
        row.addView(eCard, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(6) })
        content.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
    }

    private fun dateCard(label: String, date: LocalDate, onClick: () -> Unit): View =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_field)
            setPadding(dp(16), dp(14), dp(16), dp(14))
            isClickable = true
            setOnClickListener { onClick() }
            addView(TextView(this@WorkingDaysActivity).apply {
                text = label.uppercase(); setTextColor(colorInt(R.color.st_sub)); textSize = 11f
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(TextView(this@WorkingDaysActivity).apply {
                text = date.format(monthDay); setTextColor(colorInt(R.color.st_text))
                textSize = 19f; setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(6) })
            addView(TextView(this@WorkingDaysActivity).apply {
                // Second line of the card: the year plus the short weekday name in the default
                // locale, for example "2025 · Mon".
                text = "${date.year} · ${date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault())}"
                setTextColor(colorInt(R.color.st_sub)); textSize = 12f
            })
        }

    private fun renderSettings() {
        // Work week
        sectionLabel(getString(R.string.wd_work_week))
        val week = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Pairs each localized pill label with its DayOfWeek, in Monday to Sunday display order.
        val daysOrder = listOf(
            getString(R.string.wd_dow_mon) to DayOfWeek.MONDAY,
            getString(R.string.wd_dow_tue) to DayOfWeek.TUESDAY,
            getString(R.string.wd_dow_wed) to DayOfWeek.WEDNESDAY,
            getString(R.string.wd_dow_thu) to DayOfWeek.THURSDAY,
            getString(R.string.wd_dow_fri) to DayOfWeek.FRIDAY,
            getString(R.string.wd_dow_sat) to DayOfWeek.SATURDAY,
            getString(R.string.wd_dow_sun) to DayOfWeek.SUNDAY
        )
        daysOrder.forEachIndexed { i, (label, dow) ->
            val on = workDays.contains(dow)
            val pill = dayPill(label, on) {
                // The toggle reads the set at click time instead of the captured `on`. The render
                // that follows then redraws the pills from the updated set.
                if (workDays.contains(dow)) workDays.remove(dow) else workDays.add(dow)
                savePrefs(); render()
            }
            week.addView(pill, LinearLayout.LayoutParams(0, dp(44), 1f)
                .apply { marginEnd = if (i == 6) 0 else dp(6) })
        }
        content.addView(week, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })

        // Holidays
        sectionLabel(getString(R.string.wd_excluded_holidays))
        // With no holidays, one card holds a single placeholder row with an empty value.
        if (holidays.isEmpty()) {
            addCard().row(getString(R.string.wd_no_holidays), "")
        } else {
            val hc = addCard()
            // The list is sorted only for display. The stored list keeps insertion order, and that
            // is the order savePrefs writes.
            holidays.sortedBy { it.second }.forEach { h ->
                hc.custom(holidayRow(h), 14, 12)
            }
        }
        content.addView(MaterialButton(this).apply {
            text = getString(R.string.wd_add_holiday); isAllCaps = false; textSize = 15f
            gravity = Gravity.CENTER
            icon = ContextCompat.getDrawable(context, R.drawable.ic_add)
            iconTint = ColorStateList.valueOf(colorInt(R.color.st_accent))
            iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START; iconPadding = dp(8)
            // Clearing the tint list lets the bg_field drawable show with its own colours instead
            // of the MaterialButton tint.
            setBackgroundResource(R.drawable.bg_field); setBackgroundTintList(null)
            setTextColor(colorInt(R.color.st_accent))
            setOnClickListener { promptHoliday() }
        }, LinearLayout.LayoutParams(-1, dp(50)).apply { topMargin = dp(12) })
    }

    private fun dayPill(label: String, selected: Boolean, onClick: () -> Unit): TextView =
        TextView(this).apply {
            text = label; gravity = Gravity.CENTER; textSize = 14f
            setTypeface(typeface, Typeface.BOLD); isClickable = true
            setOnClickListener { onClick() }
            // A selected pill gets a solid accent fill and white text. An unselected pill gets the
            // field colour, a 1dp border and subdued text.
            setBackground(GradientDrawable().apply {
                cornerRadius = dp(12).toFloat()
                if (selected) setColor(colorInt(R.color.st_accent))
                else { setColor(colorInt(R.color.st_field))
                    setStroke(dp(1), colorInt(R.color.st_field_border)) }
            })
            setTextColor(colorInt(if (selected) R.color.st_white else R.color.st_sub))
        }

    private fun holidayRow(h: Pair<String, LocalDate>): View {
        val (name, date) = h
        // The label reads excluded only when the holiday falls on a current work weekday within
        // start..end inclusive. For example, with MON_FRI, a Saturday holiday inside the range
        // shows the skip label.
        val excluded = workDays.contains(date.dayOfWeek) &&
            !date.isBefore(start) && !date.isAfter(end)
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            // Tapping anywhere on the row deletes the holiday at once, with no confirmation.
            // remove(h) drops the first pair equal to h, meaning the same name and date.
            setOnClickListener { holidays.remove(h); savePrefs(); render() }
            val iconWrap = FrameLayout(this@WorkingDaysActivity).apply {
                setBackgroundResource(R.drawable.bg_tool_icon)
                addView(ImageView(this@WorkingDaysActivity).apply {
                    setImageResource(R.drawable.ic_tool_world_clock)
                    setColorFilter(colorInt(R.color.st_accent))
                }, FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER))
            }
            addView(iconWrap, LinearLayout.LayoutParams(dp(38), dp(38)).apply { marginEnd = dp(12) })
            addView(LinearLayout(this@WorkingDaysActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(this@WorkingDaysActivity).apply {
                    text = name; setTextColor(colorInt(R.color.st_text)); textSize = 15f
                    setTypeface(typeface, Typeface.BOLD)
                })
                addView(TextView(this@WorkingDaysActivity).apply {
                    text = date.format(longDate) +
                        if (date.isBefore(start)) getString(R.string.wd_already_passed) else ""
                    setTextColor(colorInt(R.color.st_sub)); textSize = 12f
                }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(2) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(TextView(this@WorkingDaysActivity).apply {
                text = getString(if (excluded) R.string.wd_excl else R.string.wd_skip)
                setTextColor(colorInt(if (excluded) R.color.st_danger else R.color.st_sub))
                textSize = 12f; setTypeface(typeface, Typeface.BOLD)
            })
        }
    }

    private fun promptHoliday() {
        // The date starts as today and is captured by both closures below. The picker callback
        // reassigns it, and the Add button reads whatever value it holds when tapped.
        var date = LocalDate.now()
        val nameField = EditText(this).apply {
            hint = getString(R.string.wd_holiday_hint); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        val pick = MaterialButton(this).apply {
            text = date.format(longDate); isAllCaps = false; setBackgroundResource(R.drawable.bg_field)
            setBackgroundTintList(null); setTextColor(colorInt(R.color.st_accent))
            setOnClickListener {
                // DatePickerDialog uses 0-based months, so the picker receives monthValue - 1 and
                // the callback adds 1 back.
                DatePickerDialog(this@WorkingDaysActivity, { _, y, m, d ->
                    date = LocalDate.of(y, m + 1, d); text = date.format(longDate)
                }, date.year, date.monthValue - 1, date.dayOfMonth).show()
            }
        }
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0)
            addView(nameField)
            addView(pick, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(10) })
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.wd_add_holiday)).setView(wrap)
            .setPositiveButton(getString(R.string.wd_add_button)) { _, _ ->
                val n = nameField.text.toString().ifBlank { getString(R.string.wd_default_holiday) }
                holidays.add(n to date); savePrefs(); render()
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun pick(initial: LocalDate, onPick: (LocalDate) -> Unit) {
        // Uses the same 0-based month conversion as the holiday picker. onPick gets a LocalDate
        // built from the chosen year, month and day.
        DatePickerDialog(this, { _, y, m, d -> onPick(LocalDate.of(y, m + 1, d)) },
            initial.year, initial.monthValue - 1, initial.dayOfMonth).show()
    }

    private fun loadPrefs() {
        // Dates are stored as epoch-day strings. A missing key or a non-numeric value leaves the
        // field's default in place.
        sp.getString("start", null)?.toLongOrNull()?.let { start = LocalDate.ofEpochDay(it) }
        sp.getString("end", null)?.toLongOrNull()?.let { end = LocalDate.ofEpochDay(it) }
        // The work week is stored as comma-separated ISO day numbers, 1 for Monday through 7 for
        // Sunday. Entries that are not integers are skipped, and the parsed days are added on top
        // of whatever workDays already holds.
        sp.getString("work", null)?.split(",")?.mapNotNull { it.toIntOrNull() }
            ?.forEach { workDays.add(DayOfWeek.of(it)) }
        // A malformed array or an entry without "n" or "d" ends parsing quietly. Holidays added
        // before the failure stay in the list.
        runCatching {
            val a = JSONArray(sp.getString("holidays", "[]"))
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                holidays.add(o.getString("n") to LocalDate.ofEpochDay(o.getLong("d")))
            }
        }
    }

    private fun savePrefs() {
        // Each holiday is written as an object like {"n": name, "d": epochDay}, which is the shape
        // loadPrefs reads back.
        val a = JSONArray().apply {
            holidays.forEach { put(JSONObject().put("n", it.first).put("d", it.second.toEpochDay())) }
        }
        // All four keys are rewritten on every call. apply() commits to memory at once and writes
        // to disk in the background.
        sp.edit()
            .putString("start", start.toEpochDay().toString())
            .putString("end", end.toEpochDay().toString())
            .putString("work", workDays.joinToString(",") { it.value.toString() })
            .putString("holidays", a.toString()).apply()
    }
}
