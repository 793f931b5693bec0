/*
 * Logs one tip calculation and checks how the History tab shows it. A tip activity is built, given
 * a bill of 1000 through the field helper and paused. The shell then opens on the History tab,
 * where the entry and a count of one calculation must show. Tapping the entry must start the tip
 * activity again, and confirming the clear dialog must leave the empty-history message.
 */
package com.norvolio.smarttools.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.field
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.TipActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the calculators logged, on the History tab. */
@RunWith(RobolectricTestRunner::class)
class HistoryFragmentTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aCalculationShowsInHistoryReopensItsToolAndCanBeCleared() {
        returningPerson()
        // The store is kept for the whole process; this test starts from an empty history.
        HistoryStore.get(app).clear()
        val tip = Robolectric.buildActivity(TipActivity::class.java).setup()
        tip.get().window.decorView.field(app.getString(R.string.calc_tip_bill)).setText("1000")
        tip.pause()

        val main = openShell()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_history
        shadowOf(Looper.getMainLooper()).idle()
        val root = main.window.decorView
        assertTrue(root.shows("Tip Calculator"))
        assertTrue(root.shows(app.resources.getQuantityString(R.plurals.calculations, 1, 1)))

        root.tap("Tip Calculator")
        assertEquals(TipActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        root.tap(app.getString(R.string.history_clear))
        (ShadowDialog.getLatestDialog() as android.app.Dialog).let { dialog ->
            val button = when (dialog) {
                is AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                is androidx.appcompat.app.AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                else -> error("not an alert")
            }
            // The when above calls getButton on whichever AlertDialog class the dialog belongs to,
            // platform or AppCompat; any other dialog fails the test through error.
            button.performClick()
        }
        // Idling lets the cleared list redraw before the empty message is looked for.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(root.shows(app.getString(R.string.history_empty)))
    }
}
