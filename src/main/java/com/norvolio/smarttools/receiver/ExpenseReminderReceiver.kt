package com.norvolio.smarttools.receiver

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.Bill
import com.norvolio.smarttools.ex.ExpenseMath
import com.norvolio.smarttools.ex.ExpenseReminders
import com.norvolio.smarttools.ex.ExpenseStore
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.tools.AddExpenseActivity
import com.norvolio.smarttools.tools.BillsRecurringActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Fires the two Expenses reminders that [ExpenseReminders] arms: the evening nudge when nothing
 * was logged today, and the list of bills falling due within their reminder window. Both alarms
 * are one-shot, so each delivery arms the next one while its reminder is still switched on.
 */
class ExpenseReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ExpenseReminders.ACTION_DAILY -> {
                // A day with an entry needs no nudge, but tomorrow's alarm is still armed.
                if (ExpenseReminders.nothingLoggedToday(context)) notifyNothingLogged(context)
                if (ExpenseReminders.dailyEnabled(context)) ExpenseReminders.armDaily(context)
            }
            ExpenseReminders.ACTION_BILLS -> {
                val due = ExpenseReminders.billsDueSoon(context)
                if (due.isNotEmpty()) notifyBills(context, due)
                if (ExpenseReminders.billsEnabled(context)) ExpenseReminders.armBills(context)
            }
        }
    }

    private fun notifyNothingLogged(context: Context) {
        val open = Intent(context, AddExpenseActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        post(context, ID_DAILY, context.getString(R.string.ex_notif_daily_title),
            context.getString(R.string.ex_notif_daily_body), open)
    }

    /** One line per bill: its name, amount and when it falls due. */
    private fun notifyBills(context: Context, due: List<Bill>) {
        val cur = ExpenseStore.currency(context)
        val today = LocalDate.now()
        val body = due.joinToString("\n") { bill ->
            val day = ExpenseMath.outstandingDue(bill, today)
            val whenText = when {
                day == null -> ""
                day.isBefore(today) -> context.getString(R.string.ex_notif_bill_overdue)
                day == today -> context.getString(R.string.ex_notif_bill_today)
                else -> context.getString(R.string.ex_notif_bill_on, day.format(DateTimeFormatter.ofPattern("d MMM")))
            }
            listOf(bill.name, Money.format(bill.amountMinor, cur), whenText).filter { it.isNotBlank() }.joinToString(" · ")
        }
        val open = Intent(context, BillsRecurringActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        post(context, ID_BILLS,
            context.resources.getQuantityString(R.plurals.ex_notif_bills_title, due.size, due.size), body, open)
    }

    private fun post(context: Context, id: Int, title: String, body: String, open: Intent) {
        if (!canPostNotifications(context)) return
        ensureNotificationChannel(context, CHANNEL, context.getString(R.string.ex_notif_channel),
            NotificationManager.IMPORTANCE_DEFAULT, context.getString(R.string.ex_notif_channel_desc))
        val tap = PendingIntent.getActivity(context, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // One id per reminder kind: a later delivery replaces the earlier one instead of stacking.
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    companion object {
        const val CHANNEL = "expenses"
        const val ID_DAILY = 9101
        const val ID_BILLS = 9102
    }
}
