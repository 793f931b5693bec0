/*
 * Checks the GST screen in both directions. Adding 18% to an amount shows the total and each half
 * of the tax; removing 18% from a tax-inclusive amount shows the base and the tax. The removal is
 * logged to history on pause, and a negative amount shows an error and drops the base-excluding
 * line.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.field
import com.norvolio.smarttools.fieldBox
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.util.Fmt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GstActivityTest {

    @Test
    fun gstIsAddedAndBackedOutAndANegativeAmountIsRefused() {
        val controller = Robolectric.buildActivity(GstActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        val amount = activity.getString(R.string.calc_c_amount)

        // 18% (the preset chosen on opening) of 1000 is 180, half of it CGST and half SGST.
        root.field(amount).setText("1000")
        assertTrue(root.shows(Fmt.money(activity, 1180.0)))
        // The 18% is split into two 9% parts, shown here as the CGST label, each 90 on a 1,000
        // amount.
        assertTrue(root.shows(activity.getString(R.string.calc_gst_cgst, "9%")))
        assertTrue(root.shows(Fmt.money(activity, 90.0)))

        // 1180 including 18% is 1180 / 1.18 = 1000 before tax.
        root.findText(activity.getString(R.string.calc_gst_remove))!!.performClick()
        root.field(amount).setText("1180")
        assertTrue(root.shows(activity.getString(R.string.calc_gst_base_excl)))
        assertTrue(root.shows(Fmt.money(activity, 1000.0)))
        assertTrue(root.shows(Fmt.money(activity, 180.0)))
        // Pausing logs the calculation currently on screen, which is the removal.
        controller.pause()
        val entry = HistoryStore.get(activity).entries().first()
        assertEquals("GST Calculator", entry.toolId)
        // The summary holds the entered tax-inclusive amount and the rate, and the result holds
        // the base before tax.
        assertEquals("${Fmt.money(activity, 1180.0)} · 18%", entry.summary)
        assertEquals(Fmt.money(activity, 1000.0), entry.result)

        root.field(amount).setText("-5")
        assertTrue(root.fieldBox(amount).shows(activity.getString(R.string.err_positive)))
        // The base-excluding label must go along with the value once the amount is invalid.
        assertFalse(root.shows(activity.getString(R.string.calc_gst_base_excl)))
    }
}
