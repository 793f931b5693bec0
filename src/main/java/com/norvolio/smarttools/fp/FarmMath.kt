package com.norvolio.smarttools.fp

import android.content.Context
import java.util.Calendar

/**
 * The hub's figures, worked out from FarmStore each time they are asked for, so they are never
 * out of step with the records. Money totals are over all records kept, not one season.
 */
object FarmMath {

    private const val DAY_MILLIS = 24L * 60 * 60 * 1000

    /** Work entries dated today, in the device's time zone. */
    fun todaysWork(c: Context): List<WorkEntry> {
        val today = startOfDay(System.currentTimeMillis())
        // Compared by day rather than by a 24-hour span, which a daylight-saving change would skew.
        return FarmStore.work(c).filter { startOfDay(it.dateMillis) == today }
    }

    fun totalCropExpenses(c: Context): Long = FarmStore.expenses(c).sumOf { it.amount }

    /**
     * Open reminders due within [days] days from now. Overdue ones stay in, as they still need
     * doing; done ones are left out. Earliest due first, as FarmStore keeps them.
     */
    fun upcomingReminders(c: Context, days: Int): List<FarmReminder> {
        val until = System.currentTimeMillis() + days * DAY_MILLIS
        return FarmStore.reminders(c).filter { !it.done && it.dueMillis <= until }
    }

    /** Everything crops were sold for, whether the buyer has paid yet or not. */
    fun harvestIncome(c: Context): Long = FarmStore.sales(c).sumOf { it.totalAmount }

    fun milkIncome(c: Context): Long = FarmStore.milk(c).sumOf { it.income }

    /** What customers still owe for tractor jobs not marked paid. */
    fun pendingTractorAmount(c: Context): Long = FarmStore.tractorJobs(c).filter { !it.paid }.sumOf { it.charge }

    /** Local midnight at the start of [millis]'s day. */
    fun startOfDay(millis: Long): Long = Calendar.getInstance().apply {
        timeInMillis = millis
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
