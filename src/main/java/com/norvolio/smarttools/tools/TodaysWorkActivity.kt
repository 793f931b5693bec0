/*
 * Keeps the farm's field-work log and its reminders on one screen with two tabs; the value of tab
 * picks whether renderList draws renderWork or renderReminders. Each render reads the lists afresh
 * from FarmStore, with FarmMath supplying today's work. Every change goes back through a FarmStore
 * upsert or delete before showList redraws, so the screen keeps no copy beyond the tab. Editors
 * work on a local draft that chips and pickers replace field by field, while text fields are read
 * only when Save is pressed. An id of 0 marks an unsaved entry, which gets no Delete button.
 */
package com.norvolio.smarttools.tools

import android.app.TimePickerDialog
import android.text.format.DateFormat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.fp.FarmMath
import com.norvolio.smarttools.fp.FarmReminder
import com.norvolio.smarttools.fp.FarmStore
import com.norvolio.smarttools.fp.ReminderType
import com.norvolio.smarttools.fp.WorkEntry
import com.norvolio.smarttools.fp.WorkType
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.ui.modulePill
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.util.Fmt
import com.norvolio.smarttools.util.formatClock
import java.util.Calendar
import kotlin.math.roundToLong

/**
 * The field-work log (what was done, on which crop, by whom, at what cost), today's first, and
 * the farm reminders (irrigation, sprays, harvest, loan dates) with their done state. The hub's
 * "work" and "reminder" quick-adds open straight into the matching editor.
 */
class TodaysWorkActivity : FarmLedgerActivity() {

    override val toolTitle: String get() = getString(R.string.fp_card_today_work)

    /** 0 shows the work log, 1 the reminders. */
    private var tab = 0

    /**
     * A work quick-add opens the editor over the current tab. A reminder quick-add first switches
     * to the reminders tab and redraws, so the list shown behind the editor and after saving is
     * the reminders one. Both go through whenRoomForMore, and any other mode does nothing.
     */
    override fun openQuickAdd(mode: String) = when (mode) {
        FarmHubActivity.QUICK_ADD_WORK -> whenRoomForMore { editWork(newWork()) }
        FarmHubActivity.QUICK_ADD_REMINDER -> { tab = 1; showList(); whenRoomForMore { editReminder(newReminder()) } }
        else -> Unit
    }

    override fun renderList() {
        // Picking a segment stores the new tab and redraws through showList.
        addSegmented(listOf(getString(R.string.fp_tab_work), getString(R.string.fp_tab_reminders)), tab, 4)
            .onChange { tab = it; showList() }
        if (tab == 0) renderWork() else renderReminders()
    }

    private fun renderWork() {
        val today = FarmMath.todaysWork(this)
        // Removes from the full log every entry equal to one of today's, so nothing appears in
        // both sections; the rest keep the store's order.
        val earlier = FarmStore.work(this) - today.toSet()
        addStatTiles(listOf(
            StatTile(getString(R.string.fp_stat_today_work), today.size.toString(), Emphasis.ACCENT),
            StatTile(getString(R.string.fp_work_cost_today), Fmt.money(this, today.sumOf { it.cost })),
        ))
        // The empty state shows only when both lists are empty; the Add button below is drawn
        // either way.
        if (today.isEmpty() && earlier.isEmpty()) {
            moduleEmptyState(R.drawable.ic_farm_checklist, getString(R.string.fp_work_empty_title), getString(R.string.fp_work_empty_body))
        }
        if (today.isNotEmpty()) {
            sectionLabel(getString(R.string.fp_today))
            val card = addCard(4)
            today.forEach { card.custom(workRow(it)) }
        }
        if (earlier.isNotEmpty()) {
            sectionLabel(getString(R.string.fp_earlier))
            val card = addCard(4)
            earlier.forEach { card.custom(workRow(it)) }
        }
        addPrimaryButton(getString(R.string.fp_add_work_button)).setOnClickListener { whenRoomForMore { editWork(newWork()) } }
    }

