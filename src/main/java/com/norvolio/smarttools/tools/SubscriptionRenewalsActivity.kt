/*
 * Fills the two tabs of the subscription tracker from a list of items. renderPrimary shows a hero
 * with the summed monthly cost and a detail line for each item. renderSecondary shows the monthly
 * commitment, a breakdown sorted by monthly cost with percentage shares, and a count of the items
 * it left out. Each tab ends with addCta, and monthly totals count only items in the currency that
 * ExpiryStore returns.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.ui.moduleHeroNumber
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.xp.ExpiryMath
import com.norvolio.smarttools.xp.ExpiryStore
import com.norvolio.smarttools.xp.XCategory
import com.norvolio.smarttools.xp.XItem
import com.norvolio.smarttools.xp.XpUi
import java.time.LocalDate

/**
 * Subscriptions & renewals — Renewals and Cost tabs.
 */
class SubscriptionRenewalsActivity : XpCategoryActivity() {

    override val category = XCategory.SUBSCRIPTION
    /**
     * This is a getter rather than a stored value, so the string is read from resources on each
     * access, when the activity has a context.
     */
    override val toolTitle: String
        get() = getString(R.string.xp_subs_title)

    override fun emptyIcon(): Int = R.drawable.ic_tool_subscriptions
    override fun emptyTitle(): String = getString(R.string.xp_subs_empty_title)
    override fun emptyBody(): String = getString(R.string.xp_subs_empty_body)

    override val tabLabels: List<String>
        get() = listOf(getString(R.string.xp_subs_renewals), getString(R.string.xp_subs_cost))

    override fun renderPrimary(items: List<XItem>) {
        val today = LocalDate.now()
        val currency = ExpiryStore.currency(this)
        // Items with no recurring cost still go into this sum, so the hero total equals whatever
        // monthlyCostMinor returns for each of them; only the tracker currency adds up.
        val monthlyTotal = items.filter { it.currency == currency }.sumOf { ExpiryMath.monthlyCostMinor(it) }

        // summaryHero receives the full item list, not the currency-filtered one; only the
        // per-month figure is limited to the tracker currency.
        summaryHero(
            items,
            getString(R.string.xp_subs_tracked),
            listOf(getString(R.string.xp_subs_per_month) to Money.formatShort(monthlyTotal, currency)),
            gridByIndex = false
        )

        // Each item's subtitle joins up to four parts with " · ". Parts that don't apply are
        // dropped, so an unpriced one-off item with no purchase day shows only its term and
        // renewal date.
        itemList(items) { it ->
            val cost = if (it.costMinor > 0) Money.formatShort(it.costMinor, it.currency) else ""
            // A recurMonths of zero or less is treated as one-off. A positive count picks the
            // plural form and also fills its placeholder.
            val term = if (it.recurMonths > 0) {
                resources.getQuantityString(R.plurals.xp_add_months, it.recurMonths, it.recurMonths)
            } else {
                getString(R.string.xp_add_one_off)
            }
            // purchaseDay is an epoch-day count; zero or a negative value means there is no start
            // date, so this part becomes null.
            val started = it.purchaseDay.takeIf { d -> d > 0 }
                ?.let { d -> getString(R.string.xp_subs_started_on, LocalDate.ofEpochDay(d).format(dfmt)) }

            // listOfNotNull drops a null start date, and the blank check turns an empty cost into
            // null, so it is dropped too.
            listOfNotNull(
                cost.takeIf { s -> s.isNotBlank() },
                term,
                getString(R.string.xp_subs_renews_on, it.expiry.format(dfmt)),
                started
            ).joinToString(" · ")
        }
        addCta()
    }

    override fun renderSecondary(items: List<XItem>) {
        val currency = ExpiryStore.currency(this)
        // Only priced recurring items in the tracker currency count; priced one-off items and
        // those in other currencies fall into the unpriced count below.
        val paid = items.filter { it.costMinor > 0 && it.recurMonths > 0 && it.currency == currency }

        // With nothing priced, the tab shows an info card and the CTA, then returns before the
        // hero, whose average would otherwise divide by a paid.size of zero.
        if (paid.isEmpty()) {
            addInfoCard(
                R.drawable.ic_info_circle,
                getString(R.string.xp_subs_no_costs),
                R.color.st_sub
            )
            addCta()
            return
        }

        // The sum is in minor units. The footnote multiplies it by 12, and the average uses Long
        // division, so 1000 over 3 items shows 333.
        val monthly = paid.sumOf { ExpiryMath.monthlyCostMinor(it) }
        moduleHeroNumber(
            this,
            eyebrow = getString(R.string.xp_subs_monthly_commit),
            value = Money.formatShort(monthly, currency),
            footnote = getString(R.string.xp_subs_yearly, Money.formatShort(monthly * 12, currency)),
            stats = listOf(
                getString(R.string.xp_subs_priced) to paid.size.toString(),
                getString(R.string.xp_subs_avg) to Money.formatShort(monthly / paid.size, currency)
            )
        )
        sectionLabel(getString(R.string.xp_subs_by_cost))
        val card = addCard(0)
        // sortedByDescending returns a new list and leaves paid unchanged. Each row's monthly cost
        // is computed again for m.
        paid.sortedByDescending { ExpiryMath.monthlyCostMinor(it) }.forEach { it ->
            val m = ExpiryMath.monthlyCostMinor(it)
            // The integer percentage truncates, so 333 of 1000 gives 33 and the shares can add up
            // to less than 100. The guard avoids a division by zero when every priced item's
            // monthly cost is zero.
            val pct = if (monthly > 0) ((m * 100) / monthly).toInt() else 0
            // Rows are formatted in the item's own currency, which the filter makes equal to the
            // tracker currency. Tapping a row opens that item's detail.
            card.custom(
                moduleRow(
                    this,
                    iconRes = R.drawable.ic_cat_subscription,
                    tint = XpUi.categoryColor(XCategory.SUBSCRIPTION),
                    title = it.name,
                    sub = getString(R.string.xp_subs_share_of_spend, pct),
                    value = Money.formatShort(m, it.currency),
                    valueSub = getString(R.string.xp_subs_per_month_short),
                    onClick = { openDetail(it) }
                ), topDp = 14, bottomDp = 13
            )
        }

        // For example, 7 items with 5 priced gives 2, which also picks the plural form for 2.
        val unpriced = items.size - paid.size
        if (unpriced > 0) {
            addInfoCard(
                R.drawable.ic_info_circle,
                resources.getQuantityString(R.plurals.xp_subs_unpriced, unpriced, unpriced),
                R.color.st_warn
            )
        }
        // On the non-empty path the CTA also comes last, after the optional warning card.
        addCta()
    }
}
