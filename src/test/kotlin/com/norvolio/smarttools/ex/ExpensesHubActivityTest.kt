/*
 * Checks the expenses hub. When the ledger has at least one entry, a hero card for the current
 * period opens the home screen and the tiles open their tools. With an empty ledger the hero is
 * gone but the tiles remain.
 */
package com.norvolio.smarttools.ex

import com.norvolio.smarttools.R
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.ExpensesHomeActivity
import com.norvolio.smarttools.tools.ExpensesHubActivity
import com.norvolio.smarttools.tools.TransactionsActivity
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
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ExpensesHubActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before fun ledger() = freshLedger()

    private fun open() = Robolectric.buildActivity(ExpensesHubActivity::class.java).setup().get()

    @Test
    fun heroOpensHomeAndTilesOpenTheirTools() {
        record(app, 25_000)
        val activity = open()
        val root = activity.window.decorView
        // Builds the same period the hub shows, so its label can fill the hero title the test
        // looks for.
        val period = ExpenseMath.periodFor(LocalDate.now(), 1)

        // The title is matched upper-cased, the form the hero is expected to display.
        root.tap(app.getString(R.string.ex_ov_title, period.label).uppercase())
        assertEquals(ExpensesHomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Tiles are found by their plain label, and the tap lands on the clickable tile around
        // that text.
        root.tap("Transactions")
        assertEquals(TransactionsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun emptyLedgerHasNoHero() {
        val root = open().window.decorView
        val period = ExpenseMath.periodFor(LocalDate.now(), 1)
        // Only the hero is absent. The tiles are still expected, as the next line checks.
        assertFalse(root.shows(app.getString(R.string.ex_ov_title, period.label).uppercase()))
        assertTrue(root.shows("Transactions"))
    }
}
