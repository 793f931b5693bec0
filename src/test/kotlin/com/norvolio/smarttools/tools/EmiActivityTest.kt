/*
 * Computes the EMI for a one-year loan entered in years, and checks the monthly instalment, the
 * month count, the interest and the total paid, plus the history entry written on pause. A
 * negative rate then shows the positive-number error and clears the instalment.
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
class EmiActivityTest {

    @Test
    fun emiOfAYearlyLoanAndANegativeRateIsRefused() {
        val controller = Robolectric.buildActivity(EmiActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        val rate = activity.getString(R.string.calc_c_interest_rate)

        root.field(activity.getString(R.string.calc_c_loan_amount)).setText("100000")
        root.field(rate).setText("12")
        root.field(activity.getString(R.string.calc_emi_tenure)).setText("1")
        // Tapping years makes the tenure of 1 count as 12 months, which the for-months line below
        // confirms.
        root.findText(activity.getString(R.string.calc_emi_years))!!.performClick()
        // 1% a month for 12 months: 100000 × 0.01 × 1.01¹² / (1.01¹² − 1) = 8884.88;
        // 12 of them pay 106618.55, of which 6618.55 is interest.
        assertTrue(root.shows(Fmt.money(activity, 8884.88)))
        assertTrue(root.shows(activity.getString(R.string.calc_emi_for_months, 12)))
        assertTrue(root.shows(Fmt.money(activity, 6618.55)))
        assertTrue(root.shows(Fmt.money(activity, 106618.55)))
        // Pausing writes the entry, and its result is the monthly instalment.
        controller.pause()
        val entry = HistoryStore.get(activity).entries().first()
        assertEquals("EMI Calculator", entry.toolId)
        assertEquals(Fmt.money(activity, 8884.88), entry.result)

        // A negative rate must put the error under the rate field and remove the 8,884.88
        // instalment.
        root.field(rate).setText("-1")
        assertTrue(root.fieldBox(rate).shows(activity.getString(R.string.err_positive)))
        assertFalse(root.shows(Fmt.money(activity, 8884.88)))
    }
}
