/*
 * Checks the countdown's idle, running, paused and done states against the paused main looper,
 * whose clock pass advances. A new timer is built for each test instance. CountdownStatus compares
 * total seconds, remaining seconds, state and label in one equality check.
 */
package com.norvolio.smarttools.productivity

import com.norvolio.smarttools.pd.CountdownStatus
import com.norvolio.smarttools.pd.SystemCountdown
import com.norvolio.smarttools.pd.TimerState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SystemCountdownTest {

    private val timer = SystemCountdown()

    @Test
    fun aPausedCountdownKeepsItsTimeAndEndsOnlyAfterResuming() {
        timer.start(10, "")
        pass(3_500)
        timer.pause()
        pass(60_000)
        // After 3.5 s, 6.5 s remain and show as 7, so the seconds round up. The minute spent
        // paused does not count.
        assertEquals(CountdownStatus(10, 7, TimerState.PAUSED, ""), timer.status())
        timer.resume()
        // From 6.5 s left, 6.4 s more still leaves it running. The next 0.2 s crosses zero and
        // ends it.
        pass(6_400)
        assertEquals(TimerState.RUNNING, timer.status().state)
        pass(200)
        assertEquals(CountdownStatus(10, 0, TimerState.DONE, ""), timer.status())
    }

    @Test
    fun addedSecondsGrowTheTotalSoProgressStillReadsFromFull() {
        timer.start(60, "Eggs")
        timer.addSeconds(60)
        assertEquals(CountdownStatus(120, 120, TimerState.RUNNING, "Eggs"), timer.status())
        // pct is remaining over total as a percentage, so 120 of 120 gives 100.
        assertEquals(100, timer.status().pct)
    }

    @Test
    fun aFinishedOrIdleTimerIgnoresExtraTimeAndResetKeepsTheLength() {
        // Extra time before any start changes nothing.
        timer.addSeconds(30)
        assertEquals(CountdownStatus(0, 0, TimerState.IDLE, ""), timer.status())
        timer.start(5, "")
        pass(5_000)
        timer.addSeconds(30)
        assertEquals(TimerState.DONE, timer.status().state)
        // reset returns to idle with the last length full again, and a start with 0 seconds leaves
        // the timer idle.
        timer.reset()
        assertEquals(CountdownStatus(5, 5, TimerState.IDLE, ""), timer.status())
        timer.start(0, "")
        assertEquals(TimerState.IDLE, timer.status().state)
    }
}
