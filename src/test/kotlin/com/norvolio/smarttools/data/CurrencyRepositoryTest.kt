/*
 * Runs the currency repository against a local rates stub and checks three cases: a live fetch,
 * the fallback to the cache once the stub is gone, and the error for a pair never fetched. The
 * stub's address reaches the repository through a system property. That property is set before
 * each test and cleared after it, so the URL does not carry into other test classes. The `fetch`
 * helper turns the repository's callback into a return value by polling while it pumps the main
 * looper.
 */
package com.norvolio.smarttools.data

import android.os.Looper
import com.norvolio.smarttools.stubs.RatesServer
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CurrencyRepositoryTest {

    private lateinit var server: RatesServer

    @Before
    fun startRatesServer() {
        server = RatesServer.start()
        System.setProperty(CurrencyRepository.BASE_URL_PROPERTY, server.baseUrl)
    }

    @After
    fun stopRatesServer() {
        server.stop()
        System.clearProperty(CurrencyRepository.BASE_URL_PROPERTY)
    }

    /** Fetches on the repository's own thread and runs the main looper until the answer is posted. */
    private fun fetch(from: String, to: String): CurrencyRepository.Result {
        var result: CurrencyRepository.Result? = null
        // The repository comes from the application, so what one fetch caches is still there for
        // the next fetch in the same test.
        CurrencyRepository.get(RuntimeEnvironment.getApplication()).fetch(from, to) { result = it }
        // The helper waits ten seconds at most. Each turn sleeps 20 ms to give the worker time,
        // then idles the main looper so a posted callback can run.
        val deadline = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return result ?: error("no answer from the repository")
    }

    @Test
    fun rateIsTodaysAndTheSeriesCoversTheLastTenDays() {
        val live = fetch("USD", "INR") as CurrencyRepository.Result.Live
        val today = LocalDate.now()
        assertEquals(RatesServer.rate("USD", "INR", today), live.rate, 0.0)
        // The series holds ten daily rates from oldest to newest, today minus 9 through today, and
        // each must equal the stub's rate for that date.
        assertEquals((9L downTo 0L).map { RatesServer.rate("USD", "INR", today.minusDays(it)) }, live.series)
    }

    @Test
    fun withTheServerDownAFetchedPairComesFromTheCacheAndAnotherIsAnError() {
        val live = fetch("GBP", "JPY") as CurrencyRepository.Result.Live
        // With the stub stopped, the next fetch cannot reach the network, so the answer has to
        // come from what the first fetch stored.
        server.stop()
        val cached = fetch("GBP", "JPY") as CurrencyRepository.Result.Cached
        assertEquals(live.rate, cached.rate, 0.0)
        assertEquals(live.series, cached.series)
        // The cached answer keeps the first fetch's time rather than taking a new one.
        assertEquals(live.updatedAt, cached.updatedAt)
        // Never guesses a rate: with no network and nothing cached there is only the error.
        assertSame(CurrencyRepository.Result.Error, fetch("CHF", "CNY"))
    }
}
