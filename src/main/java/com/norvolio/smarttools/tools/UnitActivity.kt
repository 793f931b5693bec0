/*
 * A unit-conversion screen: a chip row picks a category from Units.categories, a number field
 * takes the value, and two select rows pick the source and target units as indexes into that
 * category's unit list. Every change ends in render, which converts with Units.convert and puts
 * the main result in the hero and the other units in the card. catIndex, fromIdx and toIdx are the
 * shared state, and syncRows must follow any index change so the row labels match them. Only
 * category, unit and swap changes log history; typing in the field does not.
 */
package com.norvolio.smarttools.tools

import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.calc.Calculators
import com.norvolio.smarttools.calc.Units
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt
import com.norvolio.smarttools.util.dp

class UnitActivity : BaseToolActivity() {
    override val calcId = Calculators.CalcId.UNIT
    private lateinit var cats: ChipRow
    private lateinit var value: NumField
    private lateinit var fromRow: SelectRow
    private lateinit var toRow: SelectRow
    private lateinit var hero: Hero
    private lateinit var card: Card
    private var catIndex = 0
    private var fromIdx = 0
    /**
     * toIdx starts at 1 so the two rows differ, which means category 0 must have at least two
     * units for the first unitLabel calls to succeed.
     */
    private var toIdx = 1

    private fun catName(key: String) = localizedName("unit_cat_", key)
    private fun unitName(key: String) = localizedName("unit_u_", key)

    private val cat get() = Units.categories[catIndex]

    private fun unitLabel(i: Int): String {
        val u = cat.units[i]
        return "${unitName(u.name)} (${u.symbol})"
    }

    override fun buildContent() {
        sectionLabel(getString(R.string.calc_c_category))
        cats = addChipRow(Units.categories.map { catName(it.name) })

        value = addField(getString(R.string.calc_c_value), "0")
        fromRow = addSelectRow(getString(R.string.calc_c_from), unitLabel(fromIdx))
        toRow = addSelectRow(getString(R.string.calc_c_to), unitLabel(toIdx))

        val swap = TextView(this).apply {
            text = "⇅  ${getString(R.string.cd_swap)}"; setTextColor(ContextCompat.getColor(this@UnitActivity, R.color.st_accent))
            textSize = 14f; gravity = Gravity.CENTER; isClickable = true
            setTypeface(typeface, Typeface.BOLD); setPadding(0, dp(12), 0, dp(4)) }
        swap.setOnClickListener {
            // Swaps the two indexes through a temporary, then relabels the rows and logs the new
            // conversion.
            val t = fromIdx; fromIdx = toIdx; toIdx = t; syncRows(); render(true)
        }
        content.addView(swap, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, -2))

        hero = addHero(); card = addCard()

        cats.onChange { i ->
            catIndex = i; fromIdx = 0
            // A category with one unit sets both indexes to 0, so the hero converts that unit to
            // itself and the card stays empty.
            toIdx = if (cat.units.size > 1) 1 else 0
            syncRows(); render(true)
        }
        value.onChange { render(false) }
        fromRow.onClick {
            pickUnit(getString(R.string.calc_c_from)) { fromIdx = it; syncRows(); render(true) }
        }
        toRow.onClick {
            pickUnit(getString(R.string.calc_c_to)) { toIdx = it; syncRows(); render(true) }
        }
    }

    private fun syncRows() { fromRow.setValue(unitLabel(fromIdx)); toRow.setValue(unitLabel(toIdx)) }

    private fun pickUnit(title: String, onPick: (Int) -> Unit) {
        // Items keep the order of cat.units, so the clicked position is a valid index for onPick.
        val items = cat.units.map { "${unitName(it.name)} (${it.symbol})" }.toTypedArray()
        AlertDialog.Builder(this).setTitle(title)
            .setItems(items) { _, i -> onPick(i) }.show()
    }

    private fun render(log: Boolean) {
        // When the field yields no number, the hero is hidden and the card emptied, and nothing is
        // logged.
        val v = value.value() ?: run { hero.hide(); card.clear(); return }
        val from = cat.units[fromIdx]; val to = cat.units[toIdx]
        val result = Units.convert(cat, from, to, v)
        hero.set("${Fmt.num(v, 4)} ${from.symbol} =", Fmt.num(result, 4), to.symbol)

        // The card lists the value in every unit except the target one, which the hero already shows.
        card.clear()
        cat.units.forEachIndexed { i, u ->
            if (i == toIdx) return@forEachIndexed
            val c = Units.convert(cat, from, u, v)
            card.row(unitName(u.name), "${Fmt.num(c, 4)} ${u.symbol}")
        }
        // History records the input with 2 decimals but the result with 4.
        if (log) { logHistory("${Fmt.num(v, 2)} ${from.symbol}", "${Fmt.num(result, 4)} ${to.symbol}"); logCalculated() }
    }
}
