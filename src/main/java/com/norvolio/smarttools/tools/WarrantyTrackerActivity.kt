/*
 * Shows warranty items in two tabs, each rebuilt by its own render hook from the same item list.
 * The products tab counts items as expired, expiring or active, then lists one row per item in the
 * order chosen by the sort field. The coverage tab sums item costs per status in the stored
 * currency and draws one card per item with a bar for the share of coverage elapsed. The sort
 * sheet writes the sort field and then calls render(), which runs the products hook again. Each
 * hook reads the date once, so every count and row in one pass uses the same day.
 */
package com.norvolio.smarttools.tools

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.ui.moduleIconChip
import com.norvolio.smarttools.ui.moduleSheet
import com.norvolio.smarttools.ui.sheetChoiceRow
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.LinearProgressView
import com.norvolio.smarttools.xp.ExpiryMath
import com.norvolio.smarttools.xp.ExpiryStore
import com.norvolio.smarttools.xp.XCategory
import com.norvolio.smarttools.xp.XItem
import com.norvolio.smarttools.xp.XpUi
import java.time.LocalDate

/**
 * Supplies the warranty category, tab titles, empty-state text and the two tab bodies to
 * XpCategoryActivity.
 */
class WarrantyTrackerActivity : XpCategoryActivity() {

    override val category = XCategory.WARRANTY

    /**
     * Sort sheet rows appear in the order of these entries.
     */
    private enum class SortBy { EXPIRY, NAME, VALUE }
    /**
     * Plain field with EXPIRY as its default, read by sortLabel and the sorting step in
     * renderPrimary, and changed only by a sort sheet row.
     */
    private var sortBy = SortBy.EXPIRY

    override val toolTitle: String get() = getString(R.string.xp_warranty_title)
    /**
     * The first label is the products tab drawn by renderPrimary, and the second is the coverage
     * tab drawn by renderSecondary.
     */
    override val tabLabels: List<String>
        get() = listOf(getString(R.string.xp_warranty_products), getString(R.string.xp_warranty_coverage))

    override fun emptyTitle(): String = getString(R.string.xp_warranty_empty_title)
    override fun emptyBody(): String = getString(R.string.xp_warranty_empty_body)
    override fun emptyIcon(): Int = R.drawable.ic_tool_warranty

    /**
     * PRIMARY view — "Your products": a card per product, leading with the expiry
     * date, purchase date and serial number.
     *
     * The sort control (default: nearest expiry first) re-renders the list in place.
     */
    override fun renderPrimary(items: List<XItem>) {
        // Taking the date once keeps the tiles and the rows consistent, even if midnight passes
        // during the pass.
        val today = LocalDate.now()
        val expired = items.count { ExpiryMath.daysLeft(it, today) < 0 }
        // The range 0..30 is inclusive, so an item that expires today or in exactly 30 days counts
        // here, while one 31 days out does not.
        val expiring = items.count { val d = ExpiryMath.daysLeft(it, today); d in 0..30 }
        // Active means not expired, so it includes the expiring items. For example, 5 items with 1
        // expired and 2 due within 30 days give tiles of 4, 2 and 1.
        val active = items.size - expired

        // The badge shows only when no item has expired.
        bigHero(
            label = getString(R.string.xp_wt_overview),
            number = items.size.toString(),
            caption = if (items.size == 1)
                getString(R.string.xp_wt_registered_one) else getString(R.string.xp_wt_registered_many),
            badge = expired == 0,
            sideGlyph = "\uD83D\uDEE1",
            tiles = listOf(
                Triple(active.toString(), getString(R.string.xp_wt_active), R.color.st_good),
                Triple(expiring.toString(), getString(R.string.xp_wt_expiring), R.color.st_warn),
                Triple(expired.toString(),
                    getString(R.string.xp_wt_expired), R.color.st_danger),
            ),
        )

        listHeader(
            title = getString(R.string.xp_wt_your_products),
            countLabel = items.size,
            middleText = getString(R.string.xp_wt_sort) + ": " + sortLabel(),
            middleClick = {
                moduleSheet(getString(R.string.xp_wt_sort)) { root, dlg ->
                    SortBy.entries.forEach { option ->
                        val label = getString(
                            when (option) {
                                SortBy.EXPIRY -> R.string.xp_wt_sort_expiry
                                SortBy.NAME -> R.string.xp_wt_sort_name
                                SortBy.VALUE -> R.string.xp_wt_sort_value
                            },
                        )
                        // The row for the current sort is checked. Picking a row stores the
                        // option, closes the sheet and re-renders, so the list and header label
                        // pick up the new order.
                        val row = sheetChoiceRow(label, option == sortBy) {
                            sortBy = option
                            dlg.dismiss(); render()
                        }
                        // Each choice row spans the sheet's width with an 8dp gap above it.
                        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        lp.topMargin = dp(8)
                        root.addView(row, lp)
                    }
                }.show()
            },
        )

        // Kotlin's sortedBy is stable, so ties keep input order. NAME compares lowercased names.
        // VALUE puts the largest costMinor first, comparing raw minor units without regard to each
        // item's currency.
        val sorted = when (sortBy) {
            SortBy.EXPIRY -> items.sortedBy { it.expiryDay }
            SortBy.NAME -> items.sortedBy { it.name.lowercase() }
            SortBy.VALUE -> items.sortedByDescending { it.costMinor }
        }
        // All product rows share a single card.
        addCard(0).apply {
            sorted.forEach { item ->
                val d = ExpiryMath.daysLeft(item, today)
                // A negative day count selects the "expired on" wording. Zero or more, including
                // today, selects "expires on".
                val expiryPart = if (d < 0) {
                    getString(R.string.xp_wt_expired_on, item.expiry.format(dfmt))
                } else {
                    getString(R.string.xp_wt_expires_on, item.expiry.format(dfmt))
                }
                // A purchaseDay of zero or less means no purchase date, so epoch day 0 can never
                // show as a purchase date.
                val purchasePart = item.purchaseDay.takeIf { it > 0L }?.let {
                    getString(R.string.xp_wt_purchased_on, LocalDate.ofEpochDay(it).format(dfmt))
                }
                // The batch field is shown as the serial number, and it is left out when blank.
                val serialPart = item.batch.takeIf { it.isNotBlank() }
                    ?.let { getString(R.string.xp_wt_serial, it) }
                // Null parts are dropped before joining. An item with no purchase date and no
                // serial shows only its expiry text.
                custom(
                    itemRow(item, today, listOfNotNull(expiryPart, purchasePart, serialPart)
                        .joinToString("  ·  ")),
                    topDp = 14, bottomDp = 13,
                )
            }
        }

        noteCard(
            icon = R.drawable.ic_privacy_shield, colour = R.color.st_accent,
            title = getString(R.string.xp_wt_bills_title),
            body = getString(R.string.xp_wt_bills_body),
        )
        addCta()
    }

