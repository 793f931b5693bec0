/*
 * Converts a non-negative time value between the units of the "Time" category in Units. It shows
 * the converted result, a days/hours/minutes/seconds breakdown and the value in every remaining
 * unit. buildContent builds the input field, the two unit rows, a swap control, the hero and the
 * card, then wires listeners. Each listener updates fromIdx or toIdx, refreshes the row labels
 * through syncRows, and recomputes through render.
 */
package com.norvolio.smarttools.tools

import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.calc.Units
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt
import com.norvolio.smarttools.util.dp

class TimeConverterActivity : BaseToolActivity() {
    override val toolTitle get() = getString(R.string.tcv_title)

    /**
     * first throws NoSuchElementException when no category is named "Time", so construction of the
     * activity fails in that case.
     */
    private val category = Units.categories.first { it.name == "Time" }
    /**
     * fromIdx and toIdx index category.units directly, so both must stay below its size.
     */
    private var fromIdx = 3
    private var toIdx = 2

    private lateinit var value: NumField
    private lateinit var fromRow: SelectRow
    private lateinit var toRow: SelectRow
    private lateinit var hero: Hero
    private lateinit var card: Card

    /**
     * Truncates to whole seconds, then peels off days, hours and minutes by division and
     * remainder, dropping zero parts. For example, 90061.7 becomes 90061, which gives 1 day, 1
     * hour, 1 minute and 1 second. Seconds are still shown when every other part is zero, so the
     * string is never empty.
     */
    private fun breakdown(totalSeconds: Double): String {
        var s = totalSeconds.toLong()
        val d = s / 86400
        s %= 86400
        val h = s / 3600
        s %= 3600
        val m = s / 60
        s %= 60
        val parts = ArrayList<String>()
        if (d > 0) parts += getString(R.string.tcv_part_days, d)
        if (h > 0) parts += getString(R.string.tcv_part_hours, h)
        if (m > 0) parts += getString(R.string.tcv_part_minutes, m)
        if (s > 0 || parts.isEmpty()) parts += getString(R.string.tcv_part_seconds, s)
        return parts.joinToString("  ")
    }

    private fun pickUnit(title: String, onPick: (Int) -> Unit) {
        val labels = category.units.map { "${localizedName("unit_u_", it.name)} (${it.symbol})" }.toTypedArray()
        AlertDialog.Builder(this).setTitle(title).setItems(labels) { _, which -> onPick(which) }.show()
    }

    private fun render(log: Boolean) {
        val v = value.value()
        // Empty, unparsable or negative input clears both outputs instead of converting.
        if (v == null || v < 0) {
            hero.hide(); card.clear(); return
        }
        val from = category.units[fromIdx]
        val to = category.units[toIdx]
        val res = Units.convert(category, from, to, v)
        // breakdown reads this product as a count of seconds.
        val seconds = v * from.toBase

        hero.set("${Fmt.num(v, 4)} ${from.symbol} =", Fmt.num(res, 4), to.symbol, breakdown(seconds))

        card.clear()
        for ((i, u) in category.units.withIndex()) {
            // The hero already shows the from and to units, so the card lists only the others.
            if (i == toIdx || i == fromIdx) continue
            card.row(localizedName("unit_u_", u.name), "${Fmt.num(Units.convert(category, from, u, v), 4)} ${u.symbol}")
        }
        if (log) {
            logHistory("${Fmt.num(v, 2)} ${from.symbol}", "${Fmt.num(res, 4)} ${to.symbol}")
            logCalculated()
        }
    }

    private fun syncRows() {
        fromRow.setValue(unitLabel(fromIdx))
        toRow.setValue(unitLabel(toIdx))
    }

    private fun unitLabel(i: Int): String {
        val u = category.units[i]; return "${localizedName("unit_u_", u.name)} (${u.symbol})"
    }

    override fun buildContent() {
        value = addField(getString(R.string.calc_c_value), "0")
        fromRow = addSelectRow(getString(R.string.calc_c_from), unitLabel(fromIdx))
        toRow = addSelectRow(getString(R.string.calc_c_to), unitLabel(toIdx))

        TextView(this).apply {
            text = "⇅  ${getString(R.string.cd_swap)}"
            setTextColor(colorInt(R.color.st_accent)); textSize = 14f
            gravity = Gravity.CENTER
            isClickable = true
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, dp(12), 0, dp(4))
            setOnClickListener {
                // also captures the old toIdx before its block assigns toIdx the old fromIdx, so
                // the two indices swap without a temporary.
                fromIdx = toIdx.also { toIdx = fromIdx }
                syncRows(); render(true)
            }
        }.also { content.addView(it, LinearLayout.LayoutParams(-1, -2)) }

        hero = addHero()
        card = addCard()

        // Typing recomputes without logging, while unit picks and swaps also write history.
        value.onChange { render(false) }
        fromRow.onClick { pickUnit(getString(R.string.calc_c_from)) { fromIdx = it; syncRows(); render(true) } }
        toRow.onClick { pickUnit(getString(R.string.calc_c_to)) { toIdx = it; syncRows(); render(true) } }

        TextView(this).apply {
            text = getString(R.string.tcv_note); setTextColor(colorInt(R.color.st_sub))
            textSize = 11.5f; setLineSpacing(0f, 1.1f)
        }.also { content.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) }) }
    }
}
