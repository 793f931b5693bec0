/*
 * Lets the user keep savings goals on one screen that shows either a status-filtered, sortable
 * list or a single goal's detail, rebuilt from ExpenseStore on every change. render chooses
 * between the two from detailId; list rows, menus, sheets and dialogs are wired to separate
 * listener and action objects. The companion's @JvmStatic functions take the activity (and any
 * sheet or dialog) as parameters, change its private state or the store, and call render. Most
 * writes first re-read the goal with fresh. The goal editor is a three-step bottom sheet whose
 * shared state lives in Ref holders passed along to every step function.
 */
package com.norvolio.smarttools.tools

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.DatePicker
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.ExpenseStore
import com.norvolio.smarttools.ex.Goal
import com.norvolio.smarttools.ex.GoalStatus
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.SheetField
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.ui.moduleHeroNumber
import com.norvolio.smarttools.ui.modulePill
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.ui.moduleSheet
import com.norvolio.smarttools.ui.sheetAction
import com.norvolio.smarttools.ui.sheetChoiceRow
import com.norvolio.smarttools.ui.sheetField
import com.norvolio.smarttools.ui.sheetLabelled
import com.norvolio.smarttools.ui.sheetMenuRow
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.LinearProgressView
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.jvm.internal.Ref

/**
 * Savings Goals: goals with a target amount and an optional target date, money added to them over
 * time, goals put on hold or marked complete, listed by status and sorted by name, progress,
 * target date or target amount. A goal opens into its own detail view on the same screen.
 */
class SavingsGoalsActivity : BaseToolActivity() {

    /** The list's tabs, one per goal status. */
    enum class Tab(val status: GoalStatus) { ACTIVE(GoalStatus.IN_PROGRESS), ON_HOLD(GoalStatus.ON_HOLD), COMPLETED(GoalStatus.COMPLETED) }

    /** The list's orders; each has its comparator among the RenderListBy* classes. */
    enum class SortBy { PROGRESS, NAME, TARGET_DATE, TARGET_AMOUNT }

    /** A goal-menu entry: the menu sheet draws these and closes before running [action]. */
    private class MenuEntry(val icon: Int, val label: String, val danger: Boolean, val action: () -> Unit)

    /**
     * Tab and sort order live only in these fields. They persist across renders, and a change
     * shows up only on the next render.
     */
    private var tab = Tab.ACTIVE
    private var sortBy = SortBy.PROGRESS
    /** The goal whose detail is open; null shows the list. */
    private var detailId: String? = null
    /**
     * Set by buildContent, so onResume re-renders only after the first build.
     */
    private var built = false
    /**
     * The editor's "reach it in N months" choice: null when a date was picked by hand or none
     * chosen, 0 when the person skipped the date. The editor's step callbacks do not carry it, so
     * it lives here, fresh for each editor opened.
     */
    private var editorMonths = Ref.ObjectRef<Int?>()
    /**
     * Display-only format, for example "1 Jun 2027"; the editor keeps dates as ISO text and the
     * store keeps them as epoch days.
     */
    private val dfmt = DateTimeFormatter.ofPattern("d MMM yyyy")

    override fun buildContent() { built = true; render() }
    override fun onResume() { super.onResume(); if (built) render() }

    private fun render() {
        // Every change rebuilds the screen from the store, so no view outlives a pass.
        content.removeAllViews()
        // Goals are read once per render and passed down, so hero, tabs and list all see the same
        // snapshot.
        val goals = ExpenseStore.goals(this)
        // A null detailId never matches a goal id, so it always leads to the list.
        val open = goals.firstOrNull { it.id == detailId }
        if (open != null) { renderDetail(open); return }
        // A deleted goal's detail falls back to the list.
        detailId = null
        // Hero and tabs are skipped when there are no goals; renderList then shows the empty state
        // on its own.
        if (goals.isNotEmpty()) { renderHero(goals); renderTabs(goals) }
        renderList(goals)
    }

    /**
     * Totals cover every goal across all three statuses, not just the selected tab.
     */
    private fun renderHero(goals: List<Goal>) {
        val cur = ExpenseStore.currency(this)
        moduleHeroNumber(getString(R.string.ex_goals_saved_total), Money.format(goals.sumOf { it.savedMinor }, cur),
            getString(R.string.ex_goals_of_target, Money.format(goals.sumOf { it.targetMinor }, cur)),
            Tab.entries.map { t -> tabLabel(t) to goals.count { it.status == t.status }.toString() })
    }

    /**
     * Also used for the status entry in the detail hero, so tab names and status names stay the
     * same.
     */
    private fun tabLabel(t: Tab) = getString(when (t) {
        Tab.ACTIVE -> R.string.ex_goals_tab_active
        Tab.ON_HOLD -> R.string.ex_goals_tab_hold
        Tab.COMPLETED -> R.string.ex_goals_tab_done
    })

