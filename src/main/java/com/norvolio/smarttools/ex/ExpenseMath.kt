package com.norvolio.smarttools.ex

import java.time.LocalDate
import java.time.YearMonth

object ExpenseMath {

    /** Budget pressure → tone. */
    fun budgetTone(usedPct: Int): ExTone = when {
        // For example, 79.9% truncates to 79 in usedPct, so the tone is GOOD.
        usedPct >= 100 -> ExTone.DANGER
        usedPct >= 80  -> ExTone.WARN
        else           -> ExTone.GOOD
    }

    /**
     * How much you may spend per day for the rest of the month, to fit
     * the budget. `left / days remaining`; floors at 0 once overshot.
     */
    fun dailyAllowance(spentMinor: Long, capMinor: Long, daysRemaining: Int): Long =
        leftToSpend(spentMinor, capMinor).coerceAtLeast(0) / daysRemaining.coerceAtLeast(1)

    /** This period vs last, as a signed % (lower spend = negative). Null if no base. */
    fun deltaPct(current: Long, previous: Long): Int? =
        if (previous <= 0) null else (((current - previous).toDouble() / previous) * 100.0).toInt()

    /**
     * The due date to show for now: the outstanding one if it's unpaid,
     * otherwise the next one; failing that the previous one, then the anchor date.
     */
    fun dueForDisplay(bill: Bill, from: LocalDate = LocalDate.now()): LocalDate =
        outstandingDue(bill, from) ?: prevDue(bill, from) ?: bill.anchorDate(from)

    /**
     * Splits [totalMinor] into [n] near-equal minor-unit shares (extra
     * minor units go to the first participants, so shares always sum to
     * exactly [totalMinor]).
     */
    fun evenSplit(totalMinor: Long, n: Int): List<Long> {
        // Example: 10 split 3 ways gives [4, 3, 3].
        if (n <= 0) return emptyList()
        val base = totalMinor / n
        val remainder = (totalMinor % n).toInt()
        return List(n) { i -> base + if (i < remainder) 1 else 0 }
    }

    /** A bill is finished once it has no next due date left before its repeat-until day. */
    fun isFinished(bill: Bill, from: LocalDate = LocalDate.now()): Boolean =
        nextDue(bill, from) == null

    /**
     * Has this cycle instance (the one due on [due]) already been marked
     * paid? True when the last payment falls in the same week up to [due],
     * the same month or the same year for repeating bills, or any payment
     * at all for a one-off.
     */
    fun isPaidFor(bill: Bill, due: LocalDate): Boolean {
        // A lastPaidDay of 0 or less means never paid, so epoch day 0 cannot count as a payment.
        if (bill.lastPaidDay <= 0L) return false
        val paid = LocalDate.ofEpochDay(bill.lastPaidDay)
        return when (bill.repeat) {
            Repeat.NONE    -> true
            // The window is the 7 days ending on due, with the start excluded and due included.
            Repeat.WEEKLY  -> paid.isAfter(due.minusWeeks(1)) && !paid.isAfter(due)
            Repeat.MONTHLY -> paid.year == due.year && paid.month == due.month
            Repeat.YEARLY  -> paid.year == due.year
        }
    }

    /**
     * The first due date on or after [from]; null when it falls after the
     * bill's repeat-until day.
     */
    fun nextDue(bill: Bill, from: LocalDate = LocalDate.now()): LocalDate? {
        var due = bill.anchorDate(from)
        when (bill.repeat) {
            Repeat.WEEKLY -> {
                val diff = due.toEpochDay() - from.toEpochDay()
                // A negative diff is rounded up to whole weeks. Example: an anchor 3 days before
                // from gives (3 + 6) / 7 = 1 week.
                due = due.plusWeeks(if (diff >= 0L) 0L else Math.floorDiv(-diff + 6L, 7L))
            }
            Repeat.MONTHLY -> {
                // This first estimates the count from the month difference. It then steps forward
                // because the anchor's day may still fall before from's day.
                var months = ((from.year - due.year) * 12L + (from.monthValue - due.monthValue)).coerceAtLeast(0L)
                // Offsets are always taken from the anchor, so a day 31 anchor returns to the 31st
                // in long months.
                while (due.plusMonths(months).isBefore(from)) months += 1L
                due = due.plusMonths(months)
            }
            Repeat.YEARLY -> {
                var years = (from.year - due.year).toLong().coerceAtLeast(0L)
                while (due.plusYears(years).isBefore(from)) years += 1L
                due = due.plusYears(years)
            }
            Repeat.NONE -> Unit
        }
        // A repeatUntilDay of 0 or less means no end date. For NONE the anchor is returned even
        // when it lies before from.
        return if (bill.repeatUntilDay > 0L && due.toEpochDay() > bill.repeatUntilDay) null else due
    }

    /** The latest due date if it's still unpaid, otherwise the next one. */
    fun outstandingDue(bill: Bill, from: LocalDate = LocalDate.now()): LocalDate? {
        val prev = prevDue(bill, from)
        if (prev != null && !isPaidFor(bill, prev)) return prev
        return nextDue(bill, from)
    }

