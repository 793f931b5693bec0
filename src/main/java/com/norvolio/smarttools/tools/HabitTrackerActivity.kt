/*
 * Shows a habit tracker that switches between a grouped list of habits and one habit's detail,
 * rebuilding every view from HabitStore on each render. A few fields carry state across redraws.
 * detailId chooses list or detail, expanded records folded list sections and opened earlier days,
 * and exportId carries a habit across the CSV document picker. Clicks go through listener objects
 * built with the activity and the habit, and the companion's static functions carry out the
 * actions. Each change to logged entries ends in changed(), which refreshes widgets and then
 * redraws. The add/edit sheet keeps its draft in Ref holders shared by chips, inputs, preview
 * painters and the save action, so the preview function must be assigned before the first paint.
 */
package com.norvolio.smarttools.tools

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.DialogInterface
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Pro
import com.norvolio.smarttools.pd.Habit
import com.norvolio.smarttools.pd.HabitKind
import com.norvolio.smarttools.pd.HabitStore
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.colorOf
import com.norvolio.smarttools.ui.moduleSheet
import com.norvolio.smarttools.ui.sheetAction
import com.norvolio.smarttools.ui.sheetField
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.HeatGridView
import com.norvolio.smarttools.widget.HabitWidgetProvider
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref

/**
 * Habit tracker: the list of habits with today's count and a quick ±1, split into good habits
 * (to build up) and bad ones (to cut down); each habit's detail with its insights, a 12-week heat
 * grid, today's entries, back-dated logging per day, CSV export and a home-screen widget; and the
 * add/edit sheet with presets. The habit widget and the over-limit notification open a habit's
 * detail through the extra "habitId".
 *
 * The listeners are the decompiled lambda classes beside this file; they call the static members
 * of the companion object, which hold each action.
 */
class HabitTrackerActivity : BaseToolActivity() {

    /** A ready-made habit offered at the top of the add sheet. */
    data class HabitPreset(
        val name: String,
        val emoji: String,
        val kind: HabitKind,
        val unit: String,
        val unitPrice: Double,
        val goal: Int,
        val color: String,
    )

    /** The habit whose detail shows; null for the list. */
    private var detailId: Long? = null

    /** Keys of the sections and date rows a person has opened. */
    private val expanded = mutableSetOf<String>()

    /** The habit being exported while the document picker is open. */
    private var exportId: Long? = null

