/*
 * Rebuilds the whole dashboard from the expiry store each time render runs, showing either the
 * overview or the timeline according to the tab field, with the timeline narrowed by an optional
 * filter. buildContent reads the launch extra once, marks the screen as built and renders; after
 * that, onResume re-renders so the screen reflects whatever the add, category or item screens
 * changed. Taps on the toggle, the hero, a category bar or the clear chip change tab or filter and
 * call render again. Item rows, category bars and buttons leave through intents to the other tool
 * screens.
 */
package com.norvolio.smarttools.tools

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleBarRow
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.ui.moduleGroupHeader
import com.norvolio.smarttools.ui.modulePill
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.ui.moneyCompact
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.LinearProgressView
import com.norvolio.smarttools.xp.ExpiryMath
import com.norvolio.smarttools.xp.ExpiryStore
import com.norvolio.smarttools.xp.XCategory
import com.norvolio.smarttools.xp.XItem
import com.norvolio.smarttools.xp.XTone
import com.norvolio.smarttools.xp.XpUi
import com.norvolio.smarttools.xp.expiryOverviewHero
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * "What's expiring" — the multi-category dashboard. Two sub-views behind a
 * segmented toggle:
 *
 *  - **Overview** — [expiryOverviewHero] · health bar · an *action queue*
 *    of everything overdue/expiring within 7 days · value at risk (only when
 *    something is priced) · category breakdown bars · "used in time" track
 *    record.
 *  - **Timeline** — active items grouped Overdue · This week · This month ·
 *    Later; a group shows its value at risk when something in the tracker
 *    has a price. A filter chip (set from the hero or the launch intent)
 *    lives above the groups.
 *
 * Everything is derived on read from [ExpiryMath] — nothing here stores a
 * thing.
 */
class ExpiryDashboardActivity : BaseToolActivity() {

    override val toolTitle: String
        get() = getString(R.string.xp_dashboard_title)

    /**
     * onResume renders only once this is true, so no render happens before buildContent has read
     * the launch extra into filter and tab.
     */
    private var built = false
    /**
     * Null means every bucket is shown. It is set from the launch extra or a hero tap and cleared
     * by the chip. Only renderTimeline reads it, so the overview is never filtered.
     */
    private var filter: ExpiryMath.Filter? = null
    private var tab = 0 // 0 = overview, 1 = timeline
    /**
     * Used for the expiry date on item rows. The month abbreviation follows the default locale,
     * for example "5 Mar 2025" under an English locale.
     */
    private val dfmt: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy")

    override fun buildContent() {
        val extra = intent.getStringExtra(EXTRA_FILTER)
        if (extra != null) {
            // valueOf throws on a name that is not a Filter constant. runCatching turns that into
            // null, so a bad extra falls back to the unfiltered overview.
            filter = runCatching { ExpiryMath.Filter.valueOf(extra) }.getOrNull()
            // Only a recognised filter switches the starting tab. An unknown or missing extra
            // keeps tab at 0.
            if (filter != null) tab = 1 // filtered launch → timeline
        }
        built = true
        render()
    }

    private fun render() {
        // Every render starts from an empty container. Without this, each toggle, filter change or
        // resume would append another full copy of the screen.
        content.removeAllViews()
        val seg = addSegmented(
            listOf(getString(R.string.xp_dash_overview), getString(R.string.xp_dash_timeline)), tab, 0,
        )
        // The toggle handler re-renders only when the chosen index differs from the current tab.
        // render rebuilds this same control with the new selection.
        seg.onChange { i ->
            if (i != tab) {
                tab = i
                render()
            }
        }
        // This list is used only for the emptiness check, and both sub-views read the store again.
        // The toggle is added before this check, so it stays visible above the empty state.
        val items = ExpiryStore.active(this)
        if (items.isEmpty()) {
            renderEmpty()
            return
        }
        if (tab == 0) renderOverview() else renderTimeline()
    }

    private fun renderEmpty() {
        moduleEmptyState(
            R.drawable.ic_tool_expiry_dashboard,
            getString(R.string.xp_dash_empty_title), getString(R.string.xp_dash_empty_body),
        )
        addPrimaryButton(getString(R.string.xp_dash_add_first)).setOnClickListener { openAdd() }
    }