    /** Period math. `monthStartsOn` = the day the budget/month rolls over. */
    fun periodFor(today: LocalDate, monthStartsOn: Int): ExPeriod {
        // Days are clamped to 28 so that withDayOfMonth is valid in every month. Example: on 10
        // Mar with day 25, the period runs 25 Feb to 24 Mar.
        val day = monthStartsOn.coerceIn(1, 28)
        val start = if (today.dayOfMonth >= day) today.withDayOfMonth(day)
        else today.minusMonths(1).withDayOfMonth(day)
        val end = start.plusMonths(1).minusDays(1)
        return ExPeriod(start.toEpochDay(), end.toEpochDay(), label(start, end, day))
    }

    fun periodOffset(today: LocalDate, monthStartsOn: Int, offset: Int): ExPeriod {
        val base = periodFor(today, monthStartsOn)
        val start = base.start.plusMonths(offset.toLong())
        val end = start.plusMonths(1).minusDays(1)
        // The day is clamped the same way as in periodFor, so the label format matches.
        return ExPeriod(start.toEpochDay(), end.toEpochDay(), label(start, end, monthStartsOn.coerceIn(1, 28)))
    }

    /**
     * The latest due date on or before [from] (or before the repeat-until
     * day, if that comes first); null when the anchor date is still ahead.
     */
    fun prevDue(bill: Bill, from: LocalDate = LocalDate.now()): LocalDate? {
        val anchor = bill.anchorDate(from)
        val until = bill.repeatUntilDay.takeIf { it > 0L }?.let { LocalDate.ofEpochDay(it) }
        // The search is capped at the repeat-until day when that comes before from.
        val upTo = if (until != null && until.isBefore(from)) until else from
        if (anchor.isAfter(upTo)) return null
        return when (bill.repeat) {
            Repeat.WEEKLY -> anchor.plusWeeks(Math.floorDiv(upTo.toEpochDay() - anchor.toEpochDay(), 7L))
            Repeat.MONTHLY -> {
                var months = (upTo.year - anchor.year) * 12L + (upTo.monthValue - anchor.monthValue)
                // This steps back because the estimated month may land after upTo when the
                // anchor's day is larger.
                while (anchor.plusMonths(months).isAfter(upTo)) months += -1L
                anchor.plusMonths(months)
            }
            Repeat.YEARLY -> {
                var years = (upTo.year - anchor.year).toLong()
                while (anchor.plusYears(years).isAfter(upTo)) years += -1L
                anchor.plusYears(years)
            }
            Repeat.NONE -> anchor
        }
    }

    /**
     * Signed leftover (negative when over budget) — kept signed so the
     * overshoot is honest, not floored.
     */
    fun leftToSpend(spentMinor: Long, capMinor: Long): Long = capMinor - spentMinor

    fun usedPct(spentMinor: Long, capMinor: Long): Int =
        if (capMinor <= 0) 0 else ((spentMinor.toDouble() / capMinor) * 100.0).toInt()

    /** Projects a month-to-date spend to the end of the period, linearly. */
    fun projectedSpend(spentMinor: Long, daysElapsed: Int, totalDays: Int): Long {
        if (daysElapsed <= 0) return 0
        // Example: 30,000 spent over 10 days of a 30-day period projects 90,000.
        return ((spentMinor.toDouble() / daysElapsed) * totalDays).toLong()
    }

    /**
     * Savings rate for the period: the share of income kept rather than
     * spent — `(income − spent) / income`. Null when there's no income
     * to measure against. Negative if spending exceeded income.
     */
    fun savingsRatePct(incomeMinor: Long, spendMinor: Long): Int? =
        if (incomeMinor <= 0) null
        else (((incomeMinor - spendMinor).toDouble() / incomeMinor) * 100.0).toInt()

    /**
     * Undirected settlement for paid amounts: a positive value means the
     * participant paid more than their fair share, negative means they
     * paid less. The values sum to zero.
     */
    fun settlement(paid: List<Long>): List<Long> {
        if (paid.isEmpty()) return emptyList()
        // Fair shares come from evenSplit, so they sum to the total and the results sum to zero.
        // Example: paid [90, 0, 0] gives [60, -30, -30].
        val fair = evenSplit(paid.sum(), paid.size)
        return paid.mapIndexed { i, paidAmount -> paidAmount - fair[i] }
    }

    /** Budget pressure → tone, from the share of the cap spent. */
    fun toneOf(spentMinor: Long, capMinor: Long): ExTone =
        budgetTone(usedPct(spentMinor, capMinor))

    private fun label(start: LocalDate, end: LocalDate, monthStartsOn: Int): String =
        if (monthStartsOn == 1) {
            // Only a period starting on day 1 gets a plain month name. Any other start day gets a
            // date range.
            YearMonth.from(start).month.name.lowercase().replaceFirstChar { it.uppercase() }
        } else {
            "${start.dayOfMonth} ${mon(start)} – ${end.dayOfMonth} ${mon(end)}"
        }

    private fun mon(d: LocalDate) =
        d.month.name.take(3).lowercase().replaceFirstChar { it.uppercase() }
}
