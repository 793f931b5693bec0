/*
 * Settings screen for the two expense reminders and the home-screen widget, where every control
 * writes straight to ExpenseReminders and render() rebuilds the screen from the stored values.
 * Reminder times are kept as minutes after midnight and split into hours and minutes for the
 * picker and the labels. Switching a reminder on asks for notification permission, but the setting
 * is saved whatever the answer. The widget section counts the widgets already placed and offers
 * either pinning or the Pro gate. onResume renders only after buildContent has run, which keeps
 * the count current when the user returns from the launcher.
 */
package com.norvolio.smarttools.tools

import android.Manifest
import android.app.TimePickerDialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Build
import android.text.format.DateFormat
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Pro
import com.norvolio.smarttools.ex.ExpenseReminders
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleSheet
import com.norvolio.smarttools.ui.sheetChoiceRow
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.widget.ExpenseWidgetProvider
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Expense Widgets & Reminders: the evening nudge when nothing was logged that day and the bill
 * reminder, each with its time, plus how many days ahead bills are announced; and the home-screen
 * expense widget, which Pro (or the widgets reward) unlocks.
 */
class ExpenseWidgetsRemindersActivity : BaseToolActivity() {

    /** A refusal only silences the reminders; the settings stay as chosen. */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) toast(getString(R.string.ex_widgets_notif_denied))
    }

    /**
     * Stays false until buildContent runs; onResume checks it before rendering.
     */
    private var built = false

    override fun buildContent() { built = true; render() }

    /** A widget placed from the launcher shows in the count on return. */
    override fun onResume() { super.onResume(); if (built) render() }

    private fun render() {
        content.removeAllViews()
        sectionLabel(getString(R.string.ex_widgets_reminders))
        addSwitchRow(getString(R.string.ex_widgets_daily), ExpenseReminders.dailyEnabled(this), 0).switch
            .setOnCheckedChangeListener { _, on ->
                if (on) askForNotifications()
                // Saved at once, even while the permission request is still open.
                ExpenseReminders.setDaily(this, on)
            }
        // The label shows the stored minutes: 1185 reads 19:45 or 7:45 PM.
        addSelectRow(getString(R.string.ex_widgets_daily_at), time(ExpenseReminders.dailyAt(this)), 8)
            .onClick { pickTime(ExpenseReminders.dailyAt(this)) { ExpenseReminders.setDailyAt(this, it) } }
        addInfoCard(R.drawable.ic_info_circle, getString(R.string.ex_widgets_daily_note), R.color.st_sub, 8)

        addSwitchRow(getString(R.string.ex_widgets_bills), ExpenseReminders.billsEnabled(this), 16).switch
            .setOnCheckedChangeListener { _, on ->
                if (on) askForNotifications()
                ExpenseReminders.setBills(this, on)
            }
        addSelectRow(getString(R.string.ex_widgets_bills_at), time(ExpenseReminders.billsAt(this)), 8)
            .onClick { pickTime(ExpenseReminders.billsAt(this)) { ExpenseReminders.setBillsAt(this, it) } }
        addSelectRow(getString(R.string.ex_widgets_lead), leadLabel(ExpenseReminders.leadDays(this)), 8)
            .onClick { pickLead() }

        sectionLabel(getString(R.string.ex_widgets_widget))
        // Counts the placed instances of this app's expense widget; 0 still gets its own plural
        // line.
        val placed = AppWidgetManager.getInstance(this)
            .getAppWidgetIds(ComponentName(this, ExpenseWidgetProvider::class.java)).size
        addInfoCard(R.drawable.ic_tool_widgets,
            resources.getQuantityString(R.plurals.ex_widgets_status_count, placed, placed), R.color.st_accent, 0)
        if (Pro.canUseWidgets(this)) {
            addPrimaryButton(getString(R.string.ex_widgets_pin)).setOnClickListener { pinWidget() }
        } else {
            addInfoCard(R.drawable.ic_star, getString(R.string.ex_widgets_pro), R.color.st_warn)
            addPrimaryButton(getString(R.string.ex_widgets_unlock)).setOnClickListener {
                // The button passes the same Pro message shown above it to Pro.gate.
                Pro.gate(this, getString(R.string.ex_widgets_pro))
            }
        }
    }

    /** Asks for the notification permission (API 33 on) when a reminder is switched on. */
    private fun askForNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions need no
        // request.
        if (Build.VERSION.SDK_INT < 33) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) return
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Asks the launcher to place the widget; launchers that can't are told how to do it by hand. */
    private fun pinWidget() {
        val mgr = AppWidgetManager.getInstance(this)
        // The checks short-circuit: below API 26 the pin calls are never reached, and a false
        // result from requestPinAppWidget also ends in the manual instructions.
        if (Build.VERSION.SDK_INT < 26 || !mgr.isRequestPinAppWidgetSupported ||
            !mgr.requestPinAppWidget(ComponentName(this, ExpenseWidgetProvider::class.java), null, null)) {
            toast(getString(R.string.ex_widgets_pin_manual))
        }
    }

    private fun pickTime(minutes: Int, onPicked: (Int) -> Unit) {
        // The picked time is stored as h * 60 + m, so 19:45 becomes 1185, then render() refreshes
        // the label.
        TimePickerDialog(this, { _, h, m -> onPicked(h * 60 + m); render() },
            minutes / 60, minutes % 60, DateFormat.is24HourFormat(this)).show()
    }

    /** Bills are announced 0 (on the due day) to 14 days ahead. */
    private fun pickLead() {
        val current = ExpenseReminders.leadDays(this)
        // The current lead is shown as chosen; picking a row saves it, closes the sheet and
        // re-renders.
        moduleSheet(getString(R.string.ex_widgets_lead), scrollable = true) { sheet, dialog ->
            (0..14).forEach { days ->
                sheet.addView(sheetChoiceRow(leadLabel(days), days == current) {
                    ExpenseReminders.setLeadDays(this, days)
                    dialog.dismiss(); render()
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
            }
        }.show()
    }

    /**
     * 0 has its own same-day wording; other values pass days both as the plural quantity and as
     * the number in the text.
     */
    private fun leadLabel(days: Int) =
        if (days == 0) getString(R.string.ex_widgets_lead_same_day)
        else resources.getQuantityString(R.plurals.ex_widgets_lead_days, days, days)

    /**
     * minutes must lie in 0..1439, or LocalTime.of throws; the pattern follows the device's
     * 24-hour setting.
     */
    private fun time(minutes: Int): String = LocalTime.of(minutes / 60, minutes % 60)
        .format(DateTimeFormatter.ofPattern(if (DateFormat.is24HourFormat(this)) "HH:mm" else "h:mm a"))
}
