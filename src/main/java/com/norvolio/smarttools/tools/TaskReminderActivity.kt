/*
 * Manages tasks on three tabs chosen by the tab field. render clears the content and rebuilds the
 * whole screen after every change, and the lists re-read TaskStore each time. The form edits
 * draft, an immutable Task that each control replaces with a copy. The form then saves through
 * TaskStore.upsert followed by TaskReminders.arm, or deletes by cancelling the alarm and then
 * removing the record. Ticking a task goes through TaskReminders.complete, or re-arms it when it
 * is reopened. On API 33 and above, the notification permission is asked for at most once per
 * activity instance.
 */
package com.norvolio.smarttools.tools

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.format.DateFormat
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.TaskStore
import com.norvolio.smarttools.pd.Priority
import com.norvolio.smarttools.pd.Task
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.util.formatClock
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale

/**
 * Task Reminder: today's tasks, all tasks, and a form to add or edit one with its time, priority,
 * repeat days and whether to notify. Tasks live in [TaskStore]; [TaskReminders] sets their alarms.
 */
class TaskReminderActivity : BaseToolActivity() {

    /** 0 today, 1 all, 2 the form. */
    private var tab = 0
    /** The task in the form; id 0 while it is a new one. */
    private var draft = blankTask()
    /**
     * Per instance only, so a recreated screen may ask again.
     */
    private var askedNotifications = false

