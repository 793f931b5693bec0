/*
 * Fills the three SIP fields and checks the maturity amount, the amount paid in and the gain. Each
 * expected value goes through Fmt.money, so the expected text uses the same money formatting as
 * the screen. The entry is read after pausing. Then a negative instalment must raise the
 * positive-value error in its own box and remove the maturity card.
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
class SipActivityTest {

    @Test
    fun maturityOfMonthlyInvestmentsAndANegativeInstalmentIsRefused() {
        val controller = Robolectric.buildActivity(SipActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        val monthly = activity.getString(R.string.calc_sip_monthly_inv)

        root.field(monthly).setText("5000")
        root.field(activity.getString(R.string.calc_sip_expected_return)).setText("12")
        root.field(activity.getString(R.string.calc_sip_duration)).setText("10")
        // 120 instalments at 1% a month, each paid at the start of its month:
        // 5000 × (1.01¹²⁰ − 1) / 0.01 × 1.01 = 1161695.38, of which 600000 is paid in.
        assertTrue(root.shows(Fmt.money(activity, 1161695.38)))
        // Paid in is 5000 × 120 = 600000, and the gain is 1161695.38 − 600000 = 561695.38.
        assertTrue(root.shows(Fmt.money(activity, 600000.0)))
        assertTrue(root.shows(Fmt.money(activity, 561695.38)))
        controller.pause()
        val entry = HistoryStore.get(activity).entries().first()
        assertEquals("SIP Calculator", entry.toolId)
        assertEquals(Fmt.money(activity, 1161695.38), entry.result)

        // The bad value must hide the earlier valid result rather than leave it on screen.
        root.field(monthly).setText("-100")
        assertTrue(root.fieldBox(monthly).shows(activity.getString(R.string.err_positive)))
        assertFalse(root.shows(activity.getString(R.string.calc_sip_maturity)))
    }
}
