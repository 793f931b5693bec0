package com.norvolio.smarttools.tools

import android.app.DatePickerDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.hs.HTone
import com.norvolio.smarttools.hs.HealthLog
import com.norvolio.smarttools.hs.PeriodMath
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.view.CycleRingView
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit

/**
 * Period tracker: the start of the last period with the usual cycle and period lengths, and from
 * them today's cycle day and phase on a ring, the next period, the fertile window and ovulation.
 * Only one cycle is kept ([HealthLog.periodLog] overwrites it); the figures are estimates from
 * the lengths the person sets.
 */
class PeriodTrackerActivity : BaseToolActivity() {

    override val toolTitle: String get() = getString(R.string.hl_period_title)

    private val dateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
    private val shortFormat = DateTimeFormatter.ofPattern("d MMM")

    override fun buildContent() = render()

    private fun render() {
        content.removeAllViews()
        val start = HealthLog.periodStart(this)
        if (start == null) {
            addInfoCard(R.drawable.ic_cycles, getString(R.string.hl_period_none), R.color.st_accent, 8)
        } else {
            renderCycle(PeriodMath.compute(start, HealthLog.periodCycleLen(this), HealthLog.periodPeriodLen(this), LocalDate.now()))
        }
        renderForm(start)
    }

    private fun renderCycle(cycle: PeriodMath.Cycle) {
        val today = LocalDate.now()
        val ring = CycleRingView(this)
        addCentered(ring, 8)
        ring.topText = getString(R.string.hl_period_cycle_day)
        ring.bigText = cycle.dayInCycle.toString()
        ring.subText = localizedName("hl_w_", cycle.phase)
        ring.subColor = colorInt(toneColor(cycle.tone))
        // The marker sits in the middle of today's slice of the ring.
        ring.setCycle(segments(cycle.cycleLen, cycle.periodLen), (cycle.dayInCycle - 0.5f) / cycle.cycleLen)

        val untilNext = ChronoUnit.DAYS.between(today, cycle.nextPeriod).toInt()
        addStatTiles(listOf(
            StatTile(getString(R.string.hl_period_next), cycle.nextPeriod.format(shortFormat), Emphasis.ACCENT),
            StatTile(getString(R.string.hl_period_in), resources.getQuantityString(R.plurals.hl_period_days, untilNext, untilNext)),
            StatTile(getString(R.string.hl_period_fertile),
                getString(R.string.hl_period_range, cycle.fertileStart.format(shortFormat), cycle.fertileEnd.format(shortFormat)), Emphasis.WARN),
            StatTile(getString(R.string.hl_period_ovulation), cycle.ovulation.format(shortFormat)),
        ), 16)
        addInfoCard(R.drawable.ic_info_circle, getString(R.string.hl_period_estimate_note), R.color.st_sub)
    }

    private fun renderForm(saved: LocalDate?) {
        sectionLabel(getString(R.string.hl_period_log))
        var start = saved ?: LocalDate.now()
        val startRow = addSelectRow(getString(R.string.hl_period_started), start.format(dateFormat))
        startRow.onClick {
            // DatePickerDialog months are zero-based, hence the +1 in the callback and the −1 after it.
            DatePickerDialog(this, { _, y, m, d ->
                start = LocalDate.of(y, m + 1, d)
                startRow.setValue(start.format(dateFormat))
            }, start.year, start.monthValue - 1, start.dayOfMonth).apply {
                // A period that has not begun yet cannot be logged.
                datePicker.maxDate = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1
            }.show()
        }
        val cycleLen = addStepper(getString(R.string.hl_period_cycle_len), HealthLog.periodCycleLen(this), MIN_CYCLE)
        val periodLen = addStepper(getString(R.string.hl_period_period_len), HealthLog.periodPeriodLen(this), 1)
        addPrimaryButton(getString(R.string.hl_save)).setOnClickListener {
            // The period is part of the cycle, so it must end before the next one starts.
            if (periodLen.value >= cycleLen.value) {
                toast(getString(R.string.hl_period_err_lengths))
                return@setOnClickListener
            }
            HealthLog.periodLog(this, start, cycleLen.value, periodLen.value)
            toast(getString(R.string.hl_period_saved))
            render()
        }
    }

    /**
     * The ring's slices, one colour per run of days. A day takes the first that fits, in the
     * order PeriodMath gives the phases: period, ovulation day, fertile window, the other days.
     */
    private fun segments(len: Int, periodLen: Int): List<Pair<Float, Int>> {
        val slices = mutableListOf<Pair<Float, Int>>()
        for (day in 1..len) {
            val color = colorInt(when {
                day <= periodLen -> R.color.st_danger
                day == len - 13 -> R.color.st_accent2
                day in (len - 18)..(len - 12) -> R.color.st_warn
                else -> R.color.st_accent_soft
            })
            val last = slices.lastOrNull()
            if (last != null && last.second == color) slices[slices.lastIndex] = (last.first + 1f / len) to color
            else slices.add((1f / len) to color)
        }
        return slices
    }

    private fun toneColor(t: HTone) = when (t) { HTone.GOOD -> R.color.st_good; HTone.WARN -> R.color.st_warn; HTone.DANGER -> R.color.st_danger }

    private companion object {
        /** PeriodMath raises any shorter cycle to 20 days. */
        const val MIN_CYCLE = 20
    }
}
