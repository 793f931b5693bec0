/*
 * Drives the tip calculator under Robolectric. It builds the activity, clears the shared history
 * store, types a bill into the field found by its label, picks a percentage and checks the
 * formatted total on screen. It then pauses and resumes, taps back and pauses again. At the end
 * the history must hold exactly one entry under the tool's display name, with the same total and a
 * summary that mentions the percentage. The field helper climbs from a label's TextView to its
 * parent and expects exactly one EditText below it.
 */
package com.norvolio.smarttools.ui

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.tools.TipActivity
import com.norvolio.smarttools.util.Fmt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseToolActivityTest {

    /** The input under the field label [label]. */
    private fun View.field(label: String): EditText =
        (findText(label)!!.parent as ViewGroup).descendants().filterIsInstance<EditText>().single()

    @Test
    fun tipResultShowsAndReachesHistoryUnderTheCatalogNameOnce() {
        val controller = Robolectric.buildActivity(TipActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        // HistoryStore is a singleton, which Robolectric keeps from the tests run before this one.
        HistoryStore.get(activity).clear()
        assertNotNull(root.findText("Tip Calculator"))

        root.field(activity.getString(R.string.calc_tip_bill)).setText("200")
        root.findText("20%")!!.performClick()
        // A bill of 200 with a 20% tip gives 240. Fmt.money formats it for the activity's locale,
        // so the check doesn't depend on a hard-coded currency format.
        val total = Fmt.money(activity, 240.0)
        assertNotNull(root.findText(activity.getString(R.string.calc_tip_total_title)))
        assertNotNull(root.findText(total))

        // Leaving for another app and coming back with the same result adds no second entry.
        controller.pause().resume()
        activity.binding.btnBack.performClick()
        assertTrue(activity.isFinishing)
        controller.pause()

        val entries = HistoryStore.get(activity).entries()
        assertEquals(1, entries.size)
        assertEquals("Tip Calculator", entries[0].toolId)
        assertEquals(total, entries[0].result)
        assertTrue(entries[0].summary, entries[0].summary.contains("20%"))
    }
}