    /**
     * SECONDARY view — "Warranty coverage": registered value, status split and a
     * coverage-timeline card per item. The timeline fills proportionally from the
     * purchase date to the warranty expiry.
     */
    override fun renderSecondary(items: List<XItem>) {
        val today = LocalDate.now()
        // Total, priced count and tile values are all computed against this one stored currency.
        val cur = ExpiryStore.currency(this)
        val pricedCount = ExpiryMath.pricedCount(items, cur)
        val totalCost = ExpiryMath.sumCostMinor(items, cur)
        val expired = items.filter { ExpiryMath.daysLeft(it, today) < 0 }
        val expiring = items.filter { val d = ExpiryMath.daysLeft(it, today); d in 0..30 }
        // Active includes the expiring items here too, so the active and expiring tile values
        // overlap.
        val active = items.filter { ExpiryMath.daysLeft(it, today) >= 0 }

        // Unlike the products tab, the badge is always shown here. The total uses the short money
        // format, while the tiles use the full format from valueText.
        bigHero(
            label = getString(R.string.xp_wt_total_coverage),
            number = Money.formatShort(totalCost, cur),
            caption = getString(R.string.xp_value_priced_of, pricedCount, items.size),
            badge = true,
            sideGlyph = "\uD83D\uDCCB",
            tiles = listOf(
                Triple(valueText(cur, active), getString(R.string.xp_wt_active), R.color.st_good),
                Triple(valueText(cur, expiring), getString(R.string.xp_wt_expiring), R.color.st_warn),
                Triple(valueText(cur, expired), getString(R.string.xp_wt_expired), R.color.st_danger),
            ),
        )

        listHeader(title = getString(R.string.xp_wt_timeline), countLabel = items.size)

        // This timeline always runs nearest expiry first, whatever the products tab's sort choice.
        items.sortedBy { it.expiryDay }.forEach { item ->
            val daysLeft = ExpiryMath.daysLeft(item, today)
            // The tone colour is shared by the icon chip, the days-left text and the progress
            // fill, so all three change colour together.
            val tone = ExpiryMath.tone(daysLeft)
            val accent = XpUi.toneColor(tone)

            val rowCard = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(14), dp(13), dp(14), dp(13))
                // The whole card is the tap target and opens the item's detail view.
                isClickable = true
                background = GradientDrawable().apply {
                    cornerRadius = dp(16).toFloat(); setColor(colorInt(R.color.st_surface))
                    setStroke(dp(1), colorInt(R.color.st_border))
                }
                setOnClickListener { openDetail(item) }
            }