    /**
     * The label takes all leftover width (weight 1), which pushes the "show all" link to the end
     * of the row.
     */
    private fun renderFilterChip(f: ExpiryMath.Filter) {
        val row = android.widget.LinearLayout(this).apply { orientation = android.widget.LinearLayout.HORIZONTAL }
        row.gravity = android.view.Gravity.CENTER_VERTICAL
        row.addView(
            android.widget.TextView(this).apply {
                text = getString(R.string.xp_dash_filtered, getString(ExpiryMath.filterLabelRes(f)))
                textSize = 12.5f
                setTextColor(colorInt(R.color.st_sub))
            },
            android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        val clear = android.widget.TextView(this).apply {
            text = getString(R.string.xp_dash_show_all)
            textSize = 12.5f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(colorInt(R.color.st_accent))
            setPadding(dp(10), dp(6), dp(4), dp(6))
            isClickable = true
            setOnClickListener {
                // Clearing the filter leaves tab unchanged, so the timeline re-renders with every
                // bucket.
                filter = null
                render()
            }
        }
        row.addView(clear)
        content.addView(
            row,
            android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(10) },
        )
    }

    // -----------------------
    //  Overview
    // -----------------------

    private fun renderOverview() {
        val today = LocalDate.now()
        val all = ExpiryStore.active(this)
        // Days are split three ways. A daysLeft below 0 is overdue, 0 through 7 inclusive is soon
        // (today counts as soon), and anything else is fresh. For example, -2 is overdue, 0 and 7
        // are soon, and 8 is fresh.
        val overdue = all.filter { ExpiryMath.daysLeft(it, today) < 0 }
        val soon = all.filter { val d = ExpiryMath.daysLeft(it, today); d in 0..7 }
        // The two filters are disjoint, so fresh is simply the remainder. With 10 items, 2 overdue
        // and 3 soon, fresh is 5.
        val fresh = all.size - overdue.size - soon.size
        // A hero tap hands back a filter, which jumps to the timeline with that filter applied.
        expiryOverviewHero(today) { f ->
            filter = f
            tab = 1
            render()
        }
        healthCard(all.size, overdue.size, soon.size, fresh)
        // The queue is every overdue item plus every soon item. actionQueue does its own sorting,
        // so the order of this concatenation does not matter.
        actionQueue(overdue + soon, today)
        valueCard(all, today)
        categoryCard(all, today)
        trackRecordCard()
        addPrimaryButton(getString(R.string.xp_dash_add_item)).setOnClickListener { openAdd() }
        addSecondaryButton(getString(R.string.xp_dash_expiring_soon)) {
            startActivity(Intent(this, ExpiringSoonActivity::class.java))
        }
    }