    /**
     * The subtitle joins the crop name and the worker with a middle dot, dropping a missing crop
     * or a blank worker, so a crop with no worker shows just the crop. With neither, it is null
     * rather than an empty line. The cost shows only when it is above 0.
     */
    private fun workRow(w: WorkEntry) = moduleRow(
        icon = R.drawable.ic_farm_checklist, iconColor = R.color.st_rec_3,
        name = workName(w.type),
        sub = listOfNotNull(cropName(w.cropId), w.worker.ifBlank { null }).joinToString(" · ").ifBlank { null },
        value = if (w.cost > 0) Fmt.money(this, w.cost) else null,
        valueSub = dateLabel(w.dateMillis),
        onClick = { editWork(w) },
    )

    private fun renderReminders() {
        val all = FarmStore.reminders(this)
        // Splitting keeps the store's order inside each group, and open reminders are drawn first.
        val open = all.filter { !it.done }
        val done = all.filter { it.done }
        if (all.isEmpty()) {
            moduleEmptyState(R.drawable.ic_tool_task_reminder, getString(R.string.fp_reminders_empty_title), getString(R.string.fp_reminders_empty))
        }
        if (open.isNotEmpty()) {
            sectionLabel(getString(R.string.fp_section_reminders))
            val card = addCard(4)
            open.forEach { card.custom(reminderRow(it)) }
        }
        if (done.isNotEmpty()) {
            sectionLabel(getString(R.string.fp_done))
            val card = addCard(4)
            done.forEach { card.custom(reminderRow(it)) }
        }
        addPrimaryButton(getString(R.string.fp_add_reminder_button)).setOnClickListener {
            whenRoomForMore { editReminder(newReminder()) }
        }
    }

    /**
     * The pill flips done and saves at once without opening the editor, then redraws so the row
     * moves between the open and done sections; a tap elsewhere on the row opens the editor.
     */
    private fun reminderRow(r: FarmReminder) = moduleRow(
        icon = R.drawable.ic_tool_task_reminder, iconColor = if (r.done) R.color.st_good else R.color.st_rec_1,
        name = r.title,
        sub = listOfNotNull(reminderName(r.type), cropName(r.cropId)).joinToString(" · "),
        value = dateLabel(r.dueMillis),
        // A due time already past reads in the danger tone until the reminder is done.
        valueColor = if (!r.done && r.dueMillis < System.currentTimeMillis()) R.color.st_danger else R.color.st_text,
        valueSub = formatClock(minuteOfDay(r.dueMillis)),
        trailing = modulePill(getString(if (r.done) R.string.fp_done else R.string.fp_mark_done),
            if (r.done) R.color.st_good else R.color.st_accent).apply {
            setOnClickListener { FarmStore.upsertReminder(this@TodaysWorkActivity, r.copy(done = !r.done)); showList() }
        },
        onClick = { editReminder(r) },
    )

    /**
     * Id 0 marks the entry as unsaved, which hides Delete in the editor; a cost of 0 leaves the
     * cost field empty.
     */
    private fun newWork() = WorkEntry(0, WorkType.PLOUGHING, 0, System.currentTimeMillis(), "", 0)

    /** A new reminder starts due this time tomorrow. */
    private fun newReminder() = FarmReminder(0, ReminderType.IRRIGATION, "", 0,
        System.currentTimeMillis() + 24L * 60 * 60 * 1000, notify = true, done = false)

    private fun workName(type: WorkType) = localizedName("fp_work_", type.name)

    private fun reminderName(type: ReminderType) = localizedName("fp_rem_", type.name)

