/*
 * Stateless text helpers for timers: clock strings, coarse relative ages, and a clamped percentage
 * of time left.
 */
package com.norvolio.smarttools.pd

import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/** Pure formatting helpers. */
object PdFormat {
    /** 7:05 or 1:07:05 from total seconds (clamped to >= 0). */
    fun clock(totalSeconds: Int): String {
        // Negative input clamps to zero, so -5 shows as 0:00.
        val s = totalSeconds.coerceAtLeast(0)
        val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        // Hours appear only when nonzero: 3725 gives 1:02:05, while 425 gives 7:05.
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }

    /** "12 min ago" / "3 hr ago" / "2d ago" / "just now". */
    fun relativeTime(epochMillis: Long, nowMillis: Long = System.currentTimeMillis()): String {
        // A future epochMillis makes diff negative, so min stays below 1 and the result is "just
        // now".
        val diff = nowMillis - epochMillis
        val min = TimeUnit.MILLISECONDS.toMinutes(diff)
        val hr = TimeUnit.MILLISECONDS.toHours(diff)
        return when {
            min < 1 -> "just now"
            min < 60 -> "$min min ago"
            // Units truncate: 90 minutes reads "1 hr ago", and 47 hours falls through to "1d ago".
            hr < 24 -> "$hr hr ago"
            else -> "${TimeUnit.MILLISECONDS.toDays(diff)}d ago"
        }
    }

    /** Percent of time left (0..100). */
    fun remainingPct(remainingSec: Int, totalSec: Int): Int =
        if (totalSec <= 0) 0 else ((remainingSec.toDouble() / totalSec) * 100.0).roundToInt().coerceIn(0, 100)
}
