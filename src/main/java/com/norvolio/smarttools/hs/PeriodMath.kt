/*
 * Projects a repeating cycle from the last start date: compute folds the days since lastStart into
 * the current cycle, dates the next period and ovulation from that cycle's start, and labels the
 * day with a phase and tone.
 */
package com.norvolio.smarttools.hs

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Pure, offline cycle math. Predictions are estimates
 * based on the average cycle/period length the user sets.
 */
object PeriodMath {

    data class Cycle(
        val dayInCycle: Int,            // 1-based day of the current cycle
        val phase: String,
        val tone: HTone,
        val nextPeriod: LocalDate,
        val ovulation: LocalDate,
        val fertileStart: LocalDate,
        val fertileEnd: LocalDate,
        val cycleLen: Int,
        val periodLen: Int,
    )

    fun compute(lastStart: LocalDate, cycleLen: Int, periodLen: Int, today: LocalDate): Cycle {
        val len = cycleLen.coerceAtLeast(20)
        val per = periodLen.coerceIn(1, len - 1)
        val elapsed = ChronoUnit.DAYS.between(lastStart, today)
        val cycleStart = lastStart.plusDays(Math.floorDiv(elapsed, len.toLong()) * len)
        /**
         * floorDiv and floorMod keep day within 1..len even when today precedes lastStart; with
         * elapsed -3 and len 28, day is 26 and cycleStart falls 28 days before lastStart.
         */
        val day = (Math.floorMod(elapsed, len.toLong()).toInt()) + 1

        val nextPeriod = cycleStart.plusDays(len.toLong())
        val ovulation = cycleStart.plusDays((len - 14).toLong())
        val fertileStart = ovulation.minusDays(5)
        val fertileEnd = ovulation.plusDays(1)

        val (phase, tone) = when {
            day <= per -> "Period" to HTone.DANGER
            // Day len-13 is the ovulation date, since day 1 is cycleStart; with len 28 that is day
            // 15. It is tested before the fertile range so it takes priority.
            day == len - 13 -> "Ovulation likely" to HTone.GOOD
            day >= len - 18 && day <= len - 12 -> "Fertile window" to HTone.WARN
            day < len - 13 -> "Follicular phase" to HTone.GOOD
            else -> "Luteal phase" to HTone.GOOD
        }
        return Cycle(day, phase, tone, nextPeriod, ovulation, fertileStart, fertileEnd, len, per)
    }
}
