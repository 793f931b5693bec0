package com.norvolio.smarttools.tools

import android.Manifest
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.text.format.DateFormat
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.receiver.ExpiryReminderReceiver
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.ui.moduleStatusHeader
import com.norvolio.smarttools.util.formatClock
import com.norvolio.smarttools.xp.ExpiryReminders
import com.norvolio.smarttools.xp.ExpiryStore
import com.norvolio.smarttools.xp.XCategory
import com.norvolio.smarttools.xp.XpUi

/**
 * How and when expiry reminders arrive: the alerts switch (asking for the notification permission
 * where the system needs it), the lead ladder and alert switch of each category, the digest time,
 * quiet hours, the channel's sound, and a preview of today's digest. Every change re-arms or
 * cancels the digest alarm through ExpiryReminders.sync.
 */
class ReminderRulesActivity : BaseToolActivity() {

    override val toolTitle: String
        get() = getString(R.string.xp_rules_title)

    /** Switching alerts on asks for the permission first; only a grant turns them on. */
    private val askPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) setAlerts(true) else toast(getString(R.string.xp_rules_perm_denied))
        render()
    }

    override fun buildContent() = render()

    private fun render() {
        content.removeAllViews()
        val on = ExpiryStore.alertsEnabled(this)
        val digest = formatClock(ExpiryStore.digestMinutes(this))
        moduleStatusHeader(
            R.drawable.ic_clock,
            getString(if (on) R.string.xp_rules_status_on else R.string.xp_rules_status_off),
            if (on) getString(R.string.xp_rules_status_on_sub, digest) else getString(R.string.xp_rules_status_off_sub),
            if (on) R.color.st_good else R.color.st_warn,
        )
        addSwitchRow(getString(R.string.xp_rules_enable), on).switch.setOnCheckedChangeListener { _, checked ->
            when {
                !checked -> { setAlerts(false); render() }
                needsPermission() -> askPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                else -> { setAlerts(true); render() }
            }
        }
        if (on && needsPermission()) addInfoCard(R.drawable.ic_alert_triangle, getString(R.string.xp_rules_needs_perm), R.color.st_warn)

        renderLeadTimes()
        renderSchedule()
        renderDelivery()
        renderPreview()
    }

    private fun renderLeadTimes() {
        sectionLabel(getString(R.string.xp_rules_lead_times))
        addInfoCard(R.drawable.ic_info_circle, getString(R.string.xp_rules_lead_explain), R.color.st_sub, topDp = 6)
        val active = ExpiryStore.active(this)
        val card = addCard(10)
        XCategory.entries.forEach { category ->
            val items = active.filter { it.category == category }
            val custom = items.count { it.leadDays.isNotEmpty() }
            val ladder = category.defaultLeadDays.joinToString(" · ") { getString(R.string.xp_rules_lead_pill, it) }
            val tracked = when {
                items.isEmpty() -> getString(R.string.xp_rules_cat_none)
                custom > 0 -> getString(R.string.xp_rules_cat_custom, items.size, custom)
                else -> getString(R.string.xp_rules_cat_tracked, items.size)
            }
            val switch = SwitchCompat(this).apply {
                isChecked = ExpiryStore.categoryAlertsOn(this@ReminderRulesActivity, category)
                contentDescription = XpUi.categoryLabel(this@ReminderRulesActivity, category)
                setOnCheckedChangeListener { _, checked ->
                    ExpiryStore.setCategoryAlerts(this@ReminderRulesActivity, category, checked)
                    render()
                }
            }
            card.custom(moduleRow(
                icon = XpUi.categoryIcon(category),
                iconColor = XpUi.categoryColor(category),
                name = XpUi.categoryLabel(this, category),
                sub = getString(R.string.xp_rules_default_ladder, ladder) + " · " + tracked,
                trailing = switch,
            ), 12, 10)
        }
    }

    private fun renderSchedule() {
        sectionLabel(getString(R.string.xp_rules_schedule))
        addSelectRow(getString(R.string.xp_rules_digest_time), formatClock(ExpiryStore.digestMinutes(this)), 6)
            .onClick { pickTime(ExpiryStore.digestMinutes(this)) { ExpiryStore.setDigestMinutes(this, it) } }
        val quietOff = ExpiryStore.quietHoursOff(this)
        addSwitchRow(getString(R.string.xp_rules_quiet_hours), !quietOff).switch.setOnCheckedChangeListener { _, checked ->
            // Equal ends are how the store says "no quiet hours".
            if (checked) ExpiryStore.setQuietHours(this, ExpiryStore.DEFAULT_QUIET_FROM, ExpiryStore.DEFAULT_QUIET_TO)
            else ExpiryStore.setQuietHours(this, 0, 0)
            ExpiryReminders.sync(this)
            render()
        }
        if (quietOff) {
            addInfoCard(R.drawable.ic_moon, getString(R.string.xp_rules_quiet_none), R.color.st_sub)
            return
        }
        val from = ExpiryStore.quietFromMinutes(this)
        val to = ExpiryStore.quietToMinutes(this)
        addSelectRow(getString(R.string.xp_rules_quiet_from), formatClock(from))
            .onClick { pickTime(from) { ExpiryStore.setQuietHours(this, it, to) } }
        addSelectRow(getString(R.string.xp_rules_quiet_to), formatClock(to))
            .onClick { pickTime(to) { ExpiryStore.setQuietHours(this, from, it) } }
        addInfoCard(R.drawable.ic_moon,
            getString(R.string.xp_rules_quiet_window, formatClock(from), formatClock(to)) + " " +
                getString(R.string.xp_rules_quiet_note),
            R.color.st_accent)
    }

    private fun renderDelivery() {
        sectionLabel(getString(R.string.xp_rules_delivery))
        // The sound belongs to the notification channel, which only the system settings change.
        addSelectRow(getString(R.string.xp_rules_sound), getString(R.string.xp_rules_sound_value), 6).onClick {
            ExpiryReminderReceiver.ensureChannel(this)
            val intent = if (Build.VERSION.SDK_INT >= 26) {
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, ExpiryReminderReceiver.CHANNEL)
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.fromParts("package", packageName, null))
            }
            runCatching { startActivity(intent) }
        }
        addInfoCard(R.drawable.ic_info_circle, getString(R.string.xp_rules_grouping_note), R.color.st_sub)
    }

    private fun renderPreview() {
        sectionLabel(getString(R.string.xp_rules_todays_digest))
        val text = ExpiryReminders.digestText(this)
        addInfoCard(
            if (text == null) R.drawable.ic_check_circle else R.drawable.ic_alert_triangle,
            text ?: getString(R.string.xp_rules_nothing_today),
            if (text == null) R.color.st_good else R.color.st_warn,
            topDp = 6,
        )
    }

    /** A time picker starting at [minutes]; the pick is stored through [store], then the alarm follows. */
    private fun pickTime(minutes: Int, store: (Int) -> Unit) {
        TimePickerDialog(this, { _, hour, minute ->
            store(hour * 60 + minute)
            ExpiryReminders.sync(this)
            render()
        }, minutes / 60, minutes % 60, DateFormat.is24HourFormat(this)).show()
    }

    private fun setAlerts(on: Boolean) {
        ExpiryStore.setAlertsEnabled(this, on)
        ExpiryReminders.sync(this)
    }

    private fun needsPermission(): Boolean = Build.VERSION.SDK_INT >= 33 &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
}
