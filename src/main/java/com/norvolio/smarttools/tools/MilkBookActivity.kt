/*
 * Keeps a daily book of milk entries from FarmStore, filtered to the period picked in a chip row.
 * renderList draws the chips, four tiles of sums, one row per entry and the add and share buttons;
 * a row or the add button swaps in editMilk's editor through showEditor. Saving or deleting writes
 * to FarmStore and calls showList, which redraws from the store. The period field is the one piece
 * of state shared by entries, periodLabel and the chips, so the tiles, rows and PDF all use the
 * same filtered list.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.fp.FarmMath
import com.norvolio.smarttools.fp.FarmStore
import com.norvolio.smarttools.fp.MilkEntry
import com.norvolio.smarttools.fp.MilkReportPdf
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.util.Fmt
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong

/**
 * The dairy's daily book: litres sold and at what rate, against the feed bought, with totals for
 * this month, last month or all time, and that period's report as a PDF to share. The hub's
 * "milk" quick-add opens straight into a new entry.
 */
class MilkBookActivity : FarmLedgerActivity() {

    override val toolTitle: String get() = getString(R.string.fp_card_milk)

    /** 0 this month, 1 last month, 2 all entries. */
    private var period = 0

    override fun openQuickAdd(mode: String) {
        if (mode == FarmHubActivity.QUICK_ADD_MILK) whenRoomForMore { editMilk(newEntry()) }
    }

    /** The first instant of the month [monthsBack] months before this one. */
    private fun monthStart(monthsBack: Int): Long = Calendar.getInstance().apply {
        // For example, on 15 March with monthsBack 1 this goes to the start of 15 March, then 1
        // March, then 1 February; in January, Calendar rolls back to 1 December of the year
        // before.
        timeInMillis = FarmMath.startOfDay(System.currentTimeMillis())
        set(Calendar.DAY_OF_MONTH, 1)
        add(Calendar.MONTH, -monthsBack)
    }.timeInMillis

    /** The entries of the chosen period, newest first. */
    private fun entries(): List<MilkEntry> {
        // monthStart is called again for each entry inside the filters.
        val all = FarmStore.milk(this)
        // The ranges are half-open. An entry dated exactly at the start of this month counts in
        // this month, not last month, and an entry dated later than today still falls in this
        // month.
        return when (period) {
            0 -> all.filter { it.dateMillis >= monthStart(0) }
            1 -> all.filter { it.dateMillis >= monthStart(1) && it.dateMillis < monthStart(0) }
            else -> all
        }
    }

    /** The period as the report names it: "March 2025", or "All entries". */
    private fun periodLabel(): String =
        if (period == 2) getString(R.string.fp_period_all)
        else SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(Date(monthStart(period)))

    override fun renderList() {
        // The chip index is the period itself, so the three labels must stay in the order 0, 1, 2.
        addChipRow(listOf(getString(R.string.fp_period_this_month), getString(R.string.fp_period_last_month),
            getString(R.string.fp_period_all)), period, 4).onChange { period = it; showList() }
        val entries = entries()
        // Summed once because it sets both the tile's text and its colour; a profit of exactly
        // zero shows as good.
        val profit = entries.sumOf { it.profit }
        addStatTiles(listOf(
            StatTile(getString(R.string.fp_litres), Fmt.num(entries.sumOf { it.litres }, 2), Emphasis.ACCENT),
            StatTile(getString(R.string.fp_stat_milk_income), Fmt.money(this, entries.sumOf { it.income }), Emphasis.GOOD),
            StatTile(getString(R.string.fp_feed_cost), Fmt.money(this, entries.sumOf { it.feedCost })),
            StatTile(getString(R.string.fp_profit), Fmt.money(this, profit), if (profit >= 0) Emphasis.GOOD else Emphasis.WARN),
        ))
        // With no entries the tiles still show, with every sum at zero.
        if (entries.isEmpty()) {
            moduleEmptyState(R.drawable.ic_farm_dairy, getString(R.string.fp_milk_empty_title), getString(R.string.fp_milk_empty_body))
        } else {
            val card = addCard()
            entries.forEach { m ->
                card.custom(moduleRow(
                    icon = R.drawable.ic_farm_dairy, iconColor = R.color.st_rec_1,
                    name = dateLabel(m.dateMillis),
                    sub = getString(R.string.fp_milk_line, Fmt.num(m.litres, 2), Fmt.money(this, m.rate)),
                    value = Fmt.money(this, m.income),
                    valueSub = getString(R.string.fp_feed_value, Fmt.money(this, m.feedCost)),
                    onClick = { editMilk(m) },
                ))
            }
        }
        addPrimaryButton(getString(R.string.fp_add_milk_button)).setOnClickListener { whenRoomForMore { editMilk(newEntry()) } }
        addSecondaryButton(getString(R.string.fp_share_report)) {
            // Shares the list drawn in this pass. Changing the chip redraws the screen, so
            // periodLabel matches these entries.
            if (entries.isEmpty()) toast(getString(R.string.fp_nothing_to_share))
            else sharePdf("milk_report.pdf") {
                MilkReportPdf.build(this, FarmStore.farm(this).landName, periodLabel(), entries)
            }
        }
    }