            // Row 1: coloured icon · name + cost-or-no-serial · days-left badge + expiry date
            val head = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            head.addView(
                moduleIconChip(R.drawable.ic_tool_warranty, accent, size = 38),
                LinearLayout.LayoutParams(dp(38), dp(38)).apply { marginEnd = dp(12) },
            )
            val title = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            title.addView(TextView(this).apply {
                text = item.name; textSize = 14.5f; maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(colorInt(R.color.st_text))
            })
            title.addView(TextView(this).apply {
                // The cost uses the item's own currency, not the stored one. A costMinor of zero
                // or less shows the unpriced label instead.
                val cost = if (item.costMinor > 0) Money.format(item.costMinor, item.currency)
                else getString(R.string.xp_wt_unpriced)
                // Only a missing serial is mentioned here, and a present serial adds nothing.
                val serial = if (item.batch.isBlank()) getString(R.string.xp_wt_no_serial) else null
                text = listOfNotNull(cost, serial).joinToString("  ·  ")
                textSize = 11.5f; maxLines = 2
                setTextColor(colorInt(R.color.st_sub))
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(2) })
            // Zero width with weight 1 makes the title column fill the space left over, pushing
            // the badge to the end.
            head.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            val badge = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.END
            }
            badge.addView(TextView(this).apply {
                // Day zero still shows as days left, and only negative counts show as expired.
                text = if (daysLeft < 0) getString(R.string.xp_wt_expired)
                else getString(R.string.xp_wt_days_left, daysLeft)
                textSize = 12.5f; gravity = Gravity.END
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(colorInt(accent))
            })
            badge.addView(TextView(this).apply {
                text = item.expiry.format(dfmt)
                textSize = 11.0f; gravity = Gravity.END
                setTextColor(colorInt(R.color.st_sub))
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(1) })
            head.addView(badge, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { marginStart = dp(8) })
            rowCard.addView(head, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ))

            // Row 2: coverage timeline — % of coverage elapsed between purchase and expiry.
            val purchase = item.purchaseDay.takeIf { it > 0L }?.let { LocalDate.ofEpochDay(it) }
            // A strictly earlier purchase date keeps totalDays above zero, so the division below
            // never divides by zero or by a negative span.
            if (purchase != null && purchase.isBefore(item.expiry)) {
                val totalDays = (item.expiryDay - purchase.toEpochDay()).toFloat()
                val elapsed = (today.toEpochDay() - purchase.toEpochDay()).toFloat()
                // Example: purchase on day 100, expiry on day 465 and today on day 282 give
                // 182/365 ≈ 0.4986, which truncates to 49. Before the purchase date elapsed is
                // negative and clamps to 0. After expiry it clamps to 100.
                val pct = ((elapsed / totalDays) * 100f).toInt().coerceIn(0, 100)
                rowCard.addView(LinearProgressView(this).apply {
                    // The bar takes a fraction, so the whole percent is divided by 100, and the
                    // rounding matches the text below it.
                    progress = pct / 100f; fillColor = colorInt(accent); barHeightDp = 7
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(7),
                ).apply { topMargin = dp(12) })
                rowCard.addView(TextView(this).apply {
                    text = getString(R.string.xp_wt_pct_done, pct)
                    textSize = 11.0f
                    setTextColor(colorInt(R.color.st_sub))
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(5) })
            } else {
                // Reached when the purchase date is missing or falls on or after the expiry date.
                rowCard.addView(TextView(this).apply {
                    text = getString(R.string.xp_wt_no_purchase)
                    textSize = 11.0f; setLineSpacing(0f, 1.15f)
                    setTextColor(colorInt(R.color.st_sub))
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(10) })
            }

            // Each card is added straight to the content column with a 10dp gap above it, not
            // inside a shared card.
            content.addView(rowCard, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(10) })
        }

        noteCard(
            icon = R.drawable.ic_cat_document, colour = R.color.st_src_3,
            title = getString(R.string.xp_wt_covered_title),
            body = getString(R.string.xp_wt_covered_body),
        )
        addCta()
    }

    /**
     * Uses the same option-to-string mapping as the sheet rows, so the header label matches the
     * checked row.
     */
    private fun sortLabel(): String = getString(
        when (sortBy) {
            SortBy.EXPIRY -> R.string.xp_wt_sort_expiry
            SortBy.NAME -> R.string.xp_wt_sort_name
            SortBy.VALUE -> R.string.xp_wt_sort_value
        },
    )

    /**
     * Sums the given subset in one currency and formats the result in full.
     */
    private fun valueText(currency: String, list: List<XItem>): String =
        Money.format(ExpiryMath.sumCostMinor(list, currency), currency)
}
