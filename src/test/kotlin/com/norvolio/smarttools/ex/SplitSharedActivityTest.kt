/*
 * Robolectric tests that drive the shared-expense split screen as a person would: tapping visible
 * text, filling fields in whichever dialog opened last, and then checking both the groups
 * ExpenseStore keeps and the text the screen shows. freshLedger runs before each test, and later
 * checks call single() on the stored groups, so every test relies on starting without groups. Any
 * sheet() call must come after the tap that opens that dialog, because it reads the latest dialog
 * at the moment it is called.
 */
package com.norvolio.smarttools.ex

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.SplitSharedActivity
import com.norvolio.smarttools.tools.SplitSharedActivityRenderWhoOwesDebt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
class SplitSharedActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before fun ledger() = freshLedger()

    /**
     * setup() carries the activity through create, start and resume, and the whole window's decor
     * view is returned so text searches cover the full screen.
     */
    private fun open(): View = Robolectric.buildActivity(SplitSharedActivity::class.java).setup().get().window.decorView

    /**
     * Reads the dialog open at call time, which is why the tests call it again after each tap that
     * opens a new sheet instead of keeping the old view.
     */
    private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * first() throws when no EditText carries that hint, so a renamed hint fails the test at the
     * lookup.
     */
    private fun View.input(hint: Int) = descendants().filterIsInstance<EditText>().first { it.hint == app.getString(hint) }

    /**
     * Amounts are kept in INR minor units, so 60_000 formats as 600 rupees.
     */
    private fun rupees(minor: Long) = Money.format(minor, "INR")

    /**
     * Saves a group named "Trip" whose members come from (name, paid minor units) pairs, so the
     * screen opened afterwards lists it.
     */
    private fun group(vararg paid: Pair<String, Long>) =
        SplitGroup(ExpenseStore.newId(), "Trip", paid.map { SplitMember(it.first, it.second) }).also { ExpenseStore.addGroup(app, it) }

    @Test
    fun groupShowsWhoOwesWhomAndSettlesUp() {
        val root = open()
        root.tap(app.getString(R.string.ex_split_new_group))
        sheet().apply {
            input(R.string.ex_split_group_name_hint).setText("Goa trip")
            // Expected result: "You" comes first, and the second, lower-case "asha" is dropped as
            // a duplicate of "Asha".
            input(R.string.ex_split_members_hint).setText("Asha, Ben, asha")
            tap(app.getString(R.string.ex_split_create))
        }
        assertEquals(listOf("You", "Asha", "Ben"), ExpenseStore.groups(app).single().members.map { it.name })

        root.tap("You")
        sheet().tap(app.getString(R.string.ex_split_edit_paid, "You"))
        sheet().apply {
            // 900 becomes 90_000 minor units paid by You, so each share is 30_000: Asha and Ben
            // each owe 30_000, and You gets back 60_000.
            input(R.string.ex_split_amount_hint).setText("900")
            tap(app.getString(R.string.ex_add_save))
        }
        assertTrue(root.shows(app.getString(R.string.ex_split_pays, "Asha", "You")))
        assertTrue(root.shows(app.getString(R.string.ex_split_gets, rupees(60_000))))

        root.tap(app.getString(R.string.ex_split_settle))
        // Settling sets each member's paid amount to their share, so no debts remain and the
        // who-owes heading disappears.
        assertEquals(listOf(30_000L, 30_000L, 30_000L), ExpenseStore.groups(app).single().members.map { it.paidMinor })
        assertFalse(root.shows(app.getString(R.string.ex_split_who_owes)))
    }

    @Test
    fun largestDebtorPaysLargestCreditorFirst() {
        // Total 160 over four gives a share of 40, so the balances are A +60, B −40, C +10 and D
        // −30. B pays A 40, leaving A owed 20. D pays A 20, then pays the remaining 10 to C.
        val trip = SplitGroup("g", "Trip", listOf(SplitMember("A", 100), SplitMember("B", 0),
            SplitMember("C", 50), SplitMember("D", 10)))
        assertEquals(listOf(
            SplitSharedActivityRenderWhoOwesDebt("B", "A", 40, "Trip"),
            SplitSharedActivityRenderWhoOwesDebt("D", "A", 20, "Trip"),
            SplitSharedActivityRenderWhoOwesDebt("D", "C", 10, "Trip")), SplitSharedActivity.settleTransfers(trip))
        // The odd minor unit of an uneven total falls to the first member's share.
        val dinner = SplitGroup("g", "Dinner", listOf(SplitMember("A", 100), SplitMember("B", 0), SplitMember("C", 0)))
        // 100 over three is 33 with 1 left over. A's share is 34, so B and C each owe 33.
        assertEquals(listOf(33L, 33L), SplitSharedActivity.settleTransfers(dinner).map { it.amount })
    }

    @Test
    fun memberIsAddedOnceWithAValidAmountAndRemoved() {
        group("You" to 0L)
        val root = open()
        root.tap("Trip")
        root.tap("+  " + app.getString(R.string.ex_split_add_member))
        val form = sheet()
        // Rejected because "You" is already a member; the match ignores case, and the toast
        // repeats the typed spelling.
        form.input(R.string.ex_split_member_name_hint).setText("you")
        form.tap(app.getString(R.string.ex_split_add_confirm))
        assertEquals(app.getString(R.string.ex_split_member_exists, "you"), ShadowToast.getTextOfLatestToast())
        form.input(R.string.ex_split_member_name_hint).setText("Chen")
        // The same form view is reused after each refusal, which shows that a refused entry leaves
        // the sheet open.
        form.input(R.string.ex_split_amount_hint).setText("abc")
        form.tap(app.getString(R.string.ex_split_add_confirm))
        assertEquals(app.getString(R.string.ex_split_bad_amount), ShadowToast.getTextOfLatestToast())
        form.input(R.string.ex_split_amount_hint).setText("50")
        // 50 is stored as 5_000 minor units.
        form.tap(app.getString(R.string.ex_split_add_confirm))
        assertEquals(listOf(SplitMember("You", 0), SplitMember("Chen", 5_000)), ExpenseStore.groups(app).single().members)

        root.tap("Chen")
        sheet().tap(app.getString(R.string.ex_split_remove_member))
        assertEquals(listOf("You"), ExpenseStore.groups(app).single().members.map { it.name })
    }

    @Test
    fun groupsAreRenamedAndDeletedFromTheirMenus() {
        group("You" to 0L)
        val root = open()
        root.tap(app.getString(R.string.ex_split_manage))
        sheet().tap("Trip")
        sheet().tap(app.getString(R.string.ex_split_rename))
        sheet().apply {
            input(R.string.ex_split_group_name_hint).setText("Flat")
            tap(app.getString(R.string.ex_add_save))
        }
        assertEquals("Flat", ExpenseStore.groups(app).single().name)

        root.tap("Flat")
        // The group menu has no visible text, so it is found by its content description.
        root.descendants().first { it.contentDescription == app.getString(R.string.ex_split_group_menu) }.performClick()
        sheet().tap(app.getString(R.string.ex_goals_delete))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The alert's positive button answers through the main looper, so the looper must idle
        // before the store is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ExpenseStore.groups(app).isEmpty())
        assertTrue(root.shows(app.getString(R.string.ex_split_empty_title)))
    }

    @Test
    fun noteIsKeptWhenTheFieldLosesFocus() {
        group("You" to 0L)
        val root = open()
        root.tap("Trip")
        val note = root.input(R.string.ex_split_note_hint)
        // Focusing the field before typing makes the clearFocus call below a real loss of focus,
        // which is the event that stores the note.
        note.requestFocus()
        note.setText("Hotel paid by card")
        note.clearFocus()
        assertEquals("Hotel paid by card", ExpenseStore.groups(app).single().note)
    }
}