    /**
     * All values are zero, so the editor leaves litres, rate and feed empty through their > 0
     * checks and hides Delete.
     */
    private fun newEntry() = MilkEntry(0, System.currentTimeMillis(), 0.0, 0, 0)

    private fun editMilk(entry: MilkEntry) = showEditor {
        var date = entry.dateMillis
        val dateRow = addSelectRow(getString(R.string.fp_date), dateLabel(date), 4)
        dateRow.onClick { pickDate(date) { date = it; dateRow.setValue(dateLabel(it)) } }
        // The commas are stripped so a grouped number such as 1,250.5 can be read back by the
        // field.
        val litres = addField(getString(R.string.fp_litres), "0", suffix = getString(R.string.fp_litre_unit))
            .apply { if (entry.litres > 0) set(Fmt.num(entry.litres, 2).replace(",", "")) }
        val rate = addField(getString(R.string.fp_rate_per_litre), "0", decimals = 0)
            .apply { if (entry.rate > 0) set(entry.rate.toString()) }
        val feed = addField(getString(R.string.fp_feed_cost), "0", decimals = 0)
            .apply { if (entry.feedCost > 0) set(entry.feedCost.toString()) }
        // Reads every field again on each call. A null value counts as 0. Rate and feed are
        // rounded to whole numbers, so a rate of 45.6 is stored as 46.
        fun current() = entry.copy(dateMillis = date, litres = litres.value() ?: 0.0,
            rate = rate.value()?.roundToLong() ?: 0, feedCost = feed.value()?.roundToLong() ?: 0)
        val card = addCard()
        val income = card.row(getString(R.string.fp_stat_milk_income), Fmt.money(this, entry.income))
        val profit = card.row(getString(R.string.fp_profit), Fmt.money(this, entry.profit), Emphasis.ACCENT)
        // Only the money fields redraw income and profit; the date does not change them.
        listOf(litres, rate, feed).forEach {
            it.onChange { current().let { m -> income.text = Fmt.money(this, m.income); profit.text = Fmt.money(this, m.profit) } }
        }
        addPrimaryButton(getString(R.string.fp_save)).setOnClickListener {
            val saved = current()
            // The checks run in order, and the first failure marks its field and stops the save.
            // Litres and rate must be above zero, while a feed cost of zero is allowed.
            if (saved.litres <= 0) { litres.setError(getString(R.string.err_positive)); return@setOnClickListener }
            if (saved.rate <= 0) { rate.setError(getString(R.string.err_positive)); return@setOnClickListener }
            if (saved.feedCost < 0) { feed.setError(getString(R.string.err_positive)); return@setOnClickListener }
            FarmStore.upsertMilk(this, saved)
            toast(getString(R.string.fp_saved))
            showList()
        }
        // Only an entry with a non-zero id gets Delete, so a new, unsaved one never does.
        if (entry.id != 0L) addSecondaryButton(getString(R.string.fp_delete)) {
            confirmDelete { FarmStore.deleteMilk(this, entry.id); showList() }
        }
    }
}
