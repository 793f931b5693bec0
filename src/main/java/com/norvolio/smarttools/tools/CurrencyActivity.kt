/*
 * Currency converter screen: it builds an amount field, from/to pickers, a swap button, a hero and
 * a card, then asks the repository for a rate and shows the amount times that rate. Picking or
 * swapping a currency updates both rows and fetches again. Editing the amount only re-renders with
 * the stored rate. Each fetch result sets lastRate, lastUpdated and offline, which
 * renderConversion reads. An error clears the rate, so later amount edits change nothing until a
 * fetch succeeds.
 */
package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.calc.Calculators
import com.norvolio.smarttools.data.CurrencyRepository
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.SparklineView

class CurrencyActivity : BaseToolActivity() {
    override val calcId = Calculators.CalcId.CURRENCY
    /**
     * Lazy, so the repository is first obtained when refresh runs, once the activity exists.
     */
    private val repo by lazy { CurrencyRepository.get(this) }

    // Currencies offered in the from/to pickers.
    private val codes = listOf("USD", "EUR", "GBP", "INR", "JPY", "AUD", "CAD", "SGD", "CHF", "CNY")

    private lateinit var amount: NumField
    private lateinit var fromRow: SelectRow
    private lateinit var toRow: SelectRow
    private lateinit var hero: Hero
    private lateinit var spark: SparklineView
    private lateinit var card: Card

    private var from = "USD"
    private var to = "INR"
    /**
     * Null until a fetch succeeds and again after an error.
     */
    private var lastRate: Double? = null
    /**
     * Epoch milliseconds; 0 means no time is known, and the row then shows a dash.
     */
    private var lastUpdated: Long = 0
    /**
     * Set when the rate came from the cache; it picks the "cached" label over "updated".
     */
    private var offline = false

    private fun bind(series: List<Double>) {
        renderConversion()
        spark.setData(series, colorInt(R.color.st_accent))
    }

    private fun renderConversion() {
        // With no rate, the hero keeps whatever the fetch or error path last set.
        val r = lastRate ?: return
        // A blank or unreadable amount counts as zero.
        val a = amount.value() ?: 0.0
        // For example, 100 USD at a rate of 83.2 gives 8320 INR.
        val converted = a * r
        hero.set(
            getString(R.string.calc_cur_hero_caption, Fmt.num(a), from),
            Fmt.money(converted, to), to,
        )
        // The card is cleared and the sparkline added back on each render, so rows never pile up.
        card.clear()
        card.custom(spark)
        card.row(getString(R.string.calc_cur_rate), getString(R.string.calc_cur_rate_value, from, Fmt.num(r, 4), to), Emphasis.ACCENT)
        card.row(getString(R.string.calc_cur_inverse), getString(R.string.calc_cur_rate_value, to, Fmt.num(1.0 / r, 4), from))
        // The time is shown relative to now, in whole minutes at least.
        val updated = if (lastUpdated > 0)
            android.text.format.DateUtils.getRelativeTimeSpanString(
                lastUpdated, System.currentTimeMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString()
        else "—"
        card.row(if (offline) getString(R.string.calc_cur_cached) else getString(R.string.calc_cur_updated), updated)
        logCalculated()
    }

    private fun syncRows() {
        fromRow.setValue(from)
        toRow.setValue(to)
    }

    private fun refresh() {
        // Placeholder shown until the fetch callback replaces it.
        hero.set(getString(R.string.calc_cur_fetching), "—")
        repo.fetch(from, to) { result ->
            when (result) {
                is CurrencyRepository.Result.Live -> {
                    lastRate = result.rate; lastUpdated = result.updatedAt; offline = false
                    bind(result.series)
                }
                is CurrencyRepository.Result.Cached -> {
                    lastRate = result.rate; lastUpdated = result.updatedAt; offline = true
                    bind(result.series)
                }
                is CurrencyRepository.Result.Error -> {
                    lastRate = null
                    hero.set(getString(R.string.calc_cur_unavailable), "—", null, getString(R.string.calc_cur_check_conn))
                }
            }
        }
    }

    private fun pick(title: String, onPick: (String) -> Unit) {
        AlertDialog.Builder(this).setTitle(title)
            .setItems(codes.toTypedArray()) { _, i -> onPick(codes[i]) }
            .show()
    }

    override fun buildContent() {
        from = "USD"
        // The saved currency is used only if it is in the picker list; otherwise INR.
        to = prefs.currencyCode.takeIf { it in codes } ?: "INR"
        amount = addField(getString(R.string.calc_c_amount), "0")
        fromRow = addSelectRow(getString(R.string.calc_c_from), from)
        toRow = addSelectRow(getString(R.string.calc_c_to), to)
        val swap = com.google.android.material.button.MaterialButton(this).apply {
            text = "⇅  ${getString(R.string.cd_swap)}"; isAllCaps = false
            setBackgroundResource(R.drawable.bg_field); backgroundTintList = null
            setTextColor(colorInt(R.color.st_accent))
            setOnClickListener {
                // The rate depends on direction, so a swap needs a new fetch, not just the
                // inverse.
                val t = from; from = to; to = t; syncRows(); refresh()
            }
        }
        content.addView(swap, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            dp(48)).apply { topMargin = dp(12) })
        hero = addHero()
        spark = SparklineView(this)
        card = addCard()

        // Amount edits reuse the last rate and make no fetch.
        amount.onChange { renderConversion() }
        fromRow.onClick { pick(getString(R.string.calc_c_from)) { from = it; syncRows(); refresh() } }
        toRow.onClick { pick(getString(R.string.calc_c_to)) { to = it; syncRows(); refresh() } }
        // First fetch, run only after every view the callback touches has been created.
        refresh()
    }
}