    /**
     * Each tab gets weight 1 with zero width, so the three share the row equally; the selected one
     * is filled with the accent color.
     */
    private fun renderTabs(goals: List<Goal>) {
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            Tab.entries.forEach { t ->
                val on = t == tab
                addView(TextView(context).apply {
                    text = getString(R.string.ex_goals_tab_count, tabLabel(t), goals.count { it.status == t.status })
                    gravity = Gravity.CENTER; textSize = 13f; maxLines = 1
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(colorInt(if (on) R.color.st_on_accent else R.color.st_text))
                    setPadding(dp(6), dp(9), dp(6), dp(9))
                    background = GradientDrawable().apply {
                        cornerRadius = dp(20).toFloat()
                        setColor(colorInt(if (on) R.color.st_accent else R.color.st_field))
                    }
                    isClickable = true
                    // Each listener is bound to its own tab value, so a tap selects that tab
                    // regardless of the current one.
                    setOnClickListener(SavingsGoalsTabClickListener(this@SavingsGoalsActivity, t))
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(6) })
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
    }

    /**
     * Every SortBy needs a branch here and in sortLabel; both whens have no else, so a new value
     * must be added to each.
     */
    private fun comparator(s: SortBy): Comparator<Goal> = when (s) {
        SortBy.PROGRESS -> SavingsGoalsActivityRenderListByProgressDescending()
        SortBy.NAME -> SavingsGoalsActivityRenderListByName()
        SortBy.TARGET_DATE -> SavingsGoalsActivityRenderListByTargetDate()
        SortBy.TARGET_AMOUNT -> SavingsGoalsActivityRenderListByTargetMinorDescending()
    }

    private fun sortLabel(s: SortBy) = getString(when (s) {
        SortBy.PROGRESS -> R.string.ex_goals_sort_progress
        SortBy.NAME -> R.string.ex_goals_sort_name
        SortBy.TARGET_DATE -> R.string.ex_goals_sort_date
        SortBy.TARGET_AMOUNT -> R.string.ex_goals_sort_amount
    })

    private fun renderList(goals: List<Goal>) {
        // An empty store gets the empty state and its own add button, with no header or sort chip.
        if (goals.isEmpty()) {
            moduleEmptyState(R.drawable.ic_tool_goals, getString(R.string.ex_goals_empty_title), getString(R.string.ex_goals_empty_body))
            addPrimaryButton(getString(R.string.ex_goals_add)).setOnClickListener(SavingsGoalsEmptyAddClickListener(this))
            return
        }
        // Filter by the selected tab first, then order with the chosen comparator.
        val shown = goals.filter { it.status == tab.status }.sortedWith(comparator(sortBy))
        renderListHeader(shown.size)
        // A tab with no goals still shows its header, with a count of 0, and the add button below.
        if (shown.isEmpty()) addInfoCard(R.drawable.ic_info_circle, getString(R.string.ex_goals_none_here), R.color.st_sub, 8)
        else {
            val card = addCard(8)
            shown.forEach { card.custom(goalRow(it), 12, 12) }
        }
        addPrimaryButton(getString(R.string.ex_goals_add)).setOnClickListener(SavingsGoalsAddClickListener(this))
    }

    /** The count of goals on the tab and the sort chip. */
    private fun renderListHeader(count: Int) {
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                // The plural form is chosen by the number of goals shown on this tab, not by the
                // total.
                text = resources.getQuantityString(R.plurals.ex_goals_count, count, count)
                setTextAppearance(R.style.Text_STP_SectionLabel)
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(modulePill(getString(R.string.ex_goals_sort_chip, sortLabel(sortBy)), R.color.st_accent).apply {
                textSize = 12f; setPadding(dp(10), dp(5), dp(10), dp(5)); isClickable = true
                setOnClickListener(SavingsGoalsSortChipClickListener(this@SavingsGoalsActivity))
            })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) })
    }

    /** A goal: emoji, name, saved of target and due date, a progress bar, and a "⋯" menu. */
    private fun goalRow(goal: Goal): View {
        // The row opens the detail, while the clickable "⋯" view takes its own taps and opens the
        // menu instead.
        val cur = ExpenseStore.currency(this)
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; isClickable = true
            setOnClickListener(SavingsGoalsRowClickListener(this@SavingsGoalsActivity, goal))
            // A blank emoji is passed as a null glyph.
            addView(moduleRow(icon = R.drawable.ic_tool_goals, iconColor = toneOf(goal), glyph = goal.emoji.ifBlank { null },
                name = goal.name,
                sub = getString(R.string.ex_goals_saved_of, Money.formatShort(goal.savedMinor, cur), Money.formatShort(goal.targetMinor, cur)) +
                    (dueLabel(goal)?.let { " · $it" } ?: ""),
                value = "${(goal.progress * 100).toInt()}%", valueColor = toneOf(goal),
                trailing = TextView(context).apply {
                    text = "⋯"; textSize = 20f; gravity = Gravity.CENTER; isClickable = true
                    setTextColor(colorInt(R.color.st_sub)); setPadding(dp(8), 0, dp(4), 0)
                    contentDescription = getString(R.string.ex_goals_menu)
                    setOnClickListener(SavingsGoalsRowMenuClickListener(this@SavingsGoalsActivity, goal))
                }), LinearLayout.LayoutParams(-1, -2))
            addView(progressBar(goal), LinearLayout.LayoutParams(-1, dp(6)).apply { topMargin = dp(10) })
        }
    }

    private fun progressBar(goal: Goal) = LinearProgressView(this).apply {
        progress = goal.progress; fillColor = colorInt(toneOf(goal)); barHeightDp = 6
    }

    /**
     * Covers all three GoalStatus values without an else, which the Tab lookup in renderDetail
     * also relies on.
     */
    private fun toneOf(goal: Goal) = when (goal.status) {
        GoalStatus.COMPLETED -> R.color.st_good
        GoalStatus.ON_HOLD -> R.color.st_warn
        GoalStatus.IN_PROGRESS -> R.color.st_accent
    }

    /** "by 1 Jun 2027", or null for a goal without a target date. */
    private fun dueLabel(goal: Goal): String? =
        goal.targetDate.takeIf { it > 0 }?.let { getString(R.string.ex_goals_by, LocalDate.ofEpochDay(it).format(dfmt)) }

    // ---------- detail ----------

    private fun renderDetail(goal: Goal) {
        val cur = ExpenseStore.currency(this)
        content.addView(TextView(this).apply {
            text = getString(R.string.ex_goals_back); textSize = 13.5f; isClickable = true
            setTypeface(typeface, Typeface.BOLD); setTextColor(colorInt(R.color.st_accent))
            setPadding(0, dp(6), dp(12), dp(6))
            // Returns to the list by clearing detailId and rendering again.
            setOnClickListener { SavingsGoalsDetailBackAction(this@SavingsGoalsActivity).invoke() }
        }, LinearLayout.LayoutParams(-2, -2))
        // A goal without an emoji shows the target emoji in the detail title.
        moduleHeroNumber((goal.emoji.ifBlank { "🎯" }) + "  " + goal.name, Money.format(goal.savedMinor, cur),
            getString(R.string.ex_goals_of_target, Money.format(goal.targetMinor, cur)),
            listOf(getString(R.string.ex_goals_progress) to "${(goal.progress * 100).toInt()}%",
                getString(R.string.ex_goals_status) to tabLabel(Tab.entries.first { it.status == goal.status })))
        content.addView(progressBar(goal), LinearLayout.LayoutParams(-1, dp(6)).apply { topMargin = dp(14) })
        val card = addCard()
        card.row(getString(R.string.ex_goals_remaining), Money.format(goal.remainingMinor, cur))
        card.row(getString(R.string.ex_goals_monthly), if (goal.monthlyMinor > 0) Money.format(goal.monthlyMinor, cur) else "—")
        card.row(getString(R.string.ex_goals_target_date),
            goal.targetDate.takeIf { it > 0 }?.let { LocalDate.ofEpochDay(it).format(dfmt) } ?: "—")
        // At the planned monthly amount, how long the rest takes; nothing to say once reached.
        if (!goal.reached && goal.monthlyMinor > 0) {
            // Rounds up so a partial last month still counts: 1000 remaining at 300 a month gives
            // (1000 + 299) / 300 = 4 months.
            val months = (goal.remainingMinor + goal.monthlyMinor - 1) / goal.monthlyMinor
            // Converted to Int for the plural lookup; the count uses the same value.
            card.row(getString(R.string.ex_goals_months_left), resources.getQuantityString(R.plurals.ex_goals_months, months.toInt(), months.toInt()))
        }
        if (goal.note.isNotBlank()) addInfoCard(R.drawable.ic_note, goal.note, R.color.st_sub)

        // Contribute and Edit are always offered; Complete and Hold/Resume only while the goal is
        // not reached.
        addPrimaryButton(getString(R.string.ex_goals_contribute)).setOnClickListener(SavingsGoalsDetailContributeClickListener(this, goal))
        addSecondaryButton(getString(R.string.ex_goals_edit)) { SavingsGoalsDetailEditAction(this, goal).invoke() }
        if (!goal.reached) {
            addSecondaryButton(getString(R.string.ex_goals_complete)) { SavingsGoalsDetailCompleteAction(goal, this).invoke() }
            // The label follows the goal's current hold flag, so the same button both holds and
            // resumes.
            addSecondaryButton(getString(if (goal.onHold) R.string.ex_goals_resume else R.string.ex_goals_hold)) {
                SavingsGoalsDetailHoldAction(this, goal).invoke()
            }
        }
    }

    // ---------- actions ----------

    private fun openDetail(goal: Goal) { detailId = goal.id; render() }

    private fun goalMenu(goal: Goal) {
        // listOfNotNull drops the null hold entry for a reached goal, leaving three entries
        // instead of four.
        val entries = listOfNotNull(
            MenuEntry(R.drawable.ic_arrow_down, getString(R.string.ex_goals_contribute), false) {
                SavingsGoalsMenuContributeAction(this, goal).invoke() },
            MenuEntry(R.drawable.ic_note, getString(R.string.ex_goals_edit), false) {
                SavingsGoalsMenuEditAction(this, goal).invoke() },
            // A reached goal counts as completed whatever its hold flag, so holding it means nothing.
            if (goal.reached) null else MenuEntry(R.drawable.ic_star, getString(if (goal.onHold) R.string.ex_goals_resume
                else R.string.ex_goals_hold), false) { SavingsGoalsMenuHoldAction(this, goal).invoke() },
            MenuEntry(R.drawable.ic_trash, getString(R.string.ex_goals_delete), true) {
                SavingsGoalsMenuDeleteAction(this, goal).invoke() },
        )
        // The sheet callback classes implement kotlin.jvm.functions' interfaces, which Kotlin does not
        // take for its function types, so they are called from a plain lambda.
        val fill = SavingsGoalsMenuSheetAction(entries, this)
        // Each opening builds a fresh menu sheet from this goal's entries.
        moduleSheet(goal.name) { sheet, dialog -> fill.invoke(sheet, dialog) }.show()
    }

    private fun pickSort() {
        // The sort sheet marks the current sortBy and changes it on a pick.
        val fill = SavingsGoalsSortSheetAction(this)
        moduleSheet(getString(R.string.ex_goals_sort_title)) { sheet, dialog -> fill.invoke(sheet, dialog) }.show()
    }

    /** Re-read from the store, so a sheet opened on an older copy never undoes a newer change. */
    private fun fresh(goal: Goal): Goal = ExpenseStore.goals(this).firstOrNull { it.id == goal.id } ?: goal

    private fun toggleHold(goal: Goal) {
        // The flag is flipped on the stored copy, so two quick toggles from stale views still
        // alternate.
        val current = fresh(goal)
        ExpenseStore.updateGoal(this, current.copy(onHold = !current.onHold)); render()
    }

    /** Marks the goal reached by topping what is saved up to the target. */
    private fun complete(goal: Goal) {
        val current = fresh(goal)
        // maxOf keeps savings already above the target untouched and tops up anything below it.
        // The hold flag is cleared so the goal is no longer kept on hold.
        ExpenseStore.updateGoal(this, current.copy(savedMinor = maxOf(current.savedMinor, current.targetMinor), onHold = false))
        // The toast uses the stored name, which may be newer than the one on the tapped row.
        toast(getString(R.string.ex_goals_reached, current.name)); render()
    }

    private fun contribute(goal: Goal) {
        // A new empty field for each sheet, with "0" as its hint, so an earlier amount never
        // carries over.
        val field = sheetField("0", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        val fill = SavingsGoalsContributeSheetAction(this, field, ExpenseStore.currency(this), goal)
        moduleSheet(getString(R.string.ex_goals_contribute_title, goal.name)) { sheet, dialog -> fill.invoke(sheet, dialog) }.show()
    }

    private fun confirmDelete(goal: Goal) {
        // Only the positive button deletes; cancel has no listener and just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.ex_goals_delete_title, goal.name))
            .setMessage(getString(R.string.ex_goals_delete_msg))
            .setPositiveButton(getString(R.string.ex_goals_delete), SavingsGoalsConfirmDeleteListener(this, goal))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // ---------- editor ----------

    /**
     * Creates or edits a goal in three steps: icon and name; target and date; what is saved so
     * far, the monthly amount and a note. [existing] null = new.
     */
    private fun editGoal(existing: Goal?) {
        val cur = ExpenseStore.currency(this)
        // A new goal gets its id now, which lets saveGoal tell a new goal from an edit by whether
        // the id is already stored.
        val goal = existing ?: Goal(ExpenseStore.newId(), "", 0, 0, 0)
        // Step index 0 to 2, shared by every step function through this holder.
        val step = Ref.IntRef()
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val nav = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // The date travels as ISO text ("2027-06-01"), null for none.
        val date = Ref.ObjectRef<String?>().apply { element = goal.targetDate.takeIf { it > 0 }?.let { LocalDate.ofEpochDay(it).toString() } }
        // A blank emoji becomes null, so no choice is framed until one is picked.
        val emoji = Ref.ObjectRef<String?>().apply { element = goal.emoji.ifBlank { null } }
        // Replaced, not cleared, for each editor, so a skipped date or preset from an earlier
        // editor does not carry into this one.
        editorMonths = Ref.ObjectRef()
        val amount = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        // A zero amount shows as an empty field, so the hint appears and an untouched saved field
        // later counts as zero.
        fun plain(minor: Long) = if (minor > 0) Money.toPlainDecimal(minor, cur) else ""
        val nameField = sheetField(getString(R.string.ex_goals_name_hint), InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_WORDS, goal.name)
        // The fields are created once for the whole editor and move between steps, so typed text
        // survives Back and Next.
        val targetField = sheetField("0", amount, plain(goal.targetMinor))
        val savedField = sheetField("0", amount, plain(goal.savedMinor))
        val monthlyField = sheetField(getString(R.string.ex_goals_monthly_hint), amount, plain(goal.monthlyMinor))
        val noteField = sheetField(getString(R.string.ex_goals_note_hint), InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, goal.note)
        val fill = SavingsGoalsEditorSheetAction(this, step, body, nav, date, nameField, emoji, targetField,
            savedField, goal, cur, monthlyField, noteField)
        moduleSheet(getString(if (existing == null) R.string.ex_goals_new else R.string.ex_goals_edit), true) { sheet, dialog ->
            fill.invoke(sheet, dialog)
        }.show()
    }

    /** Months from today to [iso], at least one, for a date in the future; null otherwise. */
    private fun monthsUntil(iso: String?): Int? = iso?.let {
        // ChronoUnit.MONTHS counts whole months. A date 20 days ahead gives 0, raised to 1, while
        // any past date gives a negative count and so null. The text comes from
        // LocalDate.toString, which parse reads back.
        ChronoUnit.MONTHS.between(LocalDate.now(), LocalDate.parse(it)).toInt().takeIf { m -> m >= 0 }?.coerceAtLeast(1)
    }

    /** What to put aside each month to close [remaining] in [months]; 0 without a date. */
    private fun suggestedMonthly(remaining: Long, months: Int?): Long =
        if (months == null || months <= 0 || remaining <= 0) 0 else (remaining + months - 1) / months

    private fun navButton(nav: LinearLayout, label: String, primary: Boolean, onClick: () -> Unit) {
        // Buttons share the row equally; every button after the first gets a start margin, so
        // there is no gap before the first.
        nav.addView(sheetAction(label, primary, onClick), LinearLayout.LayoutParams(0, -2, 1f).apply {
            if (nav.childCount > 0) marginStart = dp(10)
        })
    }

    companion object {
        /** Emoji offered for a goal's icon. */
        private val EMOJIS = listOf("🎯", "🏠", "🚗", "✈️", "🎓", "💍", "💻", "🏖️", "🛡️", "🎁")
        /** "Reach it in" presets on the date step, in months. */
        private val PRESET_MONTHS = listOf(6, 12, 24)

        @JvmStatic
        fun selectTab(activity: SavingsGoalsActivity, tab: Tab, view: View) {
            activity.tab = tab; activity.render()
        }

        @JvmStatic
        fun emptyAddGoal(activity: SavingsGoalsActivity, view: View) = activity.editGoal(null)

        @JvmStatic
        fun listAddGoal(activity: SavingsGoalsActivity, view: View) = activity.editGoal(null)

        @JvmStatic
        fun sortChipClick(activity: SavingsGoalsActivity, view: View) = activity.pickSort()

        /**
         * Lists every sort order in enum order, marking the current one as chosen.
         */
        @JvmStatic
        fun fillSortSheet(activity: SavingsGoalsActivity, sheet: LinearLayout, dialog: BottomSheetDialog) = with(activity) {
            SortBy.entries.forEach { s ->
                sheet.addView(sheetChoiceRow(sortLabel(s), s == sortBy) { SavingsGoalsSortPickAction(this, s, dialog).invoke() },
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            }
        }

        @JvmStatic
        fun sortPicked(activity: SavingsGoalsActivity, sortBy: SortBy, dialog: BottomSheetDialog) {
            // The sheet closes before render so the list redraws with the new order.
            dialog.dismiss(); activity.sortBy = sortBy; activity.render()
        }

        @JvmStatic
        fun rowOpenDetail(activity: SavingsGoalsActivity, goal: Goal, view: View) = activity.openDetail(goal)

        @JvmStatic
        fun rowOpenMenu(activity: SavingsGoalsActivity, goal: Goal, view: View) = activity.goalMenu(goal)

        @JvmStatic
        fun fillGoalMenu(list: List<*>, activity: SavingsGoalsActivity, sheet: LinearLayout, dialog: BottomSheetDialog) =
            with(activity) {
                // The entries arrive as List<*>, so each is cast back to MenuEntry; anything else
                // would throw ClassCastException.
                list.forEach { entry ->
                    entry as MenuEntry
                    sheet.addView(sheetMenuRow(entry.icon, entry.label, entry.danger,
                        SavingsGoalsMenuEntryAction(dialog, entry.action)),
                        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
                }
            }

        /** The menu closes before its action opens the next sheet or dialog, so they never stack. */
        @JvmStatic
        fun runMenuEntry(dialog: BottomSheetDialog, action: Function0<Unit>) { dialog.dismiss(); action() }

        @JvmStatic
        fun menuContribute(activity: SavingsGoalsActivity, goal: Goal) = activity.contribute(goal)

        /**
         * The editor opens on the stored copy, so it shows changes made since the row was drawn.
         */
        @JvmStatic
        fun menuEdit(activity: SavingsGoalsActivity, goal: Goal) = activity.editGoal(activity.fresh(goal))

        @JvmStatic
        fun menuToggleHold(activity: SavingsGoalsActivity, goal: Goal) = activity.toggleHold(goal)

        @JvmStatic
        fun menuDelete(activity: SavingsGoalsActivity, goal: Goal) = activity.confirmDelete(goal)

        @JvmStatic
        fun detailContribute(activity: SavingsGoalsActivity, goal: Goal, view: View) = activity.contribute(goal)

        @JvmStatic
        fun detailEdit(activity: SavingsGoalsActivity, goal: Goal) = activity.editGoal(activity.fresh(goal))

        @JvmStatic
        fun detailComplete(goal: Goal, activity: SavingsGoalsActivity) = activity.complete(goal)

        @JvmStatic
        fun detailToggleHold(activity: SavingsGoalsActivity, goal: Goal) = activity.toggleHold(goal)

        /** Back from a goal's detail to the list. */
        @JvmStatic
        fun backToList(activity: SavingsGoalsActivity) { activity.detailId = null; activity.render() }

        @JvmStatic
        fun deleteConfirmed(activity: SavingsGoalsActivity, goal: Goal, dialog: DialogInterface, which: Int) {
            // Deletes by id; if that goal's detail was open, render no longer finds it and falls
            // back to the list.
            ExpenseStore.deleteGoal(activity, goal.id); activity.render()
        }

        /** Fills the contribute sheet: the amount, what is still missing, and save. */
        @JvmStatic
        fun fillContributeSheet(activity: SavingsGoalsActivity, field: SheetField, currency: String, goal: Goal,
                                  sheet: LinearLayout, dialog: BottomSheetDialog) = with(activity) {
            // The currency goes into the label so the amount is entered in the store's currency.
            sheet.addView(sheetLabelled(getString(R.string.ex_goals_amount, currency), field.row),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            sheet.addView(TextView(this).apply {
                // Read from the store when the sheet opens, not from the goal that opened it.
                text = getString(R.string.ex_goals_still_needed, Money.format(fresh(goal).remainingMinor, currency))
                textSize = 12.5f; setTextColor(colorInt(R.color.st_sub))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            val save = SavingsGoalsContributeSaveAction(field, currency, this, goal, dialog)
            sheet.addView(sheetAction(getString(R.string.ex_goals_contribute), true) { save.invoke() },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(20) })
        }

        /** Adds the amount to what is saved; an amount that reaches the target says so. */
        @JvmStatic
        fun saveContribution(field: SheetField, currency: String, activity: SavingsGoalsActivity, goal: Goal,
                                             dialog: BottomSheetDialog) = with(activity) {
            // Money.parse gives null for text it cannot read; null, zero and negative amounts are
            // refused and the sheet stays open.
            val amount = Money.parse(field.text(), currency)
            if (amount == null || amount <= 0) { toast(getString(R.string.ex_goals_need_amount)); return@with }
            val current = fresh(goal)
            // Added to the stored copy, so contributions made from two stale sheets both count.
            val updated = current.copy(savedMinor = current.savedMinor + amount)
            ExpenseStore.updateGoal(this, updated)
            dialog.dismiss()
            // The reached message shows only when this amount crosses the target: 900 of 1000 plus
            // 150 reaches it, and any later contribution just reports the amount added.
            toast(if (updated.reached && !current.reached) getString(R.string.ex_goals_reached, updated.name)
                else getString(R.string.ex_goals_added, Money.format(amount, currency)))
            render()
        }

        /** Fills the editor sheet: the step header, the step's body and its buttons. */
        @JvmStatic
        fun fillEditorSheet(activity: SavingsGoalsActivity, step: Ref.IntRef, body: LinearLayout, nav: LinearLayout,
                                date: Ref.ObjectRef<*>, nameField: SheetField, emoji: Ref.ObjectRef<*>, targetField: SheetField,
                                savedField: SheetField, goal: Goal, currency: String, monthlyField: SheetField,
                                noteField: SheetField, sheet: LinearLayout, dialog: BottomSheetDialog) = with(activity) {
            // Header, body and nav are added to the sheet once here; each step only empties and
            // refills them.
            val header = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            // Each step redraws the sheet through this holder, which the step buttons call again.
            val redraw = Ref.ObjectRef<Any?>()
            redraw.element = SavingsGoalsEditorStepAction(header, this, step, body, nav, date, nameField, emoji,
                targetField, savedField, goal, currency, redraw, monthlyField, noteField, dialog)
            sheet.addView(header, LinearLayout.LayoutParams(-1, -2))
            sheet.addView(body, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
            sheet.addView(nav, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(20) })
            (redraw.element as SavingsGoalsEditorStepAction).invoke()
        }

        /** Draws the editor's current step. */
        @JvmStatic
        fun drawEditorStep(header: LinearLayout, activity: SavingsGoalsActivity, step: Ref.IntRef,
                                           body: LinearLayout, nav: LinearLayout, date: Ref.ObjectRef<*>, nameField: SheetField,
                                           emoji: Ref.ObjectRef<*>, targetField: SheetField, savedField: SheetField, goal: Goal,
                                           currency: String, redraw: Ref.ObjectRef<*>, monthlyField: SheetField,
                                           noteField: SheetField, dialog: BottomSheetDialog) = with(activity) {
            // Redraws the current step in place; used by presets and the skip button after they
            // change state.
            val again = { (redraw.element as SavingsGoalsEditorStepAction).invoke() }
            // All three containers are emptied first so each step starts from a bare sheet.
            header.removeAllViews(); body.removeAllViews(); nav.removeAllViews()
            header.addView(TextView(this).apply {
                // Shows the step as 1-based out of 3, and the bar fills 1/3, 2/3, then full.
                text = getString(R.string.ex_goals_step, step.element + 1, 3); textSize = 12f
                setTextColor(colorInt(R.color.st_sub))
            })
            header.addView(LinearProgressView(this).apply { progress = (step.element + 1) / 3f; barHeightDp = 4 },
                LinearLayout.LayoutParams(-1, dp(4)).apply { topMargin = dp(6) })
            // Builds full-width layout params with the given top margin in dp.
            val gap = { top: Int -> LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top) } }
            // Fields are made once per editor and moved between steps, so they leave the last step's body first.
            listOf(nameField, targetField, savedField, monthlyField, noteField).forEach {
                (it.row.parent as? LinearLayout)?.removeView(it.row)
            }
            // Step 0 is icon and name, step 1 is target and date, and anything else is the last
            // step.
            when (step.element) {
                0 -> {
                    val emojiRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                    val drawEmoji = Ref.ObjectRef<Any?>()
                    // The emoji row redraws itself through its own holder when a choice is tapped,
                    // without redrawing the whole step.
                    drawEmoji.element = SavingsGoalsDrawEmojiAction(emojiRow, this, emoji, drawEmoji)
                    (drawEmoji.element as SavingsGoalsDrawEmojiAction).invoke()
                    body.addView(sheetLabelled(getString(R.string.ex_goals_icon),
                        HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(emojiRow) }), gap(14))
                    body.addView(sheetLabelled(getString(R.string.ex_goals_name), nameField.row), gap(16))
                    navButton(nav, getString(R.string.ex_goals_next), true) {
                        SavingsGoalsNameNextAction(nameField, this, step, redraw).invoke()
                    }
                }
                1 -> {
                    body.addView(sheetLabelled(getString(R.string.ex_goals_target, currency), targetField.row), gap(14))
                    @Suppress("UNCHECKED_CAST") val dateText = date as Ref.ObjectRef<String?>
                    // A months value of 0 marks a skipped date; the field and presets then show no
                    // date, even if the date holder still has one.
                    val noDate = editorMonths.element == 0
                    // Rebuilt on every draw from the ISO holder and shown in dfmt form. TYPE_NULL,
                    // together with isFocusable being false, keeps the keyboard away so a tap
                    // opens the calendar.
                    val dateField = sheetField(getString(R.string.ex_goals_no_date), InputType.TYPE_NULL,
                        if (noDate) "" else dateText.element?.let { LocalDate.parse(it).format(dfmt) }.orEmpty())
                    dateField.edit.isFocusable = false
                    dateField.edit.setOnClickListener(SavingsGoalsDateFieldClickListener(date, this, dateField))
                    body.addView(sheetLabelled(getString(R.string.ex_goals_target_date), dateField.row), gap(16))
                    body.addView(LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL
                        PRESET_MONTHS.forEach { months ->
                            val iso = LocalDate.now().plusMonths(months.toLong()).toString()
                            // A preset looks chosen when the held date equals its date exactly,
                            // which a matching hand-picked date also does.
                            val selected = !noDate && dateText.element == iso
                            addView(modulePill(resources.getQuantityString(R.plurals.ex_goals_months, months, months),
                                if (selected) R.color.st_accent else R.color.st_sub).apply {
                                textSize = 12.5f; setPadding(dp(12), dp(6), dp(12), dp(6)); isClickable = true
                                setOnClickListener { v ->
                                    SavingsGoalsPresetClickListener(selected, this@with, editorMonths, iso, dateText).onClick(v)
                                    // Redraws the step after the preset runs, so the pill
                                    // highlight and the date field match the new choice.
                                    again()
                                }
                            }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) })
                        }
                    }, gap(10))
                    navButton(nav, getString(R.string.ex_goals_back_step), false) {
                        SavingsGoalsStepBackAction(step, redraw).invoke()
                    }
                    navButton(nav, getString(R.string.ex_goals_skip_date), false) {
                        // The Next action redraws step 2 while months is still unset. The extra
                        // redraw after marking the skip draws it again without a date-based
                        // suggestion.
                        SavingsGoalsTargetNextAction(this, step, redraw, targetField, currency).invoke()
                        // Only a target that passed the check moves the step on; then the date goes.
                        if (step.element == 2) { SavingsGoalsSkipDateAction(step, editorMonths).invoke(); again() }
                    }
                    navButton(nav, getString(R.string.ex_goals_next), true) {
                        SavingsGoalsTargetNextAction(this, step, redraw, targetField, currency).invoke()
                    }
                }
                else -> {
                    body.addView(sheetLabelled(getString(R.string.ex_goals_saved, currency), savedField.row), gap(14))
                    @Suppress("UNCHECKED_CAST") val dateText = date as Ref.ObjectRef<String?>
                    // A skipped date gives null. Otherwise a preset's month count is used, or the
                    // count is worked out from a hand-picked date, which is null when there is no
                    // date.
                    val months = if (editorMonths.element == 0) null else editorMonths.element ?: monthsUntil(dateText.element)
                    // The typed texts are parsed again on each draw; unreadable text counts as 0,
                    // so the suggestion is only a hint and is not checked here.
                    val target = Money.parse(targetField.text(), currency) ?: 0L
                    val saved = Money.parse(savedField.text(), currency) ?: 0L
                    val suggestion = suggestedMonthly(target - saved, months)
                    body.addView(sheetLabelled(getString(R.string.ex_goals_monthly), monthlyField.row), gap(16))
                    // The suggestion appears only when there is a date and money still missing.
                    if (suggestion > 0) body.addView(TextView(this).apply {
                        text = getString(R.string.ex_goals_suggested, Money.format(suggestion, currency)); textSize = 12f
                        setTextColor(colorInt(R.color.st_sub))
                    }, gap(6))
                    body.addView(sheetLabelled(getString(R.string.ex_goals_note), noteField.row), gap(16))
                    @Suppress("UNCHECKED_CAST") val emojiText = emoji as Ref.ObjectRef<String?>
                    val save = SavingsGoalsEditorSaveAction(nameField, step, editorMonths, this, goal, targetField,
                        currency, emojiText, dateText, savedField, monthlyField, dialog, noteField)
                    navButton(nav, getString(R.string.ex_goals_back_step), false) {
                        SavingsGoalsStepBackAction(step, redraw).invoke()
                    }
                    navButton(nav, getString(R.string.ex_goals_save), true) { save.invoke() }
                }
            }
        }

        /** Step 1 on: a goal needs a name. */
        @JvmStatic
        fun nameStepNext(nameField: SheetField, activity: SavingsGoalsActivity, step: Ref.IntRef,
                                                      redraw: Ref.ObjectRef<*>) {
            // An empty name keeps the editor on step 0 and shows a toast.
            if (nameField.text().isEmpty()) { activity.toast(activity.getString(R.string.ex_goals_need_name)); return }
            step.element = 1; (redraw.element as SavingsGoalsEditorStepAction).invoke()
        }

        /** Step 2 on: the target must be an amount above zero. */
        @JvmStatic
        fun targetStepNext(activity: SavingsGoalsActivity, step: Ref.IntRef, redraw: Ref.ObjectRef<*>,
                                                      targetField: SheetField, currency: String) {
            val target = Money.parse(targetField.text(), currency)
            // A missing, unreadable or zero target keeps the editor on step 1.
            if (target == null || target <= 0) { activity.toast(activity.getString(R.string.ex_goals_need_target)); return }
            step.element = 2; (redraw.element as SavingsGoalsEditorStepAction).invoke()
        }

        /** One step back; the fields keep what was typed. */
        @JvmStatic
        fun stepBack(step: Ref.IntRef, redraw: Ref.ObjectRef<*>) {
            // Never goes below step 0, and only the step changes, so the fields keep their text.
            step.element = (step.element - 1).coerceAtLeast(0); (redraw.element as SavingsGoalsEditorStepAction).invoke()
        }

        /** "No date": marks the date skipped; the step has already moved on. */
        @JvmStatic
        fun skipDate(step: Ref.IntRef, months: Ref.ObjectRef<Int?>) {
            // The date holder is left as it is; step 2, the date field and saveGoal all ignore it
            // while months is 0.
            months.element = 0
        }

        /** A "reach it in" preset: picks its date, or clears the date when it was already the one chosen. */
        @JvmStatic
        fun pickPreset(selected: Boolean, activity: SavingsGoalsActivity, months: Ref.ObjectRef<Int?>, iso: String,
                              date: Ref.ObjectRef<String?>, view: View) {
            // Tapping the chosen preset again clears both the date and its month count.
            if (selected) { date.element = null; months.element = null; return }
            // monthsUntil turns the preset's date back into a month count, which is usually the
            // preset's own number.
            date.element = iso; months.element = activity.monthsUntil(iso)
        }

        /** The date field opens a calendar on the chosen date, or a year from today. */
        @JvmStatic
        fun openDatePicker(date: Ref.ObjectRef<*>, activity: SavingsGoalsActivity, dateField: SheetField, view: View) {
            // A skipped date is not offered as the start date; the calendar then opens a year
            // ahead, as it does when no date is held.
            val shown = (date.element as String?)?.takeIf { activity.editorMonths.element != 0 }?.let { LocalDate.parse(it) }
                ?: LocalDate.now().plusYears(1)
            DatePickerDialog(activity, SavingsGoalsDatePickedListener(date, dateField, activity),
                shown.year, shown.monthValue - 1, shown.dayOfMonth).apply {
                // A target date lies ahead of today.
                datePicker.minDate = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }.show()
        }

        /** A picked date replaces any preset; the picker's month counts from 0. */
        @JvmStatic
        fun datePicked(date: Ref.ObjectRef<*>, dateField: SheetField, activity: SavingsGoalsActivity,
                                           picker: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
            val picked = LocalDate.of(year, month + 1, dayOfMonth)
            @Suppress("UNCHECKED_CAST")
            (date as Ref.ObjectRef<String?>).element = picked.toString()
            // Clearing the months lets later steps count them from this date, and it also undoes a
            // skipped date.
            activity.editorMonths.element = null
            // Only the field's text changes, so no redraw of the step is needed.
            dateField.edit.setText(picked.format(activity.dfmt))
        }

        /** Draws the emoji choices, the chosen one framed. */
        @JvmStatic
        fun drawEmojiChoices(row: LinearLayout, activity: SavingsGoalsActivity, emoji: Ref.ObjectRef<*>,
                                drawEmoji: Ref.ObjectRef<*>) = with(activity) {
            // The whole row is rebuilt on each pick so only the new choice is framed.
            row.removeAllViews()
            EMOJIS.forEach { e ->
                val on = e == emoji.element
                row.addView(TextView(this).apply {
                    text = e; textSize = 20f; gravity = Gravity.CENTER; isClickable = true
                    background = GradientDrawable().apply {
                        cornerRadius = dp(12).toFloat()
                        setColor(colorInt(if (on) R.color.st_accent_soft else R.color.st_field))
                        if (on) setStroke(dp(2), colorInt(R.color.st_accent))
                    }
                    setOnClickListener { SavingsGoalsEmojiPickAction(emoji, drawEmoji).invoke(e) }
                }, LinearLayout.LayoutParams(dp(46), dp(46)).apply { marginEnd = dp(8) })
            }
        }

        @JvmStatic
        fun pickEmoji(emoji: Ref.ObjectRef<*>, drawEmoji: Ref.ObjectRef<*>,
                                                                           value: String) {
            // Picking the emoji that is already chosen keeps it; there is no way to clear it here.
            @Suppress("UNCHECKED_CAST")
            (emoji as Ref.ObjectRef<String?>).element = value
            (drawEmoji.element as SavingsGoalsDrawEmojiAction).invoke()
        }

        /**
         * Saves the editor's goal. A blank saved amount counts as zero; a blank monthly amount
         * takes the suggestion from the date, if there is one. A goal not yet in the store is
         * added, so a new goal and an edit share this path.
         */
        @JvmStatic
        fun saveGoal(nameField: SheetField, step: Ref.IntRef, months: Ref.ObjectRef<Int?>, activity: SavingsGoalsActivity,
                              goal: Goal, targetField: SheetField, currency: String, emoji: Ref.ObjectRef<String?>,
                              date: Ref.ObjectRef<String?>, savedField: SheetField, monthlyField: SheetField,
                              dialog: BottomSheetDialog, noteField: SheetField) = with(activity) {
            // The earlier steps checked the name and target; a step is only left through them.
            val target = Money.parse(targetField.text(), currency) ?: return@with
            // A blank saved field counts as 0, while unreadable text gives null and is refused
            // below.
            val saved = if (savedField.text().isEmpty()) 0L else Money.parse(savedField.text(), currency)
            val monthlyTyped = if (monthlyField.text().isEmpty()) 0L else Money.parse(monthlyField.text(), currency)
            // Refused amounts keep the sheet open on the last step with what was typed.
            if (saved == null || saved < 0 || monthlyTyped == null || monthlyTyped < 0) {
                toast(getString(R.string.ex_goals_bad_amount)); return@with
            }
            val skipped = months.element == 0
            // A skipped date, or no date, is stored as epoch day 0, which the list and detail read
            // as no date.
            val day = if (skipped) 0L else date.element?.let { LocalDate.parse(it).toEpochDay() } ?: 0L
            // A typed monthly amount wins, even "0"; only an empty field takes the suggestion from
            // the date.
            val monthly = if (monthlyField.text().isNotEmpty()) monthlyTyped
                else suggestedMonthly(target - saved, if (skipped) null else months.element ?: monthsUntil(date.element))
            // copy keeps the goal's id and any fields the editor does not touch.
            val updated = goal.copy(name = nameField.text(), targetMinor = target, savedMinor = saved, targetDate = day,
                emoji = emoji.element.orEmpty(), monthlyMinor = monthly, note = noteField.text())
            // An id already in the store means an edit; otherwise the goal is added as new.
            if (ExpenseStore.goals(this).any { it.id == goal.id }) ExpenseStore.updateGoal(this, updated)
            else ExpenseStore.addGoal(this, updated)
            // The sheet closes before render, so the list or detail redraws with the saved goal.
            dialog.dismiss(); render()
        }
    }
}