    /**
     * The result is ignored, and the task is saved either way.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override val toolTitle: String get() = getString(R.string.pd_task_title)

    override fun buildContent() = render()

    override fun onResume() {
        super.onResume()
        // A reminder may have moved a repeating task on while the screen was away.
        if (tab != 2) render()
    }

    private fun zone() = ZoneId.systemDefault()

    /** A new task is due at the next full hour today, or tomorrow when that is past midnight. */
    private fun blankTask(): Task {
        // For example, 14:37 gives 15:00 today, and 23:20 gives 00:00 tomorrow.
        val at = LocalDateTime.now().plusHours(1).withMinute(0).withSecond(0).withNano(0)
        // New tasks start with medium priority, no repeat days, notification on and not done.
        return Task(0, "", at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), Priority.MEDIUM, emptySet(), notify = true, done = false)
    }

    private fun render() {
        content.removeAllViews()
        // The third tab reads "new" or "edit" according to whether the draft has an id.
        val formTab = getString(if (draft.id == 0L) R.string.pd_task_tab_new else R.string.pd_task_tab_edit)
        addSegmented(listOf(getString(R.string.pd_task_tab_today), getString(R.string.pd_task_tab_all), formTab), tab, 0).onChange {
            // Opening the form from its tab starts a new task.
            if (it == 2 && tab != 2) draft = blankTask()
            tab = it
            render()
        }
        when (tab) {
            // Tasks occurring today are sorted by time of day only, so a repeating task's stored
            // date does not affect its place.
            0 -> renderList(TaskStore.all(this).filter { TaskReminders.occursOn(it, LocalDate.now()) }
                .sortedBy { Instant.ofEpochMilli(it.dueEpochMillis).atZone(zone()).toLocalTime() }, R.string.pd_task_empty_today)
            // compareBy on done puts open tasks (false) before done ones, and each group is
            // ordered by due time.
            1 -> renderList(TaskStore.all(this).sortedWith(compareBy<Task> { it.done }.thenBy { it.dueEpochMillis }), R.string.pd_task_empty_all)
            else -> renderForm()
        }
    }

    // --- Lists --------------------------------------------------------------

    private fun renderList(tasks: List<Task>, empty: Int) {
        val card = addCard()
        if (tasks.isEmpty()) {
            card.custom(TextView(this).apply { text = getString(empty); textSize = 14f; setTextColor(colorInt(R.color.st_sub)) })
            return
        }
        tasks.forEach { task -> card.custom(row(task), topDp = 6, bottomDp = 6) }
    }

    private fun row(task: Task) = moduleRow(
        icon = R.drawable.ic_tool_task_reminder,
        iconColor = priorityColor(task.priority),
        name = task.title,
        sub = listOfNotNull(whenText(task.dueEpochMillis), repeatText(task.repeatDays), getString(priorityName(task.priority))).joinToString(" · "),
        trailing = ImageView(this).apply {
            // A filled check marks a done task; tapping the icon toggles it without opening the
            // form.
            setImageResource(if (task.done) R.drawable.ic_check_circle else R.drawable.ic_check)
            setColorFilter(colorInt(if (task.done) R.color.st_good else R.color.st_sub))
            contentDescription = getString(R.string.pd_task_mark_done)
            setPadding(dp(6), dp(6), dp(6), dp(6))
            layoutParams = LinearLayout.LayoutParams(dp(36), dp(36))
            setOnClickListener { toggleDone(task) }
        },
        onClick = { draft = task; tab = 2; render() },
    ).also { row ->
        if (task.done) row.alpha = 0.55f
    }

    /** Ticking a repeating task moves it to its next day; a done one-off task can be ticked back. */
    private fun toggleDone(task: Task) {
        if (task.done) {
            // The task is re-armed with what upsert returns, not the local copy.
            val reopened = TaskStore.upsert(this, task.copy(done = false))
            TaskReminders.arm(this, reopened)
        } else {
            TaskReminders.complete(this, task)
            // The task is read back after complete: if it is still open, it has moved to its next
            // occurrence, and the new time is shown.
            TaskStore.get(this, task.id)?.takeIf { !it.done }?.let { toast(getString(R.string.pd_task_next, whenText(it.dueEpochMillis))) }
        }
        render()
    }

    /** "Today, 9:00 AM", "Tomorrow, 9:00 AM" or the date and time. */
    private fun whenText(epochMillis: Long): String {
        val at = Instant.ofEpochMilli(epochMillis).atZone(zone())
        // formatClock takes minutes of the day, so 9:05 is passed as 545.
        val time = formatClock(at.hour * 60 + at.minute)
        val today = LocalDate.now(zone())
        val day = when (at.toLocalDate()) {
            today -> getString(R.string.pd_task_today)
            today.plusDays(1) -> getString(R.string.pd_task_tomorrow)
            else -> at.toLocalDate().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
        }
        // For example, "Tomorrow, 9:00 AM", or the medium date followed by the time.
        return "$day, $time"
    }

    private fun repeatText(days: Set<Int>): String? = when {
        days.isEmpty() -> null
        // Set equality ignores order, so {5, 1, 2, 3, 4} still reads as weekdays. Days are ISO
        // numbers, 1 for Monday through 7 for Sunday.
        days == WEEKDAYS -> getString(R.string.pd_task_weekdays)
        days == ALL_DAYS -> getString(R.string.pd_task_daily)
        else -> getString(R.string.pd_task_every, days.sorted().joinToString(", ") { dayName(it) })
    }

    /**
     * DayOfWeek.of accepts only 1 to 7 and throws DateTimeException for anything else.
     */
    private fun dayName(isoDay: Int) = DayOfWeek.of(isoDay).getDisplayName(TextStyle.SHORT, Locale.getDefault())

    private fun priorityName(p: Priority) = when (p) {
        Priority.LOW -> R.string.pd_task_priority_low
        Priority.MEDIUM -> R.string.pd_task_priority_medium
        Priority.HIGH -> R.string.pd_task_priority_high
    }

    private fun priorityColor(p: Priority) = when (p) {
        Priority.LOW -> R.color.st_good
        Priority.MEDIUM -> R.color.st_warn
        Priority.HIGH -> R.color.st_danger
    }

    // --- Form ---------------------------------------------------------------

    private fun renderForm() {
        val title = addField(getString(R.string.pd_task_task), getString(R.string.pd_task_title_hint), numeric = false).apply { set(draft.title) }
        title.onChange { draft = draft.copy(title = title.text()) }
        val due = Instant.ofEpochMilli(draft.dueEpochMillis).atZone(zone())
        // Dropping the text after the last ", " leaves only the day part of whenText, such as
        // "Today" or a date.
        addSelectRow(getString(R.string.pd_task_date), whenText(draft.dueEpochMillis).substringBeforeLast(", ")).onClick {
            // The date picker counts months from 0, hence the +1 and -1. The current time of day
            // is kept.
            DatePickerDialog(this, { _, y, m, d -> setDue(LocalDate.of(y, m + 1, d), due.toLocalTime()) },
                due.year, due.monthValue - 1, due.dayOfMonth).show()
        }
        addSelectRow(getString(R.string.pd_task_time), formatClock(due.hour * 60 + due.minute)).onClick {
            // The picked time keeps the current date, and the 12- or 24-hour clock follows the
            // device setting.
            TimePickerDialog(this, { _, h, min -> setDue(due.toLocalDate(), LocalTime.of(h, min)) },
                due.hour, due.minute, DateFormat.is24HourFormat(this)).show()
        }
        sectionLabel(getString(R.string.pd_task_priority))
        // The selected index is the priority's ordinal, which matches its position in entries.
        addSegmented(Priority.entries.map { getString(priorityName(it)) }, draft.priority.ordinal, 6)
            .onChange { draft = draft.copy(priority = Priority.entries[it]) }
        sectionLabel(getString(R.string.pd_task_repeat))
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            (1..7).forEach { day ->
                addView(dayPill(dayName(day), day in draft.repeatDays) {
                    // Tapping a day toggles it in the set, and the re-render updates both the
                    // pills and the chip row below.
                    draft = draft.copy(repeatDays = if (day in draft.repeatDays) draft.repeatDays - day else draft.repeatDays + day)
                    render()
                }, LinearLayout.LayoutParams(0, dp(38), 1f).apply { if (day > 1) marginStart = dp(4) })
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
        addChipRow(listOf(getString(R.string.pd_task_once), getString(R.string.pd_task_weekdays), getString(R.string.pd_task_daily)),
            when (draft.repeatDays) { emptySet<Int>() -> 0; WEEKDAYS -> 1; ALL_DAYS -> 2; else -> -1 }, 8).onChange {
            draft = draft.copy(repeatDays = when (it) { 1 -> WEEKDAYS; 2 -> ALL_DAYS; else -> emptySet() })
            render()
        }
        // The switch only updates the draft; nothing else on screen depends on it.
        addSwitchRow(getString(R.string.pd_task_notification), draft.notify, 12).switch.setOnCheckedChangeListener { _, on ->
            draft = draft.copy(notify = on)
        }
        addPrimaryButton(getString(R.string.pd_task_save)).setOnClickListener { save() }
        if (draft.id != 0L) addSecondaryButton(getString(R.string.pd_task_delete)) {
            // The alarm is cancelled before the record is deleted, and the screen then returns to
            // the All tab with a fresh draft.
            TaskReminders.cancel(this, draft.id)
            TaskStore.delete(this, draft.id)
            toast(getString(R.string.pd_task_deleted))
            draft = blankTask(); tab = 1
            render()
        }
    }

    private fun setDue(date: LocalDate, time: LocalTime) {
        // The date and time are combined in the device's time zone.
        draft = draft.copy(dueEpochMillis = date.atTime(time).atZone(zone()).toInstant().toEpochMilli())
        render()
    }

    private fun dayPill(label: String, on: Boolean, onClick: () -> Unit) = TextView(this).apply {
        text = label; gravity = Gravity.CENTER; textSize = 12.5f
        setTextColor(colorInt(if (on) R.color.st_on_accent else R.color.st_text))
        background = GradientDrawable().apply {
            cornerRadius = dp(19).toFloat()
            setColor(colorInt(if (on) R.color.st_accent else R.color.st_surface))
            if (!on) setStroke(dp(1), colorInt(R.color.st_border))
        }
        // Selected pills are drawn in fake bold, which needs no bold font.
        if (on) paintFlags = paintFlags or Paint.FAKE_BOLD_TEXT_FLAG
        setOnClickListener { onClick() }
    }

    /** A task needs a title; saving sets its alarm and returns to the list it shows in. */
    private fun save() {
        // A blank title is refused. Otherwise surrounding spaces are trimmed before storing.
        if (draft.title.isBlank()) { toast(getString(R.string.pd_task_need_title)); return }
        val saved = TaskStore.upsert(this, draft.copy(title = draft.title.trim()))
        // The task returned by upsert, with its stored id, is the one that gets armed.
        TaskReminders.arm(this, saved)
        if (saved.notify) askForNotifications()
        toast(getString(R.string.pd_task_saved))
        draft = blankTask()
        // After saving, the screen switches to the tab where the task appears: Today if it occurs
        // today, otherwise All.
        tab = if (TaskReminders.occursOn(saved, LocalDate.now())) 0 else 1
        render()
    }

    /** Asks once per screen for the notification permission that API 33+ needs for reminders. */
    private fun askForNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. The flag is set before
        // launching, so a denial is not asked again on this screen.
        if (askedNotifications || Build.VERSION.SDK_INT < 33) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        askedNotifications = true
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private companion object {
        /**
         * ISO day numbers, Monday through Friday.
         */
        val WEEKDAYS = setOf(1, 2, 3, 4, 5)
        val ALL_DAYS = (1..7).toSet()
    }
}
