package com.norvolio.smarttools.tools

import android.widget.LinearLayout
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.moduleGroupHeader
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.xp.ExpiryMath
import com.norvolio.smarttools.xp.ExpiryStore
import com.norvolio.smarttools.xp.XCategory
import com.norvolio.smarttools.xp.XItem
import com.norvolio.smarttools.xp.XOutcome
import com.norvolio.smarttools.xp.XZone
import com.norvolio.smarttools.xp.XpUi
import java.time.LocalDate

/**
 * Food & pantry — Freshness and Zones tabs. Freshness is one score for the whole pantry, named by
 * its band; below it the "use first" list (food that turns within three days or has already
 * turned), each marked used with one tap. Zones lists the food by where it is kept, with a tip
 * against waste.
 */
class FoodPantryActivity : XpCategoryActivity() {

    override val category = XCategory.FOOD
    override val toolTitle: String
        get() = getString(R.string.xp_pantry_title)

    override fun emptyIcon(): Int = R.drawable.ic_tool_pantry
    override fun emptyTitle(): String = getString(R.string.xp_pantry_empty_title)
    override fun emptyBody(): String = getString(R.string.xp_pantry_empty_body)

    override val tabLabels: List<String>
        get() = listOf(getString(R.string.xp_pantry_freshness), getString(R.string.xp_pantry_zones))

    override fun renderPrimary(items: List<XItem>) {
        val today = LocalDate.now()
        val score = freshnessScore(items, today)
        val expired = items.count { ExpiryMath.daysLeft(it, today) < 0 }
        bigHero(
            label = getString(R.string.xp_fp_overview),
            number = "$score",
            caption = getString(bandRes(score)),
            badge = expired == 0,
            sideGlyph = "\uD83E\uDD6C",
            tiles = listOf(
                Triple(items.size.toString(), getString(R.string.xp_pantry_total), R.color.st_accent),
                Triple(items.count { ExpiryMath.daysLeft(it, today) in 0..USE_FIRST_DAYS }.toString(),
                    getString(R.string.xp_fp_expiring_soon), R.color.st_warn),
                Triple(expired.toString(), getString(R.string.xp_pantry_expired), R.color.st_danger),
            ),
        )
        addInfoCard(R.drawable.ic_info_circle, getString(R.string.xp_fp_scale_note), R.color.st_sub)

        val useFirst = items.filter { ExpiryMath.daysLeft(it, today) <= USE_FIRST_DAYS }.sortedBy { it.expiryDay }
        listHeader(getString(R.string.xp_pantry_use_first), useFirst.size)
        if (useFirst.isEmpty()) {
            addInfoCard(R.drawable.ic_check_circle, getString(R.string.xp_pantry_nothing_urgent), R.color.st_good)
        } else {
            val card = addCard(8)
            useFirst.forEach { item ->
                val row = itemRow(item, today, getString(R.string.xp_pantry_tap_tip))
                // A tap here is the quick path: the food was eaten, so it goes to the archive as used.
                row.setOnClickListener {
                    ExpiryStore.archive(this, item.id, XOutcome.USED, today)
                    toast(getString(R.string.xp_pantry_marked_used, item.name))
                    render()
                }
                row.setOnLongClickListener { openDetail(item); true }
                card.custom(row, topDp = 12, bottomDp = 12)
            }
        }
        addCta()
    }

    override fun renderSecondary(items: List<XItem>) {
        val today = LocalDate.now()
        val byZone = items.groupBy { it.zone }
        XZone.entries.filter { byZone.containsKey(it) }.forEach { zone ->
            val inZone = byZone.getValue(zone).sortedBy { it.expiryDay }
            content.addView(
                moduleGroupHeader(XpUi.zoneLabel(this, zone), inZone.size),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) },
            )
            val card = addCard(6)
            inZone.forEach { card.custom(itemRow(it, today, XpUi.dayPill(this, ExpiryMath.daysLeft(it, today))), topDp = 12, bottomDp = 12) }
        }
        noteCard(R.drawable.ic_cat_food, R.color.st_good, getString(R.string.xp_fp_waste_title), getString(R.string.xp_fp_waste_body))
        addCta()
    }

    companion object {
        /** Food within this many days of its date (or past it) is listed to use first. */
        const val USE_FIRST_DAYS = 3L

        /**
         * 0–100: the mean share of shelf life each item has left. An item without a known start
         * counts as fully fresh until its date and spent after it.
         */
        fun freshnessScore(items: List<XItem>, today: LocalDate): Int {
            if (items.isEmpty()) return 100
            val left = items.map { item ->
                val elapsed = ExpiryMath.shelfLifeElapsed(item, today)
                    ?: if (ExpiryMath.daysLeft(item, today) < 0) 1f else 0f
                1f - elapsed.coerceIn(0f, 1f)
            }
            return (left.average() * 100).toInt()
        }

        /** The band a [score] names: great from 80, good from 60, fair from 40, low from 20, else at risk. */
        fun bandRes(score: Int): Int = when {
            score >= 80 -> R.string.xp_fp_band_great
            score >= 60 -> R.string.xp_fp_band_good
            score >= 40 -> R.string.xp_fp_band_fair
            score >= 20 -> R.string.xp_fp_band_low
            else -> R.string.xp_fp_band_risk
        }
    }
}
