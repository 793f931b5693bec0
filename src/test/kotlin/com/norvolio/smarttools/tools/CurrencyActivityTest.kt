/*
 * Converts currency against a local stub rates server. The repository is pointed at the stub
 * through a system property before each test and released after it. Rates arrive asynchronously
 * and are delivered on the main looper, so waitFor keeps idling that looper until the expected
 * text appears. Stopping the server mid-test then shows that a pair never fetched before reports
 * that no rate is available.
 */
package com.norvolio.smarttools.tools

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.CurrencyRepository
import com.norvolio.smarttools.field
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.stubs.RatesServer
import com.norvolio.smarttools.util.Fmt
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CurrencyActivityTest {

    private lateinit var server: RatesServer

    @Before
    fun startRatesServer() {
        server = RatesServer.start()
        // The base URL must be set before the activity is built, so that the first fetch already
        // goes to the stub.
        System.setProperty(CurrencyRepository.BASE_URL_PROPERTY, server.baseUrl)
    }

    @After
    fun stopRatesServer() {
        server.stop()
        // Clearing the property keeps later tests from reaching a server that has already stopped.
        System.clearProperty(CurrencyRepository.BASE_URL_PROPERTY)
    }

    /** Runs the main looper, where the rates arrive, until [done] or ten seconds pass. */
    private fun waitFor(done: () -> Boolean) {
        // The loop ends quietly at the deadline; the assertion that follows each wait is what
        // reports a timeout.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            // Each pass sleeps briefly so the background fetch can progress, then idles the main
            // looper to run the callbacks it posted.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun amountConvertsAtTheServedRateAndAPairWithoutARateSaysSo() {
        val activity = Robolectric.buildActivity(CurrencyActivity::class.java).setup().get()
        val root = activity.window.decorView
        // The expected rate is asked of the stub for today's date, so the check follows whatever
        // the stub serves on the day the test runs.
        val rate = RatesServer.rate("USD", "INR", LocalDate.now())
        val rateLine = activity.getString(R.string.calc_cur_rate_value, "USD", Fmt.num(rate, 4), "INR")
        waitFor { root.shows(rateLine) }
        assertTrue(root.shows(rateLine))

        root.field(activity.getString(R.string.calc_c_amount)).setText("100")
        assertTrue(root.shows(activity.getString(R.string.calc_cur_hero_caption, "100", "USD")))
        // The converted amount is 100 times the served rate, formatted as INR money.
        assertTrue(root.shows(Fmt.money(100 * rate, "INR")))

        // With the server gone, a pair never fetched before has no rate to show.
        server.stop()
        (root.findText(activity.getString(R.string.calc_c_to))!!.parent as android.view.View).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // Row 7 of the picker is chosen; the check below expects it to be SGD.
        picker.listView.performItemClick(null, 7, 7L)
        val unavailable = activity.getString(R.string.calc_cur_unavailable)
        waitFor { root.shows(unavailable) }
        assertTrue(root.shows(unavailable))
        assertTrue(root.shows("SGD"))
    }
}
