package com.norvolio.smarttools.tools

import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.text.InputType
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.hm.HomeMaintScheduler
import com.norvolio.smarttools.hm.HomeMaintStore
import com.norvolio.smarttools.hm.MaintTask
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.ui.moduleSheet
import com.norvolio.smarttools.ui.sheetAction
import com.norvolio.smarttools.ui.sheetChoiceRow
import com.norvolio.smarttools.ui.sheetField
import com.norvolio.smarttools.ui.sheetLabelled
import com.norvolio.smarttools.util.dp
import java.text.DateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date

/**
 * Home Maintenance Scheduler: recurring chores (filter change, gutter cleaning) each with an
 * interval in days. The list runs by next due date; ticking a task marks it done today, which moves
 * its next due date and its reminder. Free users keep up to the store's cap, raised by a rewarded
 * unlock ([HomeMaintRewardSheet]); Pro has no cap.
 */
class HomeMaintenanceActivity : BaseToolActivity() {

    override val toolTitle: String get() = getString(R.string.hm_title)

    override fun buildContent() = render()

    override fun onResume() {
        super.onResume()
        // The exact-alarm permission may have been granted in system settings meanwhile.
        render()
    }

    private fun render() {
        content.removeAllViews()
        if (!HomeMaintScheduler.canScheduleExact(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            addInfoCard(R.drawable.ic_alert_triangle, getString(R.string.hm_exact_off), R.color.st_warn)
            addSecondaryButton(getString(R.string.hm_exact_allow)) {
                startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                    .setData(android.net.Uri.parse("package:$packageName")))
            }
        }
        addPrimaryButton(getString(R.string.hm_add)).setOnClickListener {
            if (HomeMaintStore.canAddMore(this)) edit(null)
            else HomeMaintRewardSheet.show(this) { edit(null) }
        }
        val tasks = HomeMaintStore.all(this)
        val card = addCard()
        if (tasks.isEmpty()) {
            card.custom(TextView(this).apply {
                text = getString(R.string.hm_empty); textSize = 14f; setTextColor(colorInt(R.color.st_sub))
            })
            return
        }
        val now = System.currentTimeMillis()
        tasks.forEach { task -> card.custom(row(task, now), topDp = 6, bottomDp = 6) }
    }

    private fun row(task: MaintTask, now: Long): LinearLayout {
        // Calendar days from today to the due date; a negative count is overdue.
        fun date(millis: Long) = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()
        val days = ChronoUnit.DAYS.between(date(now), date(task.nextDueMillis))
        val due = when {
            days < 0 -> getString(R.string.hm_overdue, -days)
            days == 0L -> getString(R.string.hm_due_today)
            else -> getString(R.string.hm_due_in, days)
        }
        return moduleRow(
            icon = R.drawable.ic_cycles,
            iconColor = if (days < 0) R.color.st_danger else if (days <= 3) R.color.st_warn else R.color.st_good,
            name = task.name,
            sub = getString(R.string.hm_every, task.intervalDays, DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(task.nextDueMillis))),
            value = due,
            valueColor = if (days < 0) R.color.st_danger else R.color.st_text,
            trailing = ImageView(this).apply {
                setImageResource(R.drawable.ic_check)
                setColorFilter(colorInt(R.color.st_accent))
                contentDescription = getString(R.string.hm_mark_done)
                setPadding(dp(6), dp(6), dp(6), dp(6))
                layoutParams = LinearLayout.LayoutParams(dp(36), dp(36))
                setOnClickListener { markDone(task) }
            },
            onClick = { edit(task) },
        )
    }

    private fun markDone(task: MaintTask) {
        val done = HomeMaintStore.upsert(this, task.copy(lastDoneMillis = System.currentTimeMillis()))
        HomeMaintScheduler.schedule(this, done)
        toast(getString(R.string.hm_done_toast, task.name))
        render()
    }

    /** The add (null) or edit sheet: name, interval in days, notes and whether to notify. */
    private fun edit(task: MaintTask?) {
        val name = sheetField(getString(R.string.hm_name_hint), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, task?.name.orEmpty())
        val interval = sheetField(getString(R.string.hm_interval_hint), InputType.TYPE_CLASS_NUMBER, task?.intervalDays?.toString().orEmpty())
        val notes = sheetField(getString(R.string.hm_notes_hint), InputType.TYPE_CLASS_TEXT, task?.notes.orEmpty())
        var notify = task?.notify ?: true
        moduleSheet(getString(if (task == null) R.string.hm_add else R.string.hm_edit), scrollable = true) { sheet, dialog ->
            fun place(view: android.view.View, top: Int = 10) =
                sheet.addView(view, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top) })
            place(sheetLabelled(getString(R.string.hm_name), name.row))
            place(sheetLabelled(getString(R.string.hm_interval), interval.row))
            place(sheetLabelled(getString(R.string.hm_notes), notes.row))
            lateinit var notifyRow: android.view.View
            fun notifyChoice(): android.view.View = sheetChoiceRow(getString(R.string.hm_notify), notify) {
                notify = !notify
                val at = sheet.indexOfChild(notifyRow)
                sheet.removeViewAt(at)
                notifyRow = notifyChoice()
                sheet.addView(notifyRow, at, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
            }
            notifyRow = notifyChoice()
            place(notifyRow, 12)
            place(sheetAction(getString(R.string.hm_save), primary = true) {
                val days = interval.text().toIntOrNull()
                if (name.text().isEmpty() || days == null || days <= 0) {
                    toast(getString(R.string.hm_need_fields)); return@sheetAction
                }
                val saved = HomeMaintStore.upsert(this, (task ?: MaintTask(0, "", 0, null, true, "", System.currentTimeMillis()))
                    .copy(name = name.text(), intervalDays = days, notes = notes.text(), notify = notify))
                HomeMaintScheduler.schedule(this, saved)
                dialog.dismiss(); render()
            }, 20)
            if (task != null) place(sheetAction(getString(R.string.hm_delete)) {
                HomeMaintScheduler.cancel(this, task.id)
                HomeMaintStore.delete(this, task.id)
                dialog.dismiss(); render()
            })
        }.show()
    }
}
