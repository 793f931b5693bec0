/*
 * Works the savings goals screen through its sheets: the step-by-step goal editor, contributions,
 * the sort chip, and each goal's menu for hold, resume, edit and delete. Goals are either built
 * through the editor or stored directly with goal(). Every check reads the stored Goal back from
 * ExpenseStore or looks for text on screen. A missing name, target or contribution is refused with
 * a toast, and the test keeps working in the same sheet afterwards. Deletions confirm through an
 * alert whose click only takes effect once the main looper is idled.
 */
package com.norvolio.smarttools.ex

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.SavingsGoalsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class SavingsGoalsActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before fun ledger() = freshLedger()

    private fun open(): View = Robolectric.buildActivity(SavingsGoalsActivity::class.java).setup().get().window.decorView

    private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Picks the first EditText whose hint equals the text exactly, and fails when none matches.
     */
    private fun View.input(hint: String) = descendants().filterIsInstance<EditText>().first { it.hint == hint }

    /** The editor's amount field labelled [label]: its hint is "0", so it is found by the label. */
    private fun View.amount(label: String) =
        findLabelled(label).descendants().filterIsInstance<EditText>().single()

    /**
     * Returns the parent of the first TextView whose whole text is the label. The label and its
     * field must therefore share that parent.
     */
    private fun View.findLabelled(label: String): View =
        descendants().filterIsInstance<TextView>().first { it.text.toString() == label }.parent as View

    /**
     * A null date is stored as 0, the value the edit test later reads back for a goal without a
     * date.
     */
    private fun goal(name: String, target: Long, saved: Long, date: LocalDate? = null) =
        Goal(ExpenseStore.newId(), name, target, saved, date?.toEpochDay() ?: 0).also { ExpenseStore.addGoal(app, it) }

    /** The goal names on screen, in the order shown. */
    private fun View.order(vararg names: String) =
        descendants().filterIsInstance<TextView>().map { it.text.toString() }.filter { it in names }

    @Test
    fun goalIsCreatedFilledAndReached() {
        val root = open()
        assertTrue(root.shows(app.getString(R.string.ex_goals_empty_title)))

        root.tap(app.getString(R.string.ex_goals_add))
        // The emoji is picked before the name is typed, and it is stored with the goal.
        sheet().tap("✈️")
        sheet().input(app.getString(R.string.ex_goals_name_hint)).setText("Trip")
        sheet().tap(app.getString(R.string.ex_goals_next))
        // Typing 1000 stores 100_000 minor units, so the field takes whole currency units.
        sheet().amount(app.getString(R.string.ex_goals_target, "INR")).setText("1000")
        // The 12-month chip sets the target date to today plus 12 months.
        sheet().tap(app.resources.getQuantityString(R.plurals.ex_goals_months, 12, 12))
        sheet().tap(app.getString(R.string.ex_goals_next))
        sheet().amount(app.getString(R.string.ex_goals_saved, "INR")).setText("200")
        sheet().tap(app.getString(R.string.ex_goals_save))

        val saved = ExpenseStore.goals(app).single()
        assertEquals(listOf<Any>("Trip", "✈️", 100_000L, 20_000L, LocalDate.now().plusMonths(12).toEpochDay()),
            listOf(saved.name, saved.emoji, saved.targetMinor, saved.savedMinor, saved.targetDate))
        // No monthly amount typed: the rest spread over the 12 months, rounded up.
        assertEquals(6_667L, saved.monthlyMinor)

        root.tap("Trip")
        root.tap(app.getString(R.string.ex_goals_contribute))
        // The 800 added brings 20_000 saved up to 100_000, exactly the target.
        sheet().amount(app.getString(R.string.ex_goals_amount, "INR")).setText("800")
        sheet().tap(app.getString(R.string.ex_goals_contribute))
        assertEquals(app.getString(R.string.ex_goals_reached, "Trip"), ShadowToast.getTextOfLatestToast())
        assertEquals(GoalStatus.COMPLETED, ExpenseStore.goals(app).single().status)
        // Reaching the target moves the goal to the done tab.
        assertTrue(root.shows(app.getString(R.string.ex_goals_tab_done)))
    }

    @Test
    fun listSortsByEachOrder() {
        val today = LocalDate.now()
        goal("Bike", 50_000, 40_000, today.plusMonths(24))
        goal("Car", 500_000, 50_000, today.plusMonths(6))
        goal("Aquarium", 10_000, 5_000)
        val root = open()
        val names = arrayOf("Bike", "Car", "Aquarium")
        // The default order follows the saved share, highest first: Bike 80%, Aquarium 50%, Car
        // 10%.
        assertEquals(listOf("Bike", "Aquarium", "Car"), root.order(*names))

        fun sortBy(label: Int) {
            // Formatting the chip label with an empty argument leaves its fixed text, which is
            // matched as a prefix of the chip's current label.
            val chip = app.getString(R.string.ex_goals_sort_chip, "")
            root.descendants().filterIsInstance<TextView>().first { it.text.startsWith(chip) }.performClick()
            sheet().tap(app.getString(label))
        }
        sortBy(R.string.ex_goals_sort_name)
        assertEquals(listOf("Aquarium", "Bike", "Car"), root.order(*names))
        // A goal without a date comes after every dated one.
        sortBy(R.string.ex_goals_sort_date)
        // Car is due in 6 months and Bike in 24, while Aquarium has no date.
        assertEquals(listOf("Car", "Bike", "Aquarium"), root.order(*names))
        sortBy(R.string.ex_goals_sort_amount)
        // Sorted by target, largest first: 500_000, 50_000, 10_000.
        assertEquals(listOf("Car", "Bike", "Aquarium"), root.order(*names))
    }

    @Test
    fun goalIsHeldResumedAndDeletedFromItsMenu() {
        goal("Bike", 50_000, 10_000)
        val root = open()

        // Opens the menu of the only goal.
        root.tap("⋯")
        sheet().tap(app.getString(R.string.ex_goals_hold))
        assertEquals(GoalStatus.ON_HOLD, ExpenseStore.goals(app).single().status)
        // The held goal leaves the active tab, which then shows its empty note.
        assertTrue(root.shows(app.getString(R.string.ex_goals_none_here)))
        // Tab labels carry their count, here one held goal.
        root.tap(app.getString(R.string.ex_goals_tab_count, app.getString(R.string.ex_goals_tab_hold), 1))
        assertTrue(root.shows("Bike"))

        root.tap("⋯")
        sheet().tap(app.getString(R.string.ex_goals_resume))
        assertEquals(GoalStatus.IN_PROGRESS, ExpenseStore.goals(app).single().status)

        // After resuming, the goal is back under the active tab, which must be selected before its
        // menu can be reached again.
        root.tap(app.getString(R.string.ex_goals_tab_count, app.getString(R.string.ex_goals_tab_active), 1))
        root.tap("⋯")
        sheet().tap(app.getString(R.string.ex_goals_delete))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ExpenseStore.goals(app).isEmpty())
        assertTrue(root.shows(app.getString(R.string.ex_goals_empty_title)))
    }

    @Test
    fun editorChecksEachStepAndTakesAPickedOrSkippedDate() {
        val root = open()
        root.tap(app.getString(R.string.ex_goals_add))
        // Next on the first step without a name is refused.
        sheet().tap(app.getString(R.string.ex_goals_next))
        assertEquals(app.getString(R.string.ex_goals_need_name), ShadowToast.getTextOfLatestToast())
        sheet().input(app.getString(R.string.ex_goals_name_hint)).setText("Laptop")
        sheet().tap(app.getString(R.string.ex_goals_next))
        // The first Next reached the target step, and this second one is refused because no target
        // is set.
        sheet().tap(app.getString(R.string.ex_goals_next))
        assertEquals(app.getString(R.string.ex_goals_need_target), ShadowToast.getTextOfLatestToast())

        val editor = sheet()
        editor.amount(app.getString(R.string.ex_goals_target, "INR")).setText("900")
        // Clicking the field hinted as having no date opens the date picker.
        editor.input(app.getString(R.string.ex_goals_no_date)).performClick()
        val picked = LocalDate.now().plusMonths(3).withDayOfMonth(1)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months are zero-based, hence monthValue - 1.
            updateDate(picked.year, picked.monthValue - 1, picked.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Lets the picker's answer reach the editor before the test moves on.
        shadowOf(Looper.getMainLooper()).idle()
        editor.tap(app.getString(R.string.ex_goals_next))
        editor.tap(app.getString(R.string.ex_goals_save))
        val withDate = ExpenseStore.goals(app).single()
        assertEquals(picked.toEpochDay(), withDate.targetDate)

        // Editing again and skipping the date clears it; a typed monthly amount stands.
        root.tap("⋯")
        sheet().tap(app.getString(R.string.ex_goals_edit))
        val again = sheet()
        again.tap(app.getString(R.string.ex_goals_next))
        again.tap(app.getString(R.string.ex_goals_skip_date))
        again.input(app.getString(R.string.ex_goals_monthly_hint)).setText("50")
        again.tap(app.getString(R.string.ex_goals_save))
        val skipped = ExpenseStore.goals(app).single()
        // The goal keeps its id, skipping the date stores 0, and the typed 50 is stored as 5_000
        // rather than a computed monthly amount.
        assertEquals(listOf(withDate.id, 0L, 5_000L), listOf(skipped.id, skipped.targetDate, skipped.monthlyMinor))

        root.tap("Laptop")
        root.tap(app.getString(R.string.ex_goals_contribute))
        // A contribution of zero is refused with a toast.
        sheet().amount(app.getString(R.string.ex_goals_amount, "INR")).setText("0")
        sheet().tap(app.getString(R.string.ex_goals_contribute))
        assertEquals(app.getString(R.string.ex_goals_need_amount), ShadowToast.getTextOfLatestToast())
    }
}
