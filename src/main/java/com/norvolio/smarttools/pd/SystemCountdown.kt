package com.norvolio.smarttools.pd

import android.os.SystemClock

/**
 * The Countdown Timer's engine. Time runs on the elapsedRealtime clock, so changing the wall clock
 * never shifts a running countdown; the remaining time is worked out on each [status] read rather
 * than ticked, so a countdown left alone still ends on time.
 */
class SystemCountdown : CountdownEngine {

    private var totalSec = 0
    private var label = ""
    private var state = TimerState.IDLE
    /** When the countdown ends, on the elapsedRealtime clock; read only while RUNNING. */
    private var endAt = 0L
    private var pausedRemainingMs = 0L

    /** A length below one second can't run, and leaves the timer as it was. */
    override fun start(totalSec: Int, label: String) {
        if (totalSec < 1) return
        this.totalSec = totalSec
        this.label = label
        endAt = SystemClock.elapsedRealtime() + totalSec * 1000L
        state = TimerState.RUNNING
    }

    override fun pause() {
        if (status().state != TimerState.RUNNING) return
        pausedRemainingMs = remainingMs()
        state = TimerState.PAUSED
    }

    override fun resume() {
        if (state != TimerState.PAUSED) return
        endAt = SystemClock.elapsedRealtime() + pausedRemainingMs
        state = TimerState.RUNNING
    }

    /**
     * Extends a running or paused countdown; the total grows with it so the progress still reads
     * from full. An idle or finished timer has nothing to extend.
     */
    override fun addSeconds(sec: Int) {
        when (status().state) {
            TimerState.RUNNING -> endAt += sec * 1000L
            TimerState.PAUSED -> pausedRemainingMs += sec * 1000L
            else -> return
        }
        totalSec += sec
    }

    /** Back to idle, keeping the last length so it can be run again. */
    override fun reset() {
        state = TimerState.IDLE
    }

    override fun status(): CountdownStatus {
        // The end is noticed here, on the first read after it passes.
        if (state == TimerState.RUNNING && remainingMs() <= 0L) state = TimerState.DONE
        val remaining = when (state) {
            TimerState.RUNNING, TimerState.PAUSED -> ((remainingMs() + 999) / 1000).toInt()
            TimerState.DONE -> 0
            TimerState.IDLE -> totalSec
        }
        return CountdownStatus(totalSec, remaining, state, label)
    }

    private fun remainingMs(): Long = when (state) {
        TimerState.RUNNING -> (endAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
        TimerState.PAUSED -> pausedRemainingMs
        else -> 0L
    }
}
