package com.norvolio.smarttools.xp

import com.norvolio.smarttools.R
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Pure date arithmetic for the shelf — the urgency rules (which drive buckets,
 * colours and the scanner) live in one place.
 *
 * All day maths is [java.time.temporal.ChronoUnit.DAYS] of calendar dates, so it
 * is immune to DST and time zones.
 */
object ExpiryMath {

    /** Days until [item] expires, measured from [today]. */
    fun daysLeft(item: XItem, today: LocalDate = LocalDate.now()): Long =
        daysLeft(item.expiry, today)

    /**
     * Positive means days ahead, 0 means today, and negative means overdue. Expiry on the 10th and
     * today the 8th gives 2.
     */
    fun daysLeft(expiry: LocalDate, today: LocalDate = LocalDate.now()): Long =
        ChronoUnit.DAYS.between(today, expiry)

    /** Coarse section items group under. */
    enum class Bucket { OVERDUE, THIS_WEEK, THIS_MONTH, LATER }

    /**
     * Day 7 is still THIS_WEEK, days 8 to 31 are THIS_MONTH, and 32 and above are LATER.
     */
    fun bucket(daysLeft: Long): Bucket = when {
        daysLeft < 0  -> Bucket.OVERDUE
        daysLeft <= 7 -> Bucket.THIS_WEEK
        daysLeft <= 31 -> Bucket.THIS_MONTH
        else -> Bucket.LATER
    }

    /** Urgency tone for a number of days left. */
    fun tone(daysLeft: Long): XTone = when {
        // Same cut-offs as [bucket], except THIS_MONTH and LATER share GOOD.
        daysLeft < 0   -> XTone.DANGER
        daysLeft <= 7  -> XTone.WARN
        else           -> XTone.GOOD
    }

    /** Tone straight from the item. */
    fun tone(item: XItem, today: LocalDate = LocalDate.now()): XTone =
        tone(daysLeft(item, today))

    /** Day-number the item's shelf-life clock started, or 0 when unknown. */
    fun shelfLifeStartDay(item: XItem): Long =
        if (item.purchaseDay > 0) item.purchaseDay else item.manufacturedDay

    /**
     * Fraction of the shelf life elapsed as of [today] (0 = fresh, 1 = at
     * expiry), or null when neither a purchase date nor a manufactured date is
     * known. Clamped to [0, 1]: after expiry it reads 1.
     */
    fun shelfLifeElapsed(item: XItem, today: LocalDate = LocalDate.now()): Float? {
        val start = shelfLifeStartDay(item)
        // Day numbers are epoch days, and 0 is reserved for unknown.
        if (start <= 0) return null          // no start point — no honest fraction
        val total = item.expiryDay - start
        if (total <= 0) return null          // no (or inverted) span to measure
        val elapsed = today.toEpochDay() - start
        // With start 100, expiry 130 and today 115 this gives 0.5. A day before the start is
        // negative and clamps to 0.
        return (elapsed.toFloat() / total).coerceIn(0f, 1f)
    }

    // ── Tracker helpers ─────────────────────────────────────────────────────

    fun anyPriced(items: List<XItem>, currency: String): Boolean = pricedCount(items, currency) > 0

    /** Number of [items] with a price in [currency]. */
    fun pricedCount(items: List<XItem>, currency: String): Int =
        items.count { it.costMinor > 0 && it.currency == currency }

    /**
     * Integer division drops the remainder. 1000 over 3 months gives 333, while the yearly total
     * is 4000.
     */
    fun monthlyCostMinor(item: XItem): Long =
        if (item.recurMonths <= 0) 0 else item.costMinor / item.recurMonths

    /** Total a subscription charges for the year. */
    fun yearlyCostMinor(item: XItem): Long =
        if (item.recurMonths <= 0) 0 else item.costMinor * 12 / item.recurMonths

    /** Sum of the cost across priced [items] in [currency]. */
    fun sumCostMinor(items: List<XItem>, currency: String): Long =
        items.filter { it.costMinor > 0 && it.currency == currency }.sumOf { it.costMinor }

    /** Next renewal date on/after [today] (the stored expiry is the anchor). */
    fun nextRenewal(item: XItem, today: LocalDate = LocalDate.now()): LocalDate {
        if (item.recurMonths <= 0) return item.expiry
        var d = item.expiry
        var k = 0L
        // plusMonths clamps to month end, so Jan 31 becomes Feb 28; each step is taken from the
        // anchor, so later steps return to the 31st.
        while (d.isBefore(today)) d = item.expiry.plusMonths(item.recurMonths.toLong() * ++k)
        return d
    }

    /** Average days from purchase to archiving across [archived], or null when none qualify. */
    fun avgShelfLifeDays(archived: List<XItem>): Int? {
        // Spans where archiving precedes purchase are dropped.
        val spans = archived.filter { it.purchaseDay > 0 && it.archivedDay > 0 }
            .map { it.archivedDay - it.purchaseDay }.filter { it >= 0 }
        return if (spans.isEmpty()) null else (spans.sum() / spans.size).toInt()
    }

    /** Of the used-or-disposed archive, the share that were actually USED. */
    fun usedInTimePct(archived: List<XItem>): Int? {
        val decided = archived.filter { it.outcome == XOutcome.USED || it.outcome == XOutcome.DISPOSED }
        if (decided.isEmpty()) return null
        val used = decided.count { it.outcome == XOutcome.USED }
        // Truncates, so 2 used of 3 gives 66.
        return (used * 100.0 / decided.size).toInt()
    }

    /** Summed cost of active items expiring within 7 days (or already overdue). */
    fun valueAtRiskMinor(items: List<XItem>, currency: String, today: LocalDate = LocalDate.now()): Long {
        // Overdue items count too, since their negative days left are ≤ 7.
        return sumCostMinor(items.filter { it.isActive && daysLeft(it, today) <= 7 }, currency)
    }

    /** The dashboard's status filters, each covering a set of [Bucket]s. */
    enum class Filter(val buckets: Set<Bucket>) {
        EXPIRED(setOf(Bucket.OVERDUE)),
        THIS_WEEK(setOf(Bucket.THIS_WEEK)),
        /**
         * Together the filters cover every bucket exactly once.
         */
        FRESH(setOf(Bucket.THIS_MONTH, Bucket.LATER));
    }

    fun filterLabelRes(f: Filter): Int = when (f) {
        Filter.EXPIRED   -> R.string.xp_dash_overdue
        Filter.THIS_WEEK -> R.string.xp_dash_this_week
        Filter.FRESH     -> R.string.xp_dash_fresh
    }

    // ── Scanner ──────────────────────────────────────────────────────────────

    /**
     * Does [item] fire a reminder on [today]? False when inactive or snoozed past
     * today; true when today is an offset of any lead the item carries
     * (0 = day-of), and always true once it has lapsed.
     */
    fun isReminderDay(item: XItem, today: LocalDate = LocalDate.now()): Boolean {
        if (!item.isActive) return false
        // A snooze ending today no longer blocks, so the reminder fires on that day.
        if (item.snoozeUntilDay > today.toEpochDay()) return false
        val left = daysLeft(item, today)
        // Once lapsed, the item fires every day until it is inactive or snoozed.
        return if (left < 0) true else item.effectiveLeadDays().any { it.toLong() == left }
    }
}