    /**
     * Minutes since midnight in the device's time zone, so 14:35 gives 14 × 60 + 35 = 875;
     * formatClock and the time picker both use this form.
     */
    private fun minuteOfDay(millis: Long): Int =
        Calendar.getInstance().apply { timeInMillis = millis }.let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }

    private fun editWork(work: WorkEntry) = showEditor {
        var draft = work
        val types = WorkType.entries
        // Each choice replaces draft with a copy, and the save handler reads draft when clicked,
        // so every pick made before Save is kept.
        addChipRow(types.map { workName(it) }, types.indexOf(draft.type), 4).onChange { draft = draft.copy(type = types[it]) }
        val cropRow = addSelectRow(getString(R.string.fp_crop), cropName(draft.cropId) ?: getString(R.string.fp_no_crop))
        cropRow.onClick {
            pickCrop(draft.cropId) { id -> draft = draft.copy(cropId = id); cropRow.setValue(cropName(id) ?: getString(R.string.fp_no_crop)) }
        }
        val dateRow = addSelectRow(getString(R.string.fp_date), dateLabel(draft.dateMillis))
        dateRow.onClick { pickDate(draft.dateMillis) { draft = draft.copy(dateMillis = it); dateRow.setValue(dateLabel(it)) } }
        val worker = addField(getString(R.string.fp_worker), getString(R.string.fp_worker_hint), numeric = false).apply { set(draft.worker) }
        val cost = addField(getString(R.string.fp_cost), "0", decimals = 0).apply { if (draft.cost > 0) set(draft.cost.toString()) }
        addPrimaryButton(getString(R.string.fp_save)).setOnClickListener {
            // Work done by the family costs nothing, so 0 is fine; only a negative cost is refused.
            val value = cost.value()?.roundToLong() ?: 0
            if (value < 0) { cost.setError(getString(R.string.err_positive)); return@setOnClickListener }
            // Worker and cost are taken from their fields only here; type, crop and date are
            // already in draft.
            FarmStore.upsertWork(this, draft.copy(worker = worker.text(), cost = value))
            toast(getString(R.string.fp_saved))
            showList()
        }
        if (work.id != 0L) addSecondaryButton(getString(R.string.fp_delete)) {
            confirmDelete { FarmStore.deleteWork(this, work.id); showList() }
        }
    }

    private fun editReminder(reminder: FarmReminder) = showEditor {
        var draft = reminder
        val types = ReminderType.entries
        addChipRow(types.map { reminderName(it) }, types.indexOf(draft.type), 4).onChange { draft = draft.copy(type = types[it]) }
        val title = addField(getString(R.string.fp_reminder_title), getString(R.string.fp_reminder_title_hint), numeric = false)
            .apply { set(draft.title) }
        val cropRow = addSelectRow(getString(R.string.fp_crop), cropName(draft.cropId) ?: getString(R.string.fp_no_crop))
        cropRow.onClick {
            pickCrop(draft.cropId) { id -> draft = draft.copy(cropId = id); cropRow.setValue(cropName(id) ?: getString(R.string.fp_no_crop)) }
        }
        val dateRow = addSelectRow(getString(R.string.fp_due_date), dateLabel(draft.dueMillis))
        dateRow.onClick { pickDate(draft.dueMillis) { draft = draft.copy(dueMillis = it); dateRow.setValue(dateLabel(it)) } }
        val timeRow = addSelectRow(getString(R.string.fp_due_time), formatClock(minuteOfDay(draft.dueMillis)))
        timeRow.onClick {
            // The picker opens at the draft's current time, so 875 opens at 14:35.
            val minute = minuteOfDay(draft.dueMillis)
            TimePickerDialog(this, { _, hour, min ->
                val due = Calendar.getInstance().apply {
                    timeInMillis = draft.dueMillis
                    set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, min); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                draft = draft.copy(dueMillis = due)
                timeRow.setValue(formatClock(hour * 60 + min))
            }, minute / 60, minute % 60, DateFormat.is24HourFormat(this)).show()
        }
        val notify = addSwitchRow(getString(R.string.fp_notify_me), draft.notify, 12)
        // Only a saved reminder can be marked done here; a new one keeps the draft's value, which
        // newReminder sets to false.
        val done = if (reminder.id != 0L) addSwitchRow(getString(R.string.fp_done), draft.done) else null
        addPrimaryButton(getString(R.string.fp_save)).setOnClickListener {
            // A blank title is refused with an error, and nothing is saved.
            if (title.text().isBlank()) { title.setError(getString(R.string.fp_name_required)); return@setOnClickListener }
            FarmStore.upsertReminder(this, draft.copy(title = title.text(), notify = notify.switch.isChecked,
                done = done?.switch?.isChecked ?: draft.done))
            toast(getString(R.string.fp_saved))
            showList()
        }
        if (reminder.id != 0L) addSecondaryButton(getString(R.string.fp_delete)) {
            confirmDelete { FarmStore.deleteReminder(this, reminder.id); showList() }
        }
    }
}
