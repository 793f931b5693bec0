/*
 * Computes a loan payment from an amount, an annual rate and a term in years, and checks the
 * monthly payment, the term line, the interest and the total, plus the history entry written on
 * pause. A term of zero then shows the positive-number error and clears the payment.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.field
import com.norvolio.smarttools.fieldBox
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
class LoanActivityTest {

    @Test
    fun paymentOverYearsAndAZeroTermIsRefused() {
        val controller = Robolectric.buildActivity(LoanActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        val term = activity.getString(R.string.calc_loan_term)

        root.field(activity.getString(R.string.calc_c_loan_amount)).setText("500000")
        root.field(activity.getString(R.string.calc_c_interest_rate)).setText("9")
        root.field(term).setText("5")
        // 0.75% a month for 60 months: 500000 × 0.0075 × 1.0075⁶⁰ / (1.0075⁶⁰ − 1) = 10379.18;
        // 60 of them pay 622750.66, of which 122750.66 is interest.
        assertTrue(root.shows(Fmt.money(activity, 10379.18)))
        // The term line shows the 5 years as entered; the payment is worked out over 60 months.
        assertTrue(root.shows(activity.getString(R.string.calc_loan_year_term, 5)))
        assertTrue(root.shows(Fmt.money(activity, 122750.66)))
        assertTrue(root.shows(Fmt.money(activity, 622750.66)))
        controller.pause()
        val entry = HistoryStore.get(activity).entries().first()
        assertEquals("Loan Calculator", entry.toolId)
        // The summary joins amount, rate and term in years; the result is the monthly payment.
        assertEquals("${Fmt.money(activity, 500000.0)} · 9% · 5y", entry.summary)
        assertEquals(Fmt.money(activity, 10379.18), entry.result)

        // Zero fails the positive check, just as a negative value does on the other screens.
        root.field(term).setText("0")
        assertTrue(root.fieldBox(term).shows(activity.getString(R.string.err_positive)))
        assertFalse(root.shows(Fmt.money(activity, 10379.18)))
    }
}
