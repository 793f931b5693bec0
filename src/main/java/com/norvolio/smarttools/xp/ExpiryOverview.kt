package com.norvolio.smarttools.xp

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.modulePill
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.ui.tint14
import com.norvolio.smarttools.util.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/*
 * The Expiry module's summaries, shared by the hub and the dashboard: the overview hero (how many
 * items are tracked and how they split over the dashboard's three filters) and the hub's "At a
 * Glance" card. Both read ExpiryStore on every call and append themselves to the screen's content.
 */

/** Active items split the way [ExpiryMath.Filter] splits them, counted once for [today]. */
private class FilterCounts(items: List<XItem>, today: LocalDate) {
    private val byFilter = items.groupingBy { item ->
        val bucket = ExpiryMath.bucket(ExpiryMath.daysLeft(item, today))
        ExpiryMath.Filter.entries.first { bucket in it.buckets }
    }.eachCount()

    operator fun get(filter: ExpiryMath.Filter): Int = byFilter[filter] ?: 0
}

/**
 * The hub's overview hero. Tapping the hero opens [onOpenSoon]; tapping one of its three counts
 * opens [onOpenAll] with that count's filter.
 */
fun expiryOverviewHero(
    activity: BaseToolActivity,
    onOpenSoon: () -> Unit,
    onOpenAll: (ExpiryMath.Filter) -> Unit,
) = activity.overviewHero(LocalDate.now(), onOpenSoon, onOpenAll)

/** The dashboard's overview hero for [today]: only its three counts are tappable, each giving [onFilter] its filter. */
fun BaseToolActivity.expiryOverviewHero(today: LocalDate, onFilter: (ExpiryMath.Filter) -> Unit) =
    overviewHero(today, null, onFilter)

private fun BaseToolActivity.overviewHero(
    today: LocalDate,
    onOpen: (() -> Unit)?,
    onFilter: (ExpiryMath.Filter) -> Unit,
) {
    val items = ExpiryStore.active(this)
    val counts = FilterCounts(items, today)
    val white = colorInt(R.color.st_white)
    val hero = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.bg_hero)
        setPadding(dp(20), dp(18), dp(20), dp(16))
        addView(TextView(context).apply {
            text = getString(R.string.xp_ov_overview).uppercase()
            setTextColor(white); alpha = 0.82f; textSize = 11.5f; letterSpacing = 0.05f
            setTypeface(typeface, Typeface.BOLD)
        })
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            addView(TextView(context).apply {
                text = items.size.toString()
                setTextColor(white); textSize = 34f
                setTypeface(Typeface.create("monospace", Typeface.BOLD), Typeface.BOLD)
            })
            addView(TextView(context).apply {
                text = getString(R.string.xp_ov_items_tracked)
                setTextColor(white); alpha = 0.9f; textSize = 13f
                setPadding(dp(8), 0, 0, dp(7))
            })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(2) })
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            listOf(
                ExpiryMath.Filter.EXPIRED to R.string.xp_ov_items_expired,
                ExpiryMath.Filter.THIS_WEEK to R.string.xp_dash_this_week,
                ExpiryMath.Filter.FRESH to R.string.xp_ov_items_fresh,
            ).forEachIndexed { i, (filter, label) ->
                addView(heroCount(counts[filter], getString(label)) { onFilter(filter) },
                    LinearLayout.LayoutParams(0, -2, 1f).apply { if (i > 0) marginStart = dp(8) })
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        if (onOpen != null) {
            isClickable = true
            setOnClickListener { onOpen() }
        }
    }
    content.addView(hero, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
}

/** One tappable count of the hero: the number over its label, on a lighter patch. */
private fun BaseToolActivity.heroCount(count: Int, label: String, onClick: () -> Unit): LinearLayout {
    val white = colorInt(R.color.st_white)
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(10), dp(8), dp(10), dp(8))
        background = GradientDrawable().apply {
            cornerRadius = dp(12).toFloat()
            setColor(tint14(white))
        }
        isClickable = true
        setOnClickListener { onClick() }
        addView(TextView(context).apply {
            text = count.toString()
            setTextColor(white); textSize = 17f
            setTypeface(Typeface.create("monospace", Typeface.BOLD), Typeface.BOLD)
        })
        addView(TextView(context).apply {
            text = label
            setTextColor(white); alpha = 0.85f; textSize = 11f; maxLines = 1
        })
    }
}

/**
 * The hub's "At a Glance" card: the item that expires next (tapping it opens [onOpenSoon]) and a
 * row per filter with its count (tapping one opens [onOpenAll] with that filter). With nothing
 * tracked it introduces the module instead.
 */
fun expiryAtAGlance(
    activity: BaseToolActivity,
    onOpenSoon: () -> Unit,
    onOpenAll: (ExpiryMath.Filter) -> Unit,
) = with(activity) {
    val today = LocalDate.now()
    val items = ExpiryStore.active(this)
    sectionLabel(getString(R.string.xp_ov_at_a_glance))
    if (items.isEmpty()) {
        addInfoCard(R.drawable.ic_info_circle, getString(R.string.xp_hub_intro), R.color.st_accent, topDp = 6)
        return@with
    }
    val counts = FilterCounts(items, today)
    val card = addCard(6)
    // active() is sorted by expiry, so the first item is the next to go (or the longest overdue).
    val next = items.first()
    val left = ExpiryMath.daysLeft(next, today)
    val tone = ExpiryMath.tone(left)
    card.custom(moduleRow(
        icon = XpUi.categoryIcon(next.category),
        iconColor = XpUi.rowColor(next, tone),
        name = next.name,
        sub = XpUi.categoryLabel(this, next.category) + " · " +
            next.expiry.format(DateTimeFormatter.ofPattern("d MMM yyyy")),
        trailing = modulePill(XpUi.dayPill(this, left), XpUi.toneColor(tone)),
        onClick = onOpenSoon,
    ), 12, 10)
    listOf(
        Triple(ExpiryMath.Filter.EXPIRED, R.drawable.ic_alert_triangle, R.color.st_danger),
        Triple(ExpiryMath.Filter.THIS_WEEK, R.drawable.ic_clock, R.color.st_warn),
        Triple(ExpiryMath.Filter.FRESH, R.drawable.ic_check_circle, R.color.st_good),
    ).forEach { (filter, icon, color) ->
        card.custom(moduleRow(
            icon = icon,
            iconColor = color,
            name = getString(ExpiryMath.filterLabelRes(filter)),
            value = counts[filter].toString(),
            valueColor = if (counts[filter] > 0) color else R.color.st_sub,
            onClick = { onOpenAll(filter) },
        ), 8, 8)
    }
}
