package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.ui.moduleHeroNumber
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.xp.ExpiryMath
import com.norvolio.smarttools.xp.ExpiryReminders
import com.norvolio.smarttools.xp.ExpiryStore
import com.norvolio.smarttools.xp.XCategory
import com.norvolio.smarttools.xp.XItem
import com.norvolio.smarttools.xp.XOutcome
import com.norvolio.smarttools.xp.XpUi
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * What became of the items no longer tracked: how many were used in time, their average shelf
 * life, the money used against the money wasted (disposed), the category that wastes most, and the
 * history, newest first, where an item archived by mistake is restored to the active list.
 */
class ArchiveWasteActivity : BaseToolActivity() {

    override val toolTitle: String
        get() = getString(R.string.xp_archive_title)

    private val dfmt: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy")
    /** The history shows [SHORT_LIST] items until the person asks for all. */
    private var showAll = false

    override fun buildContent() = render()

    private fun render() {
        content.removeAllViews()
        val archived = ExpiryStore.archived(this)
        if (archived.isEmpty()) {
            moduleEmptyState(R.drawable.ic_tool_archive, getString(R.string.xp_archive_empty_title), getString(R.string.xp_archive_empty_body))
            return
        }
        val currency = ExpiryStore.currency(this)
        moduleHeroNumber(
            getString(R.string.xp_archive_total),
            archived.size.toString(),
            getString(R.string.xp_archive_history_sub),
            listOf(
                getString(R.string.xp_archive_used_in_time) to
                    (ExpiryMath.usedInTimePct(archived)?.let { "$it%" } ?: getString(R.string.xp_archive_no_rate)),
                getString(R.string.xp_archive_avg_shelf) to
                    (ExpiryMath.avgShelfLifeDays(archived)?.let { getString(R.string.xp_dash_days_value, it) } ?: "–"),
            ),
        )

        sectionLabel(getString(R.string.xp_archive_insights))
        val money = addCard(6)
        money.row(getString(R.string.xp_archive_money_used), Money.format(spentOn(archived, XOutcome.USED, currency), currency), Emphasis.GOOD)
        money.row(getString(R.string.xp_archive_money_wasted), Money.format(spentOn(archived, XOutcome.DISPOSED, currency), currency), Emphasis.WARN)
        val worst = worstCategory(archived)
        money.row(getString(R.string.xp_archive_worst_cat), worst?.let { XpUi.categoryLabel(this, it) } ?: getString(R.string.xp_archive_no_waste))

        sectionLabel(getString(R.string.xp_archive_recent))
        val list = addCard(6)
        val shown = if (showAll) archived else archived.take(SHORT_LIST)
        shown.forEach { item -> list.custom(historyRow(item), topDp = 12, bottomDp = 12) }
        if (archived.size > SHORT_LIST) {
            addSecondaryButton(getString(if (showAll) R.string.xp_archive_show_less else R.string.xp_archive_show_all)) {
                showAll = !showAll
                render()
            }
        }
    }

    private fun historyRow(item: XItem) = moduleRow(
        icon = XpUi.categoryIcon(item.category),
        iconColor = if (item.outcome == XOutcome.DISPOSED) R.color.st_danger else XpUi.categoryColor(item.category),
        name = item.name,
        sub = XpUi.outcomeLabel(this, item.outcome, item.category) +
            (if (item.archivedDay > 0) " · " + LocalDate.ofEpochDay(item.archivedDay).format(dfmt) else ""),
        value = getString(R.string.xp_archive_restore),
        valueColor = R.color.st_accent,
        onClick = {
            ExpiryStore.restore(this, item.id)
            ExpiryReminders.sync(this)
            toast(getString(R.string.xp_archive_restored, item.name))
            render()
        },
    )

    companion object {
        const val SHORT_LIST = 10

        /** What the items archived with [outcome] cost, in [currency] only, as other currencies don't add up. */
        fun spentOn(archived: List<XItem>, outcome: XOutcome, currency: String): Long =
            ExpiryMath.sumCostMinor(archived.filter { it.outcome == outcome }, currency)

        /** The category with the most disposed items; null when nothing was wasted. Ties go to the earlier category. */
        fun worstCategory(archived: List<XItem>): XCategory? =
            archived.filter { it.outcome == XOutcome.DISPOSED }.groupingBy { it.category }.eachCount()
                .entries.sortedWith(compareByDescending<Map.Entry<XCategory, Int>> { it.value }.thenBy { it.key.ordinal })
                .firstOrNull()?.key
    }
}
