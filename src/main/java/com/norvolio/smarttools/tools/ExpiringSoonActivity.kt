package com.norvolio.smarttools.tools

import android.content.Intent
import android.widget.LinearLayout
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.ui.moduleGroupHeader
import com.norvolio.smarttools.ui.modulePill
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.ui.moneyCompact
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.xp.ExpiryMath
import com.norvolio.smarttools.xp.ExpiryStore
import com.norvolio.smarttools.xp.XCategory
import com.norvolio.smarttools.xp.XItem
import com.norvolio.smarttools.xp.XpUi
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * What needs doing next: active items that expire within the chosen window (or already have),
 * those whose reminders are snoozed, and the next few after the window. Tapping an item opens its
 * detail sheet with the actions (used, disposed, renew, snooze, edit, delete); the extra
 * [EXTRA_ITEM_ID] opens one item's sheet straight away, as the dashboard's rows do.
 */
class ExpiringSoonActivity : BaseToolActivity() {

    override val toolTitle: String
        get() = getString(R.string.xp_soon_title)

    private var scopeIndex = 0
    /** Set once the screen has left the foreground, so the first onResume does not draw twice. */
    private var returning = false
    private val dfmt: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy")

    override fun buildContent() {
        render()
        // The dashboard sends an item here by id; an archived or deleted one opens nothing.
        intent.getStringExtra(EXTRA_ITEM_ID)
            ?.let { ExpiryStore.get(this, it) }
            ?.takeIf { it.isActive }
            ?.let { openDetail(it) }
    }

    override fun onPause() {
        super.onPause()
        returning = true
    }

    override fun onResume() {
        super.onResume()
        // Items edited or added on the screens opened from here show on return.
        if (returning) render()
    }

    private fun render() {
        content.removeAllViews()
        val today = LocalDate.now()
        val active = ExpiryStore.active(this)
        if (active.isEmpty()) {
            moduleEmptyState(R.drawable.ic_check_circle, getString(R.string.xp_soon_empty_title), getString(R.string.xp_soon_empty_body))
            addPrimaryButton(getString(R.string.xp_es_add)).setOnClickListener { openAdd() }
            return
        }
        sectionLabel(getString(R.string.xp_soon_within))
        addChipRow(SCOPE_DAYS.map { getString(R.string.xp_soon_next_days, it) }, scopeIndex, 6).onChange { i ->
            scopeIndex = i
            render()
        }
        val scope = SCOPE_DAYS[scopeIndex]
        // A snooze ending today no longer holds the item (ExpiryMath.isReminderDay), so it is back
        // with the others on that day.
        val (snoozed, awake) = active.partition { it.snoozeUntilDay > today.toEpochDay() }
        val (needing, later) = awake.partition { ExpiryMath.daysLeft(it, today) <= scope }

        if (needing.isEmpty()) {
            addInfoCard(R.drawable.ic_check_circle, getString(R.string.xp_soon_all_clear, scope), R.color.st_good)
        } else {
            group(getString(R.string.xp_soon_needing_action), needing, today)
            val currency = ExpiryStore.currency(this)
            val atRisk = ExpiryMath.sumCostMinor(needing, currency)
            if (atRisk > 0) addInfoCard(R.drawable.ic_alert_triangle,
                getString(R.string.xp_soon_value, moneyCompact(this, atRisk, currency)), R.color.st_warn)
        }
        if (snoozed.isNotEmpty()) group(getString(R.string.xp_soon_snoozed), snoozed, today)
        if (later.isNotEmpty()) group(getString(R.string.xp_soon_upcoming), later.take(UPCOMING_SHOWN), today)

        addInfoCard(R.drawable.ic_info_circle, getString(R.string.xp_es_tip_body), R.color.st_accent, topDp = 18)
        addPrimaryButton(getString(R.string.xp_es_add)).setOnClickListener { openAdd() }
    }

    private fun group(title: String, items: List<XItem>, today: LocalDate) {
        content.addView(moduleGroupHeader(title, items.size),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18); bottomMargin = dp(8) })
        val card = addCard(0)
        items.forEach { card.custom(itemRow(it, today), 14, 13) }
    }

    private fun itemRow(item: XItem, today: LocalDate): LinearLayout {
        val left = ExpiryMath.daysLeft(item, today)
        val tone = ExpiryMath.tone(left)
        val snoozedUntil = item.snoozeUntilDay.takeIf { it > today.toEpochDay() }
            ?.let { getString(R.string.xp_detail_snoozed, LocalDate.ofEpochDay(it).format(dfmt)) }
        val quantity = if (item.quantity > 1) " · " + getString(R.string.xp_es_qty, item.quantity) else ""
        return moduleRow(
            icon = XpUi.categoryIcon(item.category),
            iconColor = XpUi.rowColor(item, tone),
            name = item.name,
            sub = (snoozedUntil ?: whenText(item.category, left)) + quantity,
            trailing = modulePill(XpUi.dayPill(this, left), XpUi.toneColor(tone)),
            onClick = { openDetail(item) },
        )
    }

    /** [daysLeft] in the category's words: cover ending for warranties, renewal for subscriptions. */
    private fun whenText(category: XCategory, daysLeft: Long): String {
        val ago = -daysLeft
        return when (category) {
            XCategory.WARRANTY -> when {
                daysLeft < -1 -> getString(R.string.xp_es_cover_ended_days, ago)
                daysLeft == -1L -> getString(R.string.xp_es_cover_ended_yesterday)
                daysLeft == 0L -> getString(R.string.xp_es_cover_ends_today)
                daysLeft == 1L -> getString(R.string.xp_es_cover_ends_tomorrow)
                else -> getString(R.string.xp_es_cover_ends_days, daysLeft)
            }
            XCategory.SUBSCRIPTION -> when {
                daysLeft < -1 -> getString(R.string.xp_es_renewal_due_days, ago)
                daysLeft == -1L -> getString(R.string.xp_es_renewal_due_yesterday)
                daysLeft == 0L -> getString(R.string.xp_es_renews_today)
                daysLeft == 1L -> getString(R.string.xp_es_renews_tomorrow)
                else -> getString(R.string.xp_es_renews_in_days, daysLeft)
            }
            else -> when {
                daysLeft < -1 -> getString(R.string.xp_es_expired_days_ago, ago)
                daysLeft == -1L -> getString(R.string.xp_es_expired_yesterday)
                daysLeft == 0L -> getString(R.string.xp_es_expires_today)
                daysLeft == 1L -> getString(R.string.xp_es_expires_tomorrow)
                else -> getString(R.string.xp_es_expires_in_days, daysLeft)
            }
        }
    }

    private fun openDetail(item: XItem) = showExpiryItemDetail(item) { render() }

    private fun openAdd() = startActivity(Intent(this, AddExpiryItemActivity::class.java))

    companion object {
        /** Intent extra: the id of an item whose detail opens on arrival. */
        const val EXTRA_ITEM_ID = "item_id"

        /** The windows the screen looks ahead by, in days. */
        private val SCOPE_DAYS = listOf(7, 14, 30)

        private const val UPCOMING_SHOWN = 5
    }
}