    /** The add sheet's preset buttons, so the chosen one can be marked. */
    private val presetButtons = mutableMapOf<HabitPreset, Button>()

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires. The picked document Uri, or null on cancel, is handled by
     * writeExport, which depends on exportId being set just before launch.
     */
    private val exportLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("text/csv"),
            HabitTrackerExportResultListener(this))

    /**
     * A missing extra yields -1, and takeIf turns it (or any zero or negative id) into null, so
     * the screen opens on the list. A positive id whose habit is gone is dropped later by render.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, which calls buildContent.
        detailId = intent.getLongExtra("habitId", -1L).takeIf { it > 0 }
        super.onCreate(savedInstanceState)
    }

    /**
     * The back callback stays enabled until handleBack leaves from the list, so every press while
     * this screen lives reaches it first.
     */
    override fun buildContent() {
        // Back from a habit's detail returns to the list; from the list it leaves the screen.
        onBackPressedDispatcher.addCallback(this) { HabitTrackerBackAction(this@HabitTrackerActivity).invoke(this) }
        render()
    }

    /** Redraws the list or the open habit's detail from the store. */
    fun render() {
        // Every pass starts from an empty container, so all views and listeners are rebuilt from
        // current store data and nothing from the previous pass is reused.
        content.removeAllViews()
        val habit = detailId?.let { HabitStore.get(this, it) }
        // A detail id whose habit was deleted resolves to null here. Clearing it means the next
        // back press leaves the screen instead of redrawing the list again.
        if (habit == null) {
            detailId = null
            renderList()
        } else {
            renderDetail(habit)
        }
    }

    /** After any logged change: this screen and every habit widget show the new counts. */
    private fun changed() {
        // Widgets are redrawn before the screen so both show the counts just written by the
        // caller.
        HabitWidgetProvider.renderAll(this)
        render()
    }

    // ---- List -------------------------------------------------------------

    private fun renderList() {
        // With no habits the info card shows, the loop below adds no headers, and the Add button
        // still appears.
        val habits = HabitStore.all(this)
        if (habits.isEmpty()) {
            addInfoCard(R.drawable.ic_tool_habit_tracker, "No habits yet. Add one to start counting.", R.color.st_accent)
        }
        // Sections follow the enum's declaration order. A kind with no habits gets no header at
        // all.
        for (kind in HabitKind.values()) {
            val group = habits.filter { it.kind == kind }
            if (group.isEmpty()) continue
            val key = "kind_" + kind.name
            // The header is the kind's label plus its count; for example, three bad habits give
            // the bad label followed by " (3)".
            val title = getString(if (kind == HabitKind.GOOD) R.string.wg_cfg_good else R.string.wg_cfg_bad) + " (${group.size})"
            // Sections start open; a tap folds one away.
            val open = key !in expanded
            expandRow(title, key, open)
            if (open) group.forEach { habitRow(it) }
        }
        addPrimaryButton("Add habit").setOnClickListener(HabitTrackerAddClickListener(this))
    }

    /** A section header that folds its rows; [expanded] is its state when drawn. */
    private fun expandRow(title: String, key: String, expanded: Boolean) {
        content.addView(TextView(this).apply {
            // ▾ marks an open section and ▸ a folded one; earlier-day rows use the same arrows.
            text = (if (expanded) "▾ " else "▸ ") + title
            setTextAppearance(R.style.Text_STP_SectionLabel)
            setPadding(0, dp(18), 0, dp(4))
            // The listener is given the state as drawn, so toggleSection flips from what the
            // person saw rather than rereading the set.
            setOnClickListener(HabitTrackerSectionClickListener(expanded, this@HabitTrackerActivity, key))
        })
    }

    /** One habit: emoji, name, today's count against its goal, edit and quick ±1. */
    private fun habitRow(habit: Habit) {
        val card = addCard(8)
        // countOn is given the store's current day number; the row keeps this snapshot until the
        // next render.
        val today = habit.countOn(HabitStore.today())
        // Only a bad habit with a positive limit can be over. A limit of 5 with six entries today
        // gives WARN, while a good habit past its goal stays neutral.
        val over = habit.kind == HabitKind.BAD && habit.goal > 0 && today > habit.goal
        card.row("${habit.emoji} ${habit.name}", goalLine(habit, today),
            if (over) Emphasis.WARN else Emphasis.NONE)
        card.custom(LinearLayout(this).apply {
            gravity = Gravity.END
            addView(roundButton("✎", HabitTrackerRowEditAction(this@HabitTrackerActivity, habit)))
            quickAdd(this, habit)
        }, 0, 8)
        // A tap on the card body opens the detail; the edit and ±1 buttons have their own
        // listeners.
        card.inner.setOnClickListener(HabitTrackerRowClickListener(this, habit))
    }

    /** The −1 and +1 buttons for today. */
    private fun quickAdd(row: LinearLayout, habit: Habit) {
        // Both actions are built once per row and captured by the button lambdas, so each tap acts
        // on the habit this row was drawn for.
        val minus = HabitTrackerMinusOneAction(this, habit)
        val plus = HabitTrackerPlusOneAction(this, habit)
        row.addView(roundButton("−") { minus.invoke() })
        row.addView(roundButton("+") { plus.invoke() })
    }

    /**
     * A goal of 0 gives "4 today", a bad habit with limit 5 gives "4 of max 5", and a good habit
     * with goal 8 gives "4 of 8".
     */
    private fun goalLine(habit: Habit, count: Int): String = when {
        habit.goal <= 0 -> "$count today"
        habit.kind == HabitKind.BAD -> "$count of max ${habit.goal}"
        else -> "$count of ${habit.goal}"
    }

    private fun roundButton(label: String, action: Function0<Unit>): TextView = TextView(this).apply {
        text = label
        gravity = Gravity.CENTER
        textSize = 18f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(colorOf(R.color.st_on_accent))
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(colorOf(R.color.st_accent))
        }
        // A fixed 40 dp square with an oval background draws a circle; marginStart spaces
        // consecutive buttons apart.
        layoutParams = LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginStart = dp(8) }
        setOnClickListener(HabitTrackerRoundButtonClickListener(action))
    }

    /**
     * A smaller rounded-rectangle counterpart of roundButton. Callers that install their own click
     * listener afterwards pass an empty action.
     */
    private fun smallStep(label: String, action: Function0<Unit>): TextView = TextView(this).apply {
        text = label
        gravity = Gravity.CENTER
        textSize = 15f
        setTextColor(colorOf(R.color.st_text))
        background = GradientDrawable().apply {
            cornerRadius = dp(10).toFloat()
            setColor(colorOf(R.color.st_field))
        }
        layoutParams = LinearLayout.LayoutParams(dp(36), dp(30)).apply { marginStart = dp(6) }
        setOnClickListener(HabitTrackerSmallStepClickListener(action))
    }

    // ---- Detail -----------------------------------------------------------

    private fun renderDetail(habit: Habit) {
        // today is an epoch day number. The hero, the Today cards and the cost all use this one
        // value so they agree.
        val today = HabitStore.today()
        val count = habit.countOn(today)
        // A blank unit passes null as the hero's third value. The subtitle joins the goal line and
        // the cost suffix, for example "2 of max 2 · " followed by the formatted cost when a price
        // is set.
        addHero().set("${habit.emoji} ${habit.name}", count.toString(), habit.unit.ifBlank { null },
            goalLine(habit, count) + costLine(habit, habit.costOn(today)))
        content.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER
            quickAdd(this, habit)
        })
        // Cards are filled in this order: insights, heat grid, today's entries and totals, then
        // the earlier days.
        card(HabitTrackerInsightsCardAction(this, habit))
        card(HabitTrackerHeatGridCardAction(this, habit))
        sectionLabel("Today")
        card(HabitTrackerTodayEntriesCardAction(this, habit, today))
        card(HabitTrackerDayTotalsCardAction(this, habit, today))
        sectionLabel("Earlier days")
        card(HabitTrackerEarlierDaysCardAction(this, habit))
        addSecondaryButton("Edit habit") { HabitTrackerEditClickListener(this, habit).onClick(it) }
        addSecondaryButton("Export CSV") { HabitTrackerExportClickListener(this, habit).onClick(it) }
        addSecondaryButton("Add home-screen widget") { HabitTrackerWidgetClickListener(this, habit).onClick(it) }
        // Deletion runs only after the confirmation dialog's positive button.
        addSecondaryButton("Delete habit") { HabitTrackerDeleteClickListener(this, habit).onClick(it) }
    }

    /**
     * Empty when the habit has no price, so the subtitle shows only the goal line.
     */
    private fun costLine(habit: Habit, cost: Double): String =
        if (habit.unitPrice > 0) " · " + HabitStore.formatCost(habit.currency, cost) else ""

    /** A card filled by [fill]. */
    private fun card(fill: (LinearLayout) -> Any?) {
        // addCard creates and attaches the card; fill receives only its inner layout to populate.
        fill(addCard().inner)
    }

    /** A label and value row on a detail card. */
    private fun LinearLayout.line(label: String, value: String): TextView {
        // The value view is returned to the caller. In the row below, the label's zero width with
        // weight 1 takes all space the value leaves, and -2 is WRAP_CONTENT height.
        val valueView = TextView(context).apply {
            text = value
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(colorOf(R.color.st_text))
        }
        addView(LinearLayout(context).apply {
            setPadding(0, dp(8), 0, dp(8))
            addView(TextView(context).apply {
                text = label
                textSize = 14f
                setTextColor(colorOf(R.color.st_sub))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(valueView)
        })
        return valueView
    }

    /** A logged entry on [day]: its clock time (or none) and a delete button. */
    private fun timeEntryRow(column: LinearLayout, habit: Habit, time: Long) {
        val remove = HabitTrackerRemoveEntryAction(this, habit, time)
        // Entries flagged by hasNoClockTime read "No time". Others show HH:mm in the device's
        // zone, for example 08:15.
        val label = if (HabitStore.hasNoClockTime(time)) "No time"
            else Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalTime().format(TIME)
        // gapBefore measures back to the preceding entry. With none the suffix is empty; otherwise
        // the label becomes, for example, "08:15  (+" followed by the formatted gap and ")".
        val gap = HabitStore.gapBefore(habit, time)?.let { "  (+" + HabitStore.formatGap(it) + ")" } ?: ""
        column.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(4), 0, dp(4))
            addView(TextView(context).apply {
                text = label + gap
                textSize = 14f
                setTextColor(colorOf(R.color.st_text))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // The ✕ removes this exact timestamp through removeEntry, which then refreshes widgets
            // and redraws.
            addView(smallStep("✕") { remove.invoke() })
        })
    }

    /** Asks before removing every entry of [day]. */
    private fun clearDayButton(column: LinearLayout, habit: Habit, day: Long) {
        // A zero-count day has nothing to clear, so no button is drawn.
        if (habit.countOn(day) == 0) return
        column.addView(TextView(this).apply {
            text = "Clear this day"
            setTextColor(colorOf(R.color.st_warn))
            setPadding(0, dp(8), 0, dp(8))
            setOnClickListener(HabitTrackerClearDayClickListener(this@HabitTrackerActivity, habit, day))
        })
    }

    private fun confirmClearDay(habit: Habit, day: Long) {
        // Cancel has a null listener and only dismisses; only the positive button reaches
        // clearDay.
        AlertDialog.Builder(this)
            .setTitle("Clear " + LocalDate.ofEpochDay(day).format(DATE) + "?")
            .setMessage("Every entry of this day is removed.")
            .setPositiveButton("Clear", HabitTrackerClearDayConfirmListener(this, habit, day))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** An earlier day: its date and count; opened, its entries with back-dated ±1. */
    private fun dateRow(column: LinearLayout, habit: Habit, day: Long) {
        // Day keys use the epoch day number. Unlike the list's "kind_" keys, a day key's presence
        // in expanded means open.
        val key = "day_$day"
        val open = key in expanded
        column.addView(LinearLayout(this).apply {
            setPadding(0, dp(8), 0, dp(8))
            // The open state as drawn is handed to the listener, so toggleDay flips from what was
            // shown.
            setOnClickListener(HabitTrackerDateRowClickListener(open, this@HabitTrackerActivity, key))
            addView(TextView(context).apply {
                text = (if (open) "▾ " else "▸ ") + LocalDate.ofEpochDay(day).format(DATE)
                textSize = 14f
                setTextColor(colorOf(R.color.st_text))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(TextView(context).apply {
                text = habit.countOn(day).toString()
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(colorOf(R.color.st_text))
            })
        })
        // A folded day shows only its date and count.
        if (!open) return
        column.addView(LinearLayout(this).apply {
            gravity = Gravity.END
            // These back-dated steps pass the day, so entries land on that day rather than today.
            // Each then refreshes widgets and redraws.
            addView(smallStep("−") { HabitStore.removeOne(this@HabitTrackerActivity, habit.id, day); changed() })
            addView(smallStep("+") { HabitStore.addOne(this@HabitTrackerActivity, habit.id, day); changed() })
        })
        habit.timesOn(day).forEach { timeEntryRow(column, habit, it) }
        clearDayButton(column, habit, day)
    }

    /** Asks the launcher to place a habit widget; it then offers this habit's setup. */
    private fun pinWidget(id: Long) {
        // Without widget access the gate message shows and no pin request is made.
        if (!Pro.canUseWidgets(this)) {
            Pro.gate(this, "Home-screen widgets are part of Pro.")
            return
        }
        HabitTrackerPinWidgetAction(this, id).invoke()
    }

    // ---- Add / edit sheet -------------------------------------------------

    /** The add sheet (presets first) for a new habit, or the edit sheet for [existing]. */
    private fun promptEdit(existing: Habit?) {
        // A new habit starts as a placeholder with id -1; saveHabit treats any negative id as an
        // add, so this id never reaches the store.
        val habit = existing ?: Habit(-1L, "", "⭐", HabitKind.GOOD, "", 0.0, "", 0, emptyList())
        // Ref holders let the listener objects, chips and preview painters read and write one
        // shared draft, each seeing the others' changes.
        val titleRef = Ref.ObjectRef<String>().apply { element = habit.name }
        val iconRef = Ref.ObjectRef<String>().apply { element = habit.emoji }
        // The colour lives only in the draft preview; saveHabit takes no colour.
        val colorRef = Ref.ObjectRef<String>().apply { element = "#4F7CFF" }
        val flagRef = Ref.BooleanRef().apply { element = habit.kind == HabitKind.BAD }
        // Stays null until a preset is chosen, and is cleared again when an icon or colour departs
        // from it.
        val presetRef = Ref.ObjectRef<HabitPreset?>()
        val dialogRef = Ref.ObjectRef<BottomSheetDialog?>()
        // Starts as a no-op so any paint before the real preview function is assigned does
        // nothing.
        val updatePreview = Ref.ObjectRef<() -> Unit>().apply { element = {} }

        // The builder receives the sheet's column and the dialog itself. The dialog is stored so
        // flipKind and applyPreset can reach it.
        val dialog = moduleSheet(if (existing == null) "New habit" else "Edit habit", scrollable = true) { column, sheet ->
            dialogRef.element = sheet
            val bubble = TextView(this).apply {
                textSize = 26f
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(dp(52), dp(52))
            }
            val namePreview = TextView(this).apply {
                textSize = 16f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(colorOf(R.color.st_text))
            }
            val summary = TextView(this).apply { setTextColor(colorOf(R.color.st_sub)) }
            column.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(bubble)
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(12), 0, 0, 0)
                    addView(namePreview)
                    addView(summary)
                })
            })

            val name = sheetField("Name", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, habit.name).edit
            // A goal of 0 shows an empty field so its hint stays visible; price is handled the
            // same way below.
            val goal = sheetField("Daily goal or limit (0 for none)", InputType.TYPE_CLASS_NUMBER,
                if (habit.goal > 0) habit.goal.toString() else "").edit
            val unit = sheetField("Unit (e.g. glass, cigarette)", InputType.TYPE_CLASS_TEXT, habit.unit).edit
            val price = sheetField("Price per unit (optional)", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
                if (habit.unitPrice > 0) habit.unitPrice.toString() else "").edit
            val currency = sheetField("Currency symbol", InputType.TYPE_CLASS_TEXT, habit.currency).edit

            // Repaints the emoji bubble and name after a chip changes one of the refs.
            val repaint = HabitTrackerPaintBubbleAction(this, bubble, iconRef, namePreview, titleRef,
                colorRef, presetRef, updatePreview)
            // Assigned before the first repaint, so the initial paint fills the summary as well.
            updatePreview.element = {
                HabitTrackerRefreshPreviewAction(bubble, iconRef, namePreview, name, goal, unit, price,
                    this, flagRef, currency, titleRef, summary).invoke()
            }

            // Built with the kind strip below; a preset repaints it, as its kind may differ.
            lateinit var paintKind: HabitTrackerPaintKindAction
            // Presets are offered only when adding; editing keeps the habit's own values.
            if (existing == null) {
                column.addView(sheetLabelText("Presets"))
                val row = LinearLayout(this)
                val apply = HabitTrackerApplyPresetAction(name, this, titleRef, iconRef, colorRef, goal, flagRef, unit,
                    price, dialogRef, presetRef)
                // Cleared on each add sheet so buttons from an earlier sheet are not held or
                // deselected.
                presetButtons.clear()
                PRESETS.forEach { preset ->
                    val button = Button(this).apply {
                        text = preset.emoji + " " + preset.name
                        isAllCaps = false
                        setOnClickListener { v ->
                            presetButtons.values.forEach { it.isSelected = false }
                            HabitTrackerPresetClickListener(presetRef, preset).onClick(v)
                            apply.invoke(presetRef.element)
                            repaint.invoke()
                            paintKind.invoke()
                        }
                    }
                    presetButtons[preset] = button
                    row.addView(button)
                }
                column.addView(HorizontalScrollView(this).apply { addView(row) })
            }

            column.addView(sheetLabelText("Icon"))
            val icons = LinearLayout(this)
            // Each chip is a smallStep with an empty action whose listener is replaced right here.
            EMOJIS.forEach { emoji ->
                icons.addView(smallStep(emoji) {}.apply {
                    setOnClickListener { v ->
                        HabitTrackerIconClickListener(presetRef, emoji, titleRef, iconRef).onClick(v)
                        // The icon change shows at once in the bubble.
                        repaint.invoke()
                    }
                })
            }
            column.addView(HorizontalScrollView(this).apply { addView(icons) })

            column.addView(sheetLabelText("Colour"))
            val swatches = LinearLayout(this)
            COLORS.forEach { hex ->
                swatches.addView(View(this).apply {
                    // The hex is stored as the tag because chooseColor reads the colour back from
                    // the clicked view.
                    tag = hex
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(android.graphics.Color.parseColor(hex))
                    }
                    layoutParams = LinearLayout.LayoutParams(dp(30), dp(30)).apply { marginEnd = dp(8) }
                    setOnClickListener { v -> HabitTrackerSwatchClickListener(colorRef, presetRef).onClick(v); repaint.invoke() }
                })
            }
            // The ↺ swatch resets the colour, through resetColor, to the preset's colour or the
            // default.
            swatches.addView(smallStep("↺") {}.apply {
                setOnClickListener { v -> HabitTrackerColorResetClickListener(colorRef, presetRef).onClick(v); repaint.invoke() }
            })
            column.addView(swatches)

            // The good/bad switch: a tinted strip that flips the flag.
            val kindLabel = TextView(this).apply {
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(colorOf(R.color.st_on_accent))
            }
            val kindStrip = LinearLayout(this).apply {
                gravity = Gravity.CENTER
                setPadding(dp(14), dp(12), dp(14), dp(12))
                addView(kindLabel)
            }
            // The preset lambdas created above call this; they only run on taps, which come after
            // this assignment.
            paintKind = HabitTrackerPaintKindAction(kindStrip, flagRef, kindLabel, updatePreview)
            // The flag is flipped first, then the strip is repainted from the new value.
            kindStrip.setOnClickListener { v -> HabitTrackerKindClickListener(flagRef, dialogRef).onClick(v); paintKind.invoke() }
            column.addView(kindStrip, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })

            // Each field's parent view is placed after the kind strip, so the inputs sit below the
            // chips and the switch, with 10 dp between them.
            listOf(name, goal, unit, price, currency).forEach {
                column.addView((it.parent as View), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
            }
            // Each keystroke in any field reruns the whole preview through the shared holder.
            name.addTextChangedListener(HabitTrackerNamePreviewListener(updatePreview))
            goal.addTextChangedListener(HabitTrackerGoalPreviewListener(updatePreview))
            unit.addTextChangedListener(HabitTrackerUnitPreviewListener(updatePreview))
            price.addTextChangedListener(HabitTrackerPricePreviewListener(updatePreview))
            currency.addTextChangedListener(HabitTrackerCurrencyPreviewListener(updatePreview))

            // Save reads the inputs, the kind flag, the icon holder and the preset, then closes
            // the sheet on success.
            column.addView(sheetAction("Save", primary = true) {
                HabitTrackerSaveClickListener(name, goal, flagRef, unit, price, currency, habit, this, iconRef,
                    presetRef, sheet).onClick(null)
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
            column.addView(sheetAction("Cancel") { HabitTrackerCancelClickListener(sheet).onClick(null) },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })

            // Initial paint: the kind strip first, which also refreshes the summary, then the
            // bubble and the name.
            paintKind.invoke()
            repaint.invoke()
        }
        dialog.show()
    }

    private fun sheetLabelText(text: String) = TextView(this).apply {
        this.text = text
        setTextColor(colorOf(R.color.st_sub))
        setPadding(0, dp(12), 0, dp(4))
    }

    companion object {
        /**
         * 24-hour clock, for example 18:05.
         */
        private val TIME = DateTimeFormatter.ofPattern("HH:mm")
        /**
         * Day and month names follow the device locale.
         */
        private val DATE = DateTimeFormatter.ofPattern("EEE d MMM yyyy")

        /** How many earlier days the detail lists for back-dated logging. */
        private const val HISTORY_DAYS = 14

        /** Twelve weeks in the heat grid. */
        private const val GRID_DAYS = 84

        /**
         * Each preset's goal and price go into the form only when positive, so Sugar leaves the
         * price field empty.
         */
        private val PRESETS = listOf(
            HabitPreset("Water", "💧", HabitKind.GOOD, "glass", 0.0, 8, "#2E9BFF"),
            HabitPreset("Workout", "🏋️", HabitKind.GOOD, "session", 0.0, 1, "#22A06B"),
            HabitPreset("Reading", "📖", HabitKind.GOOD, "chapter", 0.0, 1, "#8A5CF6"),
            HabitPreset("Smoking", "🚬", HabitKind.BAD, "cigarette", 0.5, 5, "#E5484D"),
            HabitPreset("Coffee", "☕", HabitKind.BAD, "cup", 3.0, 2, "#A0662B"),
            HabitPreset("Sugar", "🍬", HabitKind.BAD, "snack", 0.0, 1, "#F59E0B"),
        )
        /**
         * Icon choices offered as chips; tapping one sets the draft's icon.
         */
        private val EMOJIS = listOf("⭐", "💧", "🏃", "📖", "🧘", "🥗", "😴", "🚬", "☕", "🍺", "🍬", "📱")
        /**
         * Swatch colours. Each is parsed with Color.parseColor when drawn and kept as its view's
         * tag.
         */
        private val COLORS = listOf("#4F7CFF", "#22A06B", "#8A5CF6", "#E5484D", "#F59E0B", "#A0662B")
        /**
         * The colour resetColor falls back to when no preset is chosen.
         */
        private const val DEFAULT_COLOR = "#4F7CFF"

        /** Back: a habit's detail returns to the list; the list leaves the screen. */
        @JvmStatic
        fun handleBack(activity: HabitTrackerActivity, p1: OnBackPressedCallback): Any? {
            // A non-null detailId means the detail is showing, so back returns to the list.
            if (activity.detailId != null) {
                activity.detailId = null
                activity.render()
            } else {
                // Disabling this callback before re-dispatching lets the press fall through to
                // default handling, which finishes the activity; left enabled, the press would
                // come straight back here.
                p1.isEnabled = false
                activity.onBackPressedDispatcher.onBackPressed()
            }
            return Unit
        }

        /** "Add habit" under the list. */
        @JvmStatic
        fun openAddSheet(activity: HabitTrackerActivity, view: View) {
            activity.promptEdit(null)
        }

        /** Folds or opens a list section. */
        @JvmStatic
        fun toggleSection(expanded: Boolean, activity: HabitTrackerActivity, key: String, v: View?) {
            // List sections start open, so their key marks them folded.
            if (expanded) activity.expanded += key else activity.expanded -= key
            // For list sections a key's presence means folded, the reverse of toggleDay. So an
            // open section (expanded true) adds its key.
            activity.render()
        }

        /** A tap on a habit row opens its detail. */
        @JvmStatic
        fun openDetail(activity: HabitTrackerActivity, habit: Habit, v: View?) {
            // Setting the id is enough; render looks the habit up again.
            activity.detailId = habit.id
            activity.render()
        }

        /** The row's edit button. */
        @JvmStatic
        fun editFromRow(activity: HabitTrackerActivity, habit: Habit) {
            // The habit is reloaded so the sheet shows current values. The row's copy is used if
            // the store returns none.
            activity.promptEdit(HabitStore.get(activity, habit.id) ?: habit)
        }

        /**
         * Ignores the clicked view and just runs the action.
         */
        @JvmStatic
        fun runRoundButton(action: Function0<Unit>, v: View?) = action()

        @JvmStatic
        fun runSmallStep(action: Function0<Unit>, v: View?) = action()

        /** +1 for today; says how long it has been since the entry before. */
        @JvmStatic
        fun addOneToday(activity: HabitTrackerActivity, habit: Habit): Any? {
            // A habit deleted meanwhile yields null, and nothing is logged or redrawn.
            val prior = HabitStore.get(activity, habit.id) ?: return null
            // The gap is read before logging, so it measures from the previous entry.
            val gap = HabitStore.gapBefore(prior, System.currentTimeMillis())
            // addOne returns today's new count, which the limit check below uses.
            val count = HabitStore.addOne(activity, habit.id)
            if (gap != null) {
                // Uses the unit, or the name when the unit is blank, in the since-last message.
                activity.toast(activity.getString(R.string.pd_hk_since_last_toast, HabitStore.formatGap(gap),
                    prior.unit.ifBlank { prior.name }))
            }
            // With a limit of 2 coffees, the third entry gives count 3 > 2 and the warning; the
            // second (count 2) does not.
            if (prior.kind == HabitKind.BAD && prior.goal > 0 && count > prior.goal) {
                activity.toast("Over your limit of ${prior.goal} today")
            }
            activity.changed()
            return count
        }

        /** −1 for today (the latest entry of the day). */
        @JvmStatic
        fun removeOneToday(activity: HabitTrackerActivity, habit: Habit): Any? {
            // The count from removeOne is passed back unchanged after the redraw.
            val count = HabitStore.removeOne(activity, habit.id)
            activity.changed()
            return count
        }

        /** Insights: entries, streaks, gaps and the busiest hour. */
        @JvmStatic
        fun fillInsights(activity: HabitTrackerActivity, habit: Habit, p1: LinearLayout): Any? {
            val insights = HabitStore.insights(habit)
            with(activity) {
                p1.line("Total entries", insights.totalEntries.toString())
                p1.line("Active days", insights.activeDays.toString())
                // String.format uses the default locale, so the separator may be a comma. For
                // example, 10 entries over 4 active days shows 2.5.
                p1.line("Average per active day", String.format("%.1f", insights.avgPerActiveDay))
                p1.line("Current streak", "${insights.currentStreakDays} d")
                p1.line("Longest streak", "${insights.longestStreakDays} d")
                // Each optional insight is skipped when null, so a sparse history shows fewer
                // lines.
                insights.currentGapMs?.let { p1.line("Since last entry", HabitStore.formatGap(it)) }
                insights.avgGapMs?.let { p1.line("Average gap", HabitStore.formatGap(it)) }
                insights.longestGapMs?.let { p1.line("Longest gap", HabitStore.formatGap(it)) }
                insights.busiestHour?.let {
                    p1.line("Busiest hour", HabitStore.hourLabel(activity, it) + " (${insights.busiestHourCount})")
                }
                if (habit.unitPrice > 0) {
                    val today = HabitStore.today()
                    // today - 29 through today, inclusive, is thirty days.
                    p1.line("Cost, last 30 days",
                        HabitStore.formatCost(habit.currency, habit.costInRange(today - 29, today)))
                }
            }
            return Unit
        }

        /**
         * The heat grid: the last twelve weeks, oldest first. Level 1 is a day with entries; level 2
         * a day that met the goal of a good habit, or stayed within the limit of a bad one.
         */
        @JvmStatic
        fun fillHeatGrid(activity: HabitTrackerActivity, habit: Habit, p1: LinearLayout): Any? {
            val today = HabitStore.today()
            // Index 0 is today - 83 and index 83 is today, so the 84 levels run oldest first.
            val levels = IntArray(GRID_DAYS) { i -> dayLevel(habit, today - (GRID_DAYS - 1) + i) }
            p1.addView(HeatGridView(activity).apply {
                setData(levels)
                setPadding(0, activity.dp(12), 0, activity.dp(12))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = activity.dp(12); bottomMargin = activity.dp(12) })
            return Unit
        }

        /** One heat-grid cell's level, 0..2. */
        @JvmStatic
        internal fun dayLevel(habit: Habit, day: Long): Int {
            // No entries is level 0 whatever the goal, and a habit with no goal never reaches
            // level 2.
            val count = habit.countOn(day)
            if (count == 0) return 0
            if (habit.goal <= 0) return 1
            // For a good habit with goal 8, 8 or more gives 2 and 1–7 gives 1. For a bad habit
            // with limit 5, 1–5 gives 2 and 6 or more gives 1.
            return if (habit.kind == HabitKind.GOOD) { if (count >= habit.goal) 2 else 1 }
                else { if (count <= habit.goal) 2 else 1 }
        }

        /** Today's entries, each with its clock time and a delete button. */
        @JvmStatic
        fun fillTodayEntries(activity: HabitTrackerActivity, habit: Habit, day: Long, p1: LinearLayout): Any? {
            val times = habit.timesOn(day)
            // An empty day gets a single "None yet" line instead of rows.
            if (times.isEmpty()) with(activity) { p1.line("Entries", "None yet") }
            times.forEach { activity.timeEntryRow(p1, habit, it) }
            return Unit
        }

        /** The day's total, its cost and its goal or limit, with the clear-day button. */
        @JvmStatic
        fun fillDayTotals(activity: HabitTrackerActivity, habit: Habit, day: Long, p1: LinearLayout): Any? {
            val count = habit.countOn(day)
            with(activity) {
                // For example, 3 with unit "glass" shows "3 glass"; the unit is appended as typed.
                p1.line("Count", count.toString() + if (habit.unit.isBlank()) "" else " ${habit.unit}")
                if (habit.unitPrice > 0) p1.line("Cost", HabitStore.formatCost(habit.currency, habit.costOn(day)))
                // The label follows the kind: "Limit" for bad habits, "Goal" for good.
                if (habit.goal > 0) p1.line(if (habit.kind == HabitKind.BAD) "Limit" else "Goal", habit.goal.toString())
            }
            // Drawn last, and only when the day has entries.
            activity.clearDayButton(p1, habit, day)
            return Unit
        }

        /** The earlier days, newest first, for back-dated logging. */
        @JvmStatic
        fun fillEarlierDays(activity: HabitTrackerActivity, habit: Habit, p1: LinearLayout): Any? {
            val today = HabitStore.today()
            // Walks from yesterday back fourteen days, newest first. Today is left out because the
            // Today cards cover it.
            for (day in today - 1 downTo today - HISTORY_DAYS) activity.dateRow(p1, habit, day)
            return Unit
        }

        /** Edit. */
        @JvmStatic
        fun editHabit(activity: HabitTrackerActivity, habit: Habit, v: View?) {
            activity.promptEdit(habit)
        }

        /** Export: the person picks where the CSV goes. */
        @JvmStatic
        fun exportHabit(activity: HabitTrackerActivity, habit: Habit, v: View?) {
            // Set before launching so writeExport knows which habit the picked document is for.
            activity.exportId = habit.id
            // The file name comes from the habit name. "Morning Run!" becomes "Morning_Run_",
            // trimmed to "Morning_Run.csv", and a name with no letters or digits gives
            // "habit.csv".
            activity.exportLauncher.launch(habit.name.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_').ifBlank { "habit" } + ".csv")
        }

        /** Add a home-screen widget. */
        @JvmStatic
        fun addWidget(activity: HabitTrackerActivity, habit: Habit, v: View?) {
            // The Pro check and the pin request both happen in pinWidget.
            activity.pinWidget(habit.id)
        }

        /** Delete, after asking. */
        @JvmStatic
        fun confirmDelete(activity: HabitTrackerActivity, habit: Habit, v: View?) {
            // Cancel only dismisses; the positive button's listener leads to deleteHabit.
            AlertDialog.Builder(activity)
                .setTitle("Delete ${habit.name}?")
                .setMessage("The habit and all its entries are removed.")
                .setPositiveButton("Delete", HabitTrackerDeleteConfirmListener(activity, habit))
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        @JvmStatic
        fun deleteHabit(activity: HabitTrackerActivity, habit: Habit, di: DialogInterface, which: Int) {
            HabitStore.delete(activity, habit.id)
            // Cleared so the redraw shows the list rather than looking up the deleted habit.
            activity.detailId = null
            activity.changed()
        }

        /** Deletes one logged entry. */
        @JvmStatic
        fun removeEntry(activity: HabitTrackerActivity, habit: Habit, time: Long): Any? {
            // Removes the entry with this exact timestamp, then refreshes widgets and redraws.
            HabitStore.removeEventAt(activity, habit.id, time)
            activity.changed()
            return Unit
        }

        @JvmStatic
        fun askClearDay(activity: HabitTrackerActivity, habit: Habit, day: Long, v: View?) {
            activity.confirmClearDay(habit, day)
        }

        @JvmStatic
        fun clearDay(activity: HabitTrackerActivity, habit: Habit, day: Long, dialog: DialogInterface, which: Int) {
            // Every entry of the day goes at once, then widgets and screen refresh.
            HabitStore.clearDay(activity, habit.id, day)
            activity.changed()
        }

        /** Opens or folds an earlier day. */
        @JvmStatic
        fun toggleDay(expanded: Boolean, activity: HabitTrackerActivity, key: String, v: View?) {
            // For earlier days a key's presence means open, so an open day (expanded true) removes
            // its key.
            if (expanded) activity.expanded -= key else activity.expanded += key
            activity.render()
        }

        /** Writes the CSV to the document the person picked; nothing when they backed out. */
        @JvmStatic
        fun writeExport(activity: HabitTrackerActivity, result: Uri?) {
            // The id is read and cleared first, so neither a cancelled pick nor a later result can
            // reuse it.
            val habit = activity.exportId?.let { HabitStore.get(activity, it) }
            activity.exportId = null
            if (result == null || habit == null) return
            val written = runCatching {
                // A null stream fails at !! and, like any write error, ends in runCatching's
                // failure and the error toast; use closes the stream after writing.
                activity.contentResolver.openOutputStream(result)!!.use { it.write(HabitStore.toCsv(habit).toByteArray()) }
            }.isSuccess
            // The count is the number of events on the habit as loaded above.
            activity.toast(if (written) "Exported ${habit.events.size} entries" else "Could not write the file")
        }

        /** Pins the habit widget; the launcher places it and its first tap binds it to a habit. */
        @JvmStatic
        fun requestPinWidget(activity: HabitTrackerActivity, id: Long) {
            val mgr = AppWidgetManager.getInstance(activity)
            // A habit that already has a widget gets a message and no second pin request.
            if (HabitWidgetProvider.hasWidgetFor(activity, id)) {
                activity.toast("This habit already has a widget")
                return
            }
            // requestPinAppWidget exists from API 26. The || chain stops early, so older devices
            // never call it. A false return when the launcher declines also falls back to the
            // manual instructions.
            if (Build.VERSION.SDK_INT < 26 || !mgr.isRequestPinAppWidgetSupported ||
                !mgr.requestPinAppWidget(ComponentName(activity, HabitWidgetProvider::class.java), null, null)) {
                activity.toast("Long-press your home screen, open Widgets and add the habit widget.")
            }
        }

        // ---- Add / edit sheet ----------------------------------------------

        /** A preset button: it becomes the chosen preset and shows as selected. */
        @JvmStatic
        fun choosePreset(presetRef: Ref.ObjectRef<HabitPreset?>, preset: HabitPreset, v: View?) {
            // Only marks this button; the caller has already deselected the others.
            presetRef.element = preset
            v?.isSelected = true
        }

        /** Fills the form from a preset; null leaves the form as it is. */
        @JvmStatic
        fun applyPreset(
            titleInput: EditText, activity: HabitTrackerActivity, titleRef: Ref.ObjectRef<String>,
            iconRef: Ref.ObjectRef<String>, colorRef: Ref.ObjectRef<String>, targetInput: EditText,
            flagRef: Ref.BooleanRef, unitInput: EditText, noteInput: EditText,
            dialogRef: Ref.ObjectRef<BottomSheetDialog?>, presetRef: Ref.ObjectRef<HabitPreset?>, p1: HabitPreset?,
        ): Any? {
            // A null preset returns before any holder or input is touched.
            val preset = p1 ?: return null
            presetRef.element = preset
            titleRef.element = preset.name
            iconRef.element = preset.emoji
            colorRef.element = preset.color
            flagRef.element = preset.kind == HabitKind.BAD
            // The inputs are filled after the holders; each setText fires that field's text
            // watcher, which reruns the preview.
            titleInput.setText(preset.name)
            // For example, Coffee fills the goal field with "2" and the price field with "3.0",
            // while Sugar's price 0.0 leaves the price field empty.
            targetInput.setText(if (preset.goal > 0) preset.goal.toString() else "")
            unitInput.setText(preset.unit)
            noteInput.setText(if (preset.unitPrice > 0) preset.unitPrice.toString() else "")
            // The filled form is taller than the half-open sheet.
            dialogRef.element?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
            return Unit
        }

        /** An icon chip: the habit takes that emoji; a preset with another emoji no longer applies. */
        @JvmStatic
        fun chooseIcon(
            presetRef: Ref.ObjectRef<HabitPreset?>, label: String, titleRef: Ref.ObjectRef<String>,
            iconRef: Ref.ObjectRef<String>, v: View?,
        ) {
            // Picking the preset's own emoji keeps the preset; any other emoji clears it from
            // presetRef.
            iconRef.element = label
            if (presetRef.element?.emoji != label) presetRef.element = null
            v?.contentDescription = titleRef.element
        }

        /** A colour swatch: its colour (the view's tag) becomes the habit's preview colour. */
        @JvmStatic
        fun chooseColor(firstRef: Ref.ObjectRef<*>, secondRef: Ref.ObjectRef<*>, v: View?) {
            // Views without a String tag are ignored.
            val hex = v?.tag as? String ?: return
            @Suppress("UNCHECKED_CAST")
            (firstRef as Ref.ObjectRef<String>).element = hex
            // Picking the preset's own colour keeps the preset; any other colour clears it.
            if ((secondRef.element as? HabitPreset)?.color != hex) (secondRef as Ref.ObjectRef<HabitPreset?>).element = null
        }

        /** Resets the colour: the chosen preset's, else the default. */
        @JvmStatic
        fun resetColor(firstRef: Ref.ObjectRef<*>, secondRef: Ref.ObjectRef<*>, v: View?) {
            // With no preset, or a non-preset value in secondRef, the reset lands on
            // DEFAULT_COLOR.
            @Suppress("UNCHECKED_CAST")
            (firstRef as Ref.ObjectRef<String>).element = (secondRef.element as? HabitPreset)?.color ?: DEFAULT_COLOR
        }

        /** The good/bad switch flips the flag. */
        @JvmStatic
        fun flipKind(flagRef: Ref.BooleanRef, dialogRef: Ref.ObjectRef<BottomSheetDialog?>, v: View?) {
            // Only while the sheet is open; a late tap after dismissal changes nothing.
            if (dialogRef.element?.isShowing == false) return
            // A null dialog holder is not false, so the flag still flips in that case; only a
            // dialog known to be dismissed blocks it.
            flagRef.element = !flagRef.element
        }

        /** Paints the good/bad switch from the flag, then refreshes the preview held in [valueRef]. */
        @JvmStatic
        fun paintKindSwitch(layout: LinearLayout, flagRef: Ref.BooleanRef, textView: TextView, valueRef: Ref.ObjectRef<*>): Any? {
            val context = layout.context
            // The ⇄ shows that a tap switches the kind.
            textView.text = context.getString(if (flagRef.element) R.string.wg_cfg_bad else R.string.wg_cfg_good) + "  ⇄"
            layout.background = GradientDrawable().apply {
                cornerRadius = layout.dp(14).toFloat()
                // Bad habits get the warn colour and good ones the good colour, matching the flag
                // just read.
                setColor(context.colorOf(if (flagRef.element) R.color.st_warn else R.color.st_good))
            }
            // The holder is loosely typed; if it does not hold a function, the safe cast skips the
            // call.
            @Suppress("UNCHECKED_CAST")
            (valueRef.element as? () -> Unit)?.invoke()
            return Unit
        }

        /** Repaints the emoji bubble (icon and colour) and the name, then the rest of the preview. */
        @JvmStatic
        fun paintBubble(
            activity: HabitTrackerActivity, firstTextView: TextView, firstRef: Ref.ObjectRef<*>,
            secondTextView: TextView, secondRef: Ref.ObjectRef<*>, thirdRef: Ref.ObjectRef<*>,
            fourthRef: Ref.ObjectRef<*>, fifthRef: Ref.ObjectRef<*>,
        ): Any? {
            firstTextView.text = firstRef.element as? String ?: ""
            // A null or malformed hex makes parseColor throw; runCatching turns that into the
            // accent colour.
            val color = runCatching { android.graphics.Color.parseColor(thirdRef.element as? String) }
                .getOrDefault(activity.colorOf(R.color.st_accent))
            firstTextView.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
            // The hint shows the chosen preset's name, or "New habit", whenever the name text is
            // empty.
            secondTextView.hint = (fourthRef.element as? HabitPreset)?.name ?: "New habit"
            secondTextView.text = secondRef.element as? String ?: ""
            // After the bubble, the rest of the preview is refreshed through the holder.
            @Suppress("UNCHECKED_CAST")
            (fifthRef.element as? () -> Unit)?.invoke()
            return Unit
        }

        /** The live preview from the form: name, kind, goal or limit, unit and price. */
        @JvmStatic
        fun refreshPreview(
            firstTextView: TextView, firstRef: Ref.ObjectRef<*>, secondTextView: TextView,
            firstInput: EditText, secondInput: EditText, thirdInput: EditText, fourthInput: EditText,
            activity: HabitTrackerActivity, flagRef: Ref.BooleanRef, fifthInput: EditText,
            secondRef: Ref.ObjectRef<*>, thirdTextView: TextView,
        ): Any? {
            val name = firstInput.text.toString().trim()
            // Writes the typed name back into the holder, so later bubble repaints show what was
            // typed rather than the initial name.
            @Suppress("UNCHECKED_CAST")
            (secondRef as Ref.ObjectRef<String>).element = name
            firstTextView.text = firstRef.element as? String ?: ""
            secondTextView.text = name
            // Empty or non-numeric input counts as 0 and adds no goal part.
            val goal = secondInput.text.toString().toIntOrNull() ?: 0
            val unit = thirdInput.text.toString().trim()
            // A comma decimal is accepted: "2,5" reads as 2.5.
            val price = fourthInput.text.toString().replace(",", ".").toDoubleOrNull() ?: 0.0
            val parts = mutableListOf(activity.getString(if (flagRef.element) R.string.wg_cfg_bad else R.string.wg_cfg_good))
            // For example, the bad kind with goal 5 and unit cigarette adds "max 5 cigarette a
            // day".
            if (goal > 0) parts += (if (flagRef.element) "max " else "goal ") + goal + (if (unit.isBlank()) "" else " $unit") + " a day"
            if (price > 0) parts += HabitStore.formatCost(fifthInput.text.toString().trim(), price) + " each"
            thirdTextView.text = parts.joinToString(" · ")
            return Unit
        }

        /** Save: a name is required; a new habit is added, an existing one keeps its entries. */
        @JvmStatic
        fun saveHabit(
            nameInput: EditText, targetInput: EditText, flagRef: Ref.BooleanRef, unitInput: EditText,
            noteInput: EditText, goalInput: EditText, habit: Habit, activity: HabitTrackerActivity,
            stateRef: Ref.ObjectRef<*>, presetRef: Ref.ObjectRef<HabitPreset?>, dialog: BottomSheetDialog, v: View?,
        ) {
            val name = nameInput.text.toString().trim()
            if (name.isEmpty()) {
                // Returns with the sheet still open so the person can fix the name.
                nameInput.error = "Enter a name"
                return
            }
            // A blank icon falls back to the chosen preset's emoji, then to ⭐.
            val emoji = (stateRef.element as? String)?.ifBlank { null } ?: presetRef.element?.emoji ?: "⭐"
            val kind = if (flagRef.element) HabitKind.BAD else HabitKind.GOOD
            // Unparseable input saves 0, meaning no goal; a negative number is raised to 0.
            val goal = targetInput.text.toString().toIntOrNull()?.coerceAtLeast(0) ?: 0
            val unit = unitInput.text.toString().trim()
            // A comma decimal is accepted as in the preview; a negative price becomes 0.
            val price = noteInput.text.toString().replace(",", ".").toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0
            val currency = goalInput.text.toString().trim()
            // A negative id marks the placeholder built by promptEdit, so this is an add.
            if (habit.id < 0) {
                HabitStore.add(activity, name, emoji, kind, unit, price, currency, goal)
            } else {
                // Reloaded before copying so entries logged since the sheet opened are kept; only
                // the edited fields are replaced.
                val current = HabitStore.get(activity, habit.id) ?: habit
                HabitStore.update(activity, current.copy(name = name, emoji = emoji, kind = kind, unit = unit,
                    unitPrice = price, currency = currency, goal = goal))
            }
            // The sheet closes only after a successful save, then widgets and screen refresh.
            dialog.dismiss()
            activity.changed()
        }

        /**
         * Dismisses the sheet and saves nothing.
         */
        @JvmStatic
        fun cancelEdit(dialog: BottomSheetDialog, v: View?) = dialog.dismiss()
    }
}
