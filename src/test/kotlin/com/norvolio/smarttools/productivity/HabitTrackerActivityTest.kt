/*
 * Exercises the habit tracker screen against the real HabitStore. Habits are added either through
 * the add sheet, a dialog reached through ShadowDialog, or straight through the store. They are
 * then counted with the + and − buttons and checked both on screen and in the stored events. The
 * "habitId" extra opens one habit's detail, where an earlier day can be opened and back-dated and
 * a day can be cleared after a confirming dialog; back returns to the list. Two tests call
 * dayLevel and the store's day helpers directly to pin down heat grid levels and the day boundary.
 */
package com.norvolio.smarttools.productivity

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.pd.HabitKind
import com.norvolio.smarttools.pd.HabitStore
import com.norvolio.smarttools.pd.epochDayOf
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.HabitTrackerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HabitTrackerActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * The default intent opens the list. Tests pass their own intent to add the habitId extra.
     */
    private fun open(intent: Intent = Intent(app, HabitTrackerActivity::class.java)) =
        Robolectric.buildActivity(HabitTrackerActivity::class.java, intent).setup().get()

    /**
     * The add sheet is a dialog, so its views are searched from the latest dialog's window, not
     * from the activity's.
     */
    private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Fields are told apart by their hint text. first throws if no EditText carries that hint.
     */
    private fun View.input(hint: String): EditText =
        descendants().filterIsInstance<EditText>().first { it.hint?.toString() == hint }

    @Test
    fun addAHabitFromAPresetAndCountIt() {
        val activity = open()
        val screen = activity.window.decorView
        screen.tap("Add habit")
        sheet().tap("💧 Water")
        // Picking the Water preset fills the form, putting 8 in the goal field.
        assertEquals("8", sheet().input("Daily goal or limit (0 for none)").text.toString())
        sheet().tap("Save")
        idle()

        // single also checks that saving created exactly one habit.
        val habit = HabitStore.all(app).single()
        assertEquals("Water", habit.name)
        assertEquals(HabitKind.GOOD, habit.kind)
        assertTrue(screen.shows("💧 Water"))
        assertTrue(screen.shows("0 of 8"))

        screen.tap("+")
        screen.tap("+")
        assertTrue(screen.shows("2 of 8"))
        screen.tap("−")
        // Two pluses and one minus leave a count of 1 for today in the store itself, not only on
        // screen.
        assertEquals(1, HabitStore.get(app, habit.id)!!.countOn(HabitStore.today()))
    }

    @Test
    fun aBadPresetTurnsTheKindStripToBad() {
        open().window.decorView.tap("Add habit")
        sheet().tap("☕ Coffee")
        // The kind strip's label is the bad label followed by two spaces and the swap arrow.
        assertTrue(sheet().shows(app.getString(R.string.wg_cfg_bad) + "  ⇄"))
    }

    @Test
    fun aNamelessHabitIsNotSaved() {
        open().window.decorView.tap("Add habit")
        sheet().tap("Save")
        // A blank name only sets an error on the Name field, and nothing reaches the store.
        assertEquals("Enter a name", sheet().input("Name").error.toString())
        assertTrue(HabitStore.all(app).isEmpty())
    }

    @Test
    fun theWidgetsExtraOpensTheDetailAndBackReturnsToTheList() {
        // Created in the store before the screen opens, so the habitId extra points at an existing
        // habit.
        val habit = HabitStore.add(app, "Smoking", "🚬", HabitKind.BAD, "cigarette", 0.5, "$", 2)
        val activity = open(Intent(app, HabitTrackerActivity::class.java).putExtra("habitId", habit.id))
        val screen = activity.window.decorView
        assertTrue(screen.shows("Earlier days"))

        // Back-dated: yesterday opened and counted twice.
        val yesterday = HabitStore.today() - 1
        // The first label starting with "▸ " is a closed earlier day. Clicking its parent row
        // opens it, and yesterday is the day expected to open.
        screen.descendants().filterIsInstance<android.widget.TextView>()
            .first { it.text.startsWith("▸ ") }.let { (it.parent as View).performClick() }
        idle()
        // Once the day is open there are several "+" buttons on screen. The last one belongs to
        // the opened earlier day.
        screen.descendants().filterIsInstance<android.widget.TextView>().filter { it.text == "+" }.last().performClick()
        screen.descendants().filterIsInstance<android.widget.TextView>().filter { it.text == "+" }.last().performClick()
        val logged = HabitStore.get(app, habit.id)!!
        assertEquals(2, logged.countOn(yesterday))
        // Each back-dated event falls on yesterday and carries no clock time, as hasNoClockTime
        // reports.
        assertTrue(logged.events.all { epochDayOf(it) == yesterday && HabitStore.hasNoClockTime(it) })

        // Back goes through the dispatcher, so the activity's own callback returns from the detail
        // to the list.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(screen.shows("🚬 Smoking"))
    }

    @Test
    fun clearingADayAsksFirst() {
        val habit = HabitStore.add(app, "Coffee", "☕", HabitKind.BAD, "cup", 0.0, "", 0)
        HabitStore.addOne(app, habit.id)
        val screen = open(Intent(app, HabitTrackerActivity::class.java).putExtra("habitId", habit.id)).window.decorView
        // The tap only asks. The total stays at 1 until the dialog's positive button is pressed.
        screen.tap("Clear this day")
        assertEquals(1, HabitStore.get(app, habit.id)!!.total())
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, HabitStore.get(app, habit.id)!!.total())
    }

    @Test
    fun theHeatGridMarksGoalsAndLimits() {
        val today = HabitStore.today()
        val good = HabitStore.add(app, "Run", "🏃", HabitKind.GOOD, "", 0.0, "", 2)
        HabitStore.addOne(app, good.id)
        // For a good habit with a goal of 2, one event gives level 1 and reaching the goal gives
        // level 2.
        assertEquals(1, HabitTrackerActivity.dayLevel(HabitStore.get(app, good.id)!!, today))
        HabitStore.addOne(app, good.id)
        assertEquals(2, HabitTrackerActivity.dayLevel(HabitStore.get(app, good.id)!!, today))

        val bad = HabitStore.add(app, "Soda", "🥤", HabitKind.BAD, "", 0.0, "", 1)
        // For a bad habit with a limit of 1, no entries give level 0. One entry, within the limit,
        // gives 2, and two entries, over it, drop to 1.
        assertEquals(0, HabitTrackerActivity.dayLevel(bad, today))
        HabitStore.addOne(app, bad.id)
        assertEquals(2, HabitTrackerActivity.dayLevel(HabitStore.get(app, bad.id)!!, today))
        HabitStore.addOne(app, bad.id)
        assertEquals(1, HabitTrackerActivity.dayLevel(HabitStore.get(app, bad.id)!!, today))
    }

    @Test
    fun anEventAtMidnightCountsForItsOwnDay() {
        val day = HabitStore.today() - 3
        // dayStartMillis returns the first millisecond of a day. That instant maps to the day
        // itself, and one millisecond earlier maps to the day before.
        val start = HabitStore.dayStartMillis(day)
        assertEquals(day, epochDayOf(start))
        assertEquals(day - 1, epochDayOf(start - 1))
    }
}
