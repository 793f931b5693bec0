package com.norvolio.smarttools.tw

import java.time.LocalDate
import java.time.ZoneId

// Meeting overlap math: which working hour in the device timezone is acceptable for everyone.
object MeetingMath {

    enum class SlotTone { GOOD, FRINGE, OFF }

    fun tone(localHour: Int): SlotTone = when (localHour) {
        in 9..17 -> SlotTone.GOOD
        in 7..8, in 18..20 -> SlotTone.FRINGE
        else -> SlotTone.OFF
    }

    data class Slot(
        val hour: Int,            // device-tz start hour, 0..23
        val tone: SlotTone,       // overall tone for the hour
        val offCities: List<String>,  // participants outside 07:00-21:00 at that hour
        val score: Int
    )

    // The hour that today's deviceHour (in the device timezone) falls on in the given timezone.
    fun localHour(deviceHour: Int, zone: ZoneId): Int {
        /**
         * Uses today's date, so the offset used (including daylight saving) is today's. The % 24
         * keeps atTime valid for hours of 24 and up.
         */
        val deviceDateTime = LocalDate.now()
            .atTime(deviceHour % 24, 0)
            .atZone(ZoneId.systemDefault())
        return deviceDateTime.withZoneSameInstant(zone).hour
    }

    // Device hours ranked by score, best first, cut to limit. Ranking favors hours where
    // everyone is good; falls back to the hours that minimize pain when no perfect overlap exists.
    fun suggestions(cities: List<Pair<String, ZoneId>>, limit: Int = 4): List<Slot> {
        if (cities.isEmpty()) return emptyList()
        return (0..23).map { deviceHour ->
            val hours = cities.map { (name, zone) -> name to tone(localHour(deviceHour, zone)) }
            val good = hours.count { it.second == SlotTone.GOOD }
            val off = hours.filter { it.second == SlotTone.OFF }
            val worst = when {
                off.isEmpty() && good == cities.size -> SlotTone.GOOD
                off.isEmpty() -> SlotTone.FRINGE
                // (size + 1) / 2 rounds half up: 3 cities need 2 good hours, 4 need 2.
                good >= (cities.size + 1) / 2 -> SlotTone.FRINGE  // majority fine, acceptable
                else -> SlotTone.OFF
            }
            Slot(
                hour = deviceHour,
                tone = worst,
                offCities = off.map { it.first },
                score = good * 2 + hours.count { it.second == SlotTone.FRINGE }
            )
        }.sortedByDescending { it.score }.take(limit)
    }

    // Longest circular run where every participant sits in 09:00-18:00.
    // Uses a virtual 48-entry pass so wrapping midnight works; clamps to 24.
    fun bestWindow(zones: List<ZoneId>): IntRange? {
        if (zones.isEmpty()) return null
        val okHour = BooleanArray(24) { h ->
            zones.all { zone -> tone(localHour(h, zone)) == SlotTone.GOOD }
        }
        var bestLen = 0
        var bestStart = 0
        var cur = 0
        var curStart = 0
        // Walking 48 hours lets a run cross midnight: good hours 22, 23, 0 and 1 form one run
        // starting at 22. If all 24 hours are good the run reaches 48.
        for (k in 0 until 48) {
            if (okHour[k % 24]) {
                if (cur == 0) curStart = k
                cur++
                if (cur > bestLen) { bestLen = cur; bestStart = curStart }
            } else cur = 0
        }
        if (bestLen == 0) return null
        val clamped = bestLen.coerceAtMost(24)
        val s = bestStart % 24
        // When a run wraps, the end is below the start, for example 22..1.
        return s..((s + clamped - 1) % 24)
    }
}