    /**
     * Renders the three counts as one segmented bar with a legend underneath.
     */
    private fun healthCard(total: Int, overdue: Int, soon: Int, fresh: Int) {
        sectionLabel(getString(R.string.xp_dash_health))
        val card = addCard(0)
        val box = android.widget.LinearLayout(this).apply { orientation = android.widget.LinearLayout.VERTICAL }
        box.addView(
            android.widget.TextView(this).apply {
                text = getString(R.string.xp_dash_health_sub, total)
                textSize = 12f
                setTextColor(colorInt(R.color.st_sub))
            },
        )
        box.addView(
            LinearProgressView(this).apply {
                barHeightDp = 12
                // A count of zero gets no segment at all, so the bar never holds an empty slice.
                // The legend below still shows all three counts, zeros included.
                setSegments(listOfNotNull(
                    if (overdue > 0) LinearProgressView.Segment(overdue.toFloat(), colorInt(R.color.st_danger)) else null,
                    if (soon > 0) LinearProgressView.Segment(soon.toFloat(), colorInt(R.color.st_warn)) else null,
                    if (fresh > 0) LinearProgressView.Segment(fresh.toFloat(), colorInt(R.color.st_good)) else null,
                ))
            },
            android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, dp(12),
            ).apply { topMargin = dp(10) },
        )
        val legend = android.widget.LinearLayout(this).apply { orientation = android.widget.LinearLayout.HORIZONTAL }
        listOf(
            Triple(getString(R.string.xp_dash_overdue), overdue, R.color.st_danger),
            Triple(getString(R.string.xp_dash_this_week), soon, R.color.st_warn),
            Triple(getString(R.string.xp_dash_fresh), fresh, R.color.st_good),
        ).forEachIndexed { i, (label, n, colorRes) ->
            legend.addView(
                legendCell(label, n, colorRes),
                android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { if (i > 0) marginStart = dp(8) },
            )
        }
        box.addView(
            legend,
            android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(14) },
        )
        card.custom(box, topDp = 16, bottomDp = 15)
    }

    /**
     * Builds one legend column: a coloured dot and the count in the same colour, with a
     * single-line label under them that is cut off with an ellipsis when it does not fit.
     */
    private fun legendCell(label: String, n: Int, colorRes: Int): android.widget.LinearLayout {
        val cell = android.widget.LinearLayout(this).apply { orientation = android.widget.LinearLayout.VERTICAL }
        val top = android.widget.LinearLayout(this).apply { orientation = android.widget.LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL }
        top.addView(
            android.view.View(this).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(colorInt(colorRes))
                }
            },
            android.widget.LinearLayout.LayoutParams(dp(8), dp(8)).apply { marginEnd = dp(6) },
        )
        top.addView(
            android.widget.TextView(this).apply {
                text = n.toString()
                textSize = 17f
                setTextColor(colorInt(colorRes))
                setTypeface(Typeface.create("monospace", Typeface.BOLD), Typeface.BOLD)
            },
        )
        cell.addView(top, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        cell.addView(
            android.widget.TextView(this).apply {
                text = label
                textSize = 11.5f
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
                setTextColor(colorInt(R.color.st_sub))
            },
            android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(2) },
        )
        return cell
    }

    private fun actionQueue(queue: List<XItem>, today: LocalDate) {
        // With nothing overdue or due within 7 days, a single reassurance card replaces the queue.
        if (queue.isEmpty()) {
            addInfoCard(R.drawable.ic_check_circle, getString(R.string.xp_dash_nothing_soon), R.color.st_good)
            return
        }
        // Sorting ascending by expiry day puts the earliest dates first, so overdue items lead the
        // queue.
        val sorted = queue.sortedBy { it.expiryDay }
        content.addView(
            moduleGroupHeader(getString(R.string.xp_dash_action_queue), sorted.size),
            android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(20); bottomMargin = dp(8) },
        )
        val card = addCard(0)
        // At most 8 rows are drawn. With 11 queued items, 8 rows appear and the next line adds a
        // summary row for the remaining 3.
        sorted.take(8).forEach { card.custom(itemRow(it, today), 14, 13) }
        if (sorted.size > 8) card.row(getString(R.string.xp_dash_and_more, sorted.size - 8), "")
    }

    private fun valueCard(all: List<XItem>, today: LocalDate) {
        val currency = ExpiryStore.currency(this)
        // Prices are counted and summed only in the store's chosen currency, via ExpiryMath.
        val pricedCount = ExpiryMath.pricedCount(all, currency)
        if (pricedCount == 0) return // nothing priced: no value card
        val valueMinor = ExpiryMath.sumCostMinor(all, currency)
        // All amounts here are in minor currency units. riskMinor drives the big figure, and
        // valueMinor is the total used for the share.
        val riskMinor = ExpiryMath.valueAtRiskMinor(all, currency, today)
        sectionLabel(getString(R.string.xp_value_title))
        val card = addCard(0)
        val box = android.widget.LinearLayout(this).apply { orientation = android.widget.LinearLayout.VERTICAL }
        box.addView(
            android.widget.TextView(this).apply {
                text = getString(R.string.xp_value_at_risk)
                textSize = 12f
                setTextColor(colorInt(R.color.st_sub))
            },
        )
        box.addView(
            android.widget.TextView(this).apply {
                // The headline uses the compact money format. The "tracked" row further down uses
                // Money.format for the full amount.
                text = moneyCompact(this@ExpiryDashboardActivity, riskMinor, currency)
                textSize = 28f
                maxLines = 1
                setTextColor(
                    colorInt(if (riskMinor > 0) R.color.st_warn else R.color.st_good),
                )
                setTypeface(Typeface.create("monospace", Typeface.BOLD), Typeface.BOLD)
            },
            android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(2) },
        )
        // The valueMinor > 0 check guards the division below. With a zero total, the share bar and
        // its caption are left out.
        if (valueMinor > 0L) {
            // The share is truncated to an integer and clamped to 0..100. For example, a risk of
            // 1250 against a total of 4000 gives 31.25, which becomes 31 and a progress of 0.31.
            val pctLost = (riskMinor.toDouble() / valueMinor * 100).toInt().coerceIn(0, 100)
            box.addView(
                LinearProgressView(this).apply {
                    barHeightDp = 8
                    progress = pctLost / 100f
                    // The bar and the headline share one colour rule: warn when anything is at
                    // risk, good when riskMinor is 0.
                    fillColor = colorInt(if (riskMinor > 0) R.color.st_warn else R.color.st_good)
                },
                android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT, dp(8),
                ).apply { topMargin = dp(12) },
            )
            box.addView(
                android.widget.TextView(this).apply {
                    text = getString(R.string.xp_value_at_risk_share, pctLost)
                    textSize = 11.5f
                    setTextColor(colorInt(R.color.st_sub))
                },
                android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(7) },
            )
        }
        card.custom(box, topDp = 16, bottomDp = 15)
        card.row(getString(R.string.xp_value_tracked), Money.format(valueMinor, currency))
        // Shows how many active items carry a price in this currency out of all active items, for
        // example 4 of 12.
        card.row(
            getString(R.string.xp_value_priced),
            getString(R.string.xp_value_priced_of, pricedCount, all.size),
        )
    }

    private fun categoryCard(all: List<XItem>, today: LocalDate) {
        // Groups active items by category, with the largest group first.
        val groups = all.groupBy { it.category }.entries
            .sortedByDescending { it.value.size }
            .map { it.key to it.value }
        // The card is only built when active items span at least two categories.
        if (groups.size < 2) return
        sectionLabel(getString(R.string.xp_dash_by_category))
        val card = addCard(0)
        groups.forEach { (cat, items) ->
            val long2d = items.count { ExpiryMath.daysLeft(it, today) <= 7 } // ≤ 7 days, incl. overdue
            card.custom(
                moduleBarRow(
                    icon = XpUi.categoryIcon(cat),
                    name = XpUi.categoryLabel(this, cat),
                    value = getString(R.string.xp_dash_cat_count, items.size, all.size),
                    fraction = items.size.toFloat() / all.size,
                    barColor = if (long2d > 0) XpUi.toneColor(XTone.WARN) else XpUi.categoryColor(cat),
                    onClick = { openCategory(cat) },
                ),
                topDp = 14, bottomDp = 13,
            )
        }
    }

    private fun openCategory(cat: XCategory) {
        // The when is an expression with no else branch, so it must cover every XCategory value.
        // Adding a category will not compile until it is mapped to a screen here.
        val cls = when (cat) {
            XCategory.COSMETICS -> ExpiryCategoriesActivity::class.java
            XCategory.FOOD -> FoodPantryActivity::class.java
            XCategory.DOCUMENT -> DocumentsIdsActivity::class.java
            XCategory.MEDICINE -> MedicineCabinetActivity::class.java
            XCategory.WARRANTY -> WarrantyTrackerActivity::class.java
            XCategory.SUBSCRIPTION -> SubscriptionRenewalsActivity::class.java
        }
        startActivity(Intent(this, cls))
    }

    private fun trackRecordCard() {
        val archived = ExpiryStore.archived(this)
        // Both stats come from archived items only, and each can be null. The card is left out
        // when there is no archive or when neither stat can be computed.
        if (archived.isEmpty()) return
        val usedPct = ExpiryMath.usedInTimePct(archived)
        val avgDays = ExpiryMath.avgShelfLifeDays(archived)
        if (usedPct == null && avgDays == null) return
        sectionLabel(getString(R.string.xp_dash_record))
        val card = addCard(0)
        if (usedPct != null) {
            card.row(
                getString(R.string.xp_dash_used_in_time), "$usedPct%",
                if (usedPct >= 70) BaseToolActivity.Emphasis.GOOD else BaseToolActivity.Emphasis.WARN,
            )
        }
        if (avgDays != null) {
            card.row(getString(R.string.xp_dash_avg_shelf), getString(R.string.xp_dash_days_value, avgDays))
        }
        // The last row states how many archived items the figures are based on.
        card.row(getString(R.string.xp_dash_record_basis, archived.size), "")
    }

    // -----------------------
    //  Timeline
    // -----------------------

    private fun renderTimeline() {
        val today = LocalDate.now()
        val active = ExpiryStore.active(this)
        // The chip appears only while a filter is set, above all the groups.
        filter?.let { renderFilterChip(it) }
        val currency = ExpiryStore.currency(this)
        // Whether to show value lines is decided over all active items, not just the filtered
        // ones. A bucket with no priced item then simply shows no line.
        val showValue = ExpiryMath.anyPriced(active, currency)
        // Each item is placed in a bucket from its days left, using the same daysLeft value the
        // overview uses.
        val byBucket = active.groupBy { ExpiryMath.bucket(ExpiryMath.daysLeft(it, today)) }
        var anyShown = false
        // This fixed list sets the display order of the groups regardless of how groupBy ordered
        // its keys.
        listOf(
            ExpiryMath.Bucket.OVERDUE to getString(R.string.xp_bucket_overdue),
            ExpiryMath.Bucket.THIS_WEEK to getString(R.string.xp_bucket_this_week),
            ExpiryMath.Bucket.THIS_MONTH to getString(R.string.xp_bucket_this_month),
            ExpiryMath.Bucket.LATER to getString(R.string.xp_bucket_later),
        ).forEach { (bucket, label) ->
            if (filter?.buckets?.contains(bucket) == false) return@forEach
            // Within a group, rows run from the earliest expiry date to the latest.
            val inBucket = byBucket[bucket].orEmpty().sortedBy { it.expiryDay }
            if (inBucket.isEmpty()) return@forEach // empty groups are hidden
            anyShown = true
            content.addView(
                moduleGroupHeader(label, inBucket.size),
                android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(18); bottomMargin = dp(8) },
            )
            if (showValue) {
                // The cost line sums the bucket's priced items in the store currency and is
                // labelled as that group's value at risk. A sum of 0 shows no line.
                val groupCost = ExpiryMath.sumCostMinor(inBucket, currency)
                if (groupCost > 0L) {
                    content.addView(
                        android.widget.TextView(this).apply {
                            text = getString(R.string.xp_dash_bucket_risk, moneyCompact(this@ExpiryDashboardActivity, groupCost, currency))
                            textSize = 11.5f
                            setTextColor(colorInt(R.color.st_sub))
                        },
                        android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                        ).apply { bottomMargin = dp(8) },
                    )
                }
            }
            val card = addCard(0)
            inBucket.forEach { card.custom(itemRow(it, today), 14, 13) }
        }
        // When no group was drawn, a message appears instead, with separate wording for a filter
        // that matched nothing.
        if (!anyShown) {
            addInfoCard(
                R.drawable.ic_info_circle,
                getString(
                    if (filter != null) R.string.xp_dash_filter_empty else R.string.xp_dash_nothing_tracked,
                ),
                R.color.st_sub,
            )
        }
        addPrimaryButton(getString(R.string.xp_dash_add_item)).setOnClickListener { openAdd() }
    }

    // -----------------------
    //  Shared row
    // -----------------------

    private fun itemRow(item: XItem, today: LocalDate): android.widget.LinearLayout {
        val daysLeft = ExpiryMath.daysLeft(item, today)
        val tone = ExpiryMath.tone(daysLeft)
        return moduleRow(
            icon = XpUi.categoryIcon(item.category),
            iconColor = XpUi.rowColor(item, tone),
            name = item.name,
            sub = XpUi.categoryLabel(this, item.category) + " · " + item.expiry.format(dfmt),
            trailing = modulePill(XpUi.dayPill(this, daysLeft), XpUi.toneColor(tone)),
            onClick = {
                // Opens the item on the expiring-soon screen.
                startActivity(Intent(this, ExpiringSoonActivity::class.java).putExtra("item_id", item.id))
            },
        )
    }

    private fun openAdd() {
        startActivity(Intent(this, AddExpiryItemActivity::class.java))
    }

    override fun onResume() {
        super.onResume()
        // Re-renders on every return to the screen, but only after buildContent has run.
        if (built) render()
    }

    companion object {
        /**
         * The extra's value must be the exact name of an ExpiryMath.Filter constant, because
         * buildContent parses it with valueOf.
         */
        const val EXTRA_FILTER = "filter"
    }
}
