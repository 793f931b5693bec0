/*
 * Persists period, sleep and weight logs, each in its own store from HealthStore.prefs. Sleep
 * sessions and weight entries are each kept as one JSON string: every add reads the whole
 * collection, updates it, trims it and writes it back. Readers return an empty collection or fixed
 * defaults when nothing is stored or the JSON cannot be parsed.
 */
package com.norvolio.smarttools.hs

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/**
 * Logs: period log, sleep log, weight log.
 * All data is kept in the Health stores from [HealthStore].
 */
object HealthLog {
    // ---------- period ----------
    private fun pStore(c: Context) = HealthStore.prefs(c, "hs_period")
    /**
     * Only one period is kept; each call overwrites the start, which is stored as its epoch day in
     * string form.
     */
    fun periodLog(c: Context, date: LocalDate, cycleLen: Int, periodLen: Int) =
        pStore(c).edit().putString("start", date.toEpochDay().toString())
            .putInt("cycle", cycleLen).putInt("period", periodLen).apply()
    /**
     * A missing or non-numeric start yields null.
     */
    fun periodStart(c: Context): LocalDate? = pStore(c).getString("start", null)
        ?.toLongOrNull()?.let { LocalDate.ofEpochDay(it) }
    /**
     * Cycle and period lengths of 28 and 5 days are returned until periodLog stores values.
     */
    fun periodCycleLen(c: Context) = pStore(c).getInt("cycle", 28)
    fun periodPeriodLen(c: Context) = pStore(c).getInt("period", 5)

    // ---------- sleep ----------
    private fun sStore(c: Context) = HealthStore.prefs(c, "hs_sleep")

    /** One record per day key; only the last 60 days are kept. */
    fun sleepAdd(c: Context, day: Long, bedMin: Int, wakeMin: Int) {
        val all = sleepSessions(c).toMutableMap()
        all[day] = bedMin to wakeMin
        // Sessions whose day is more than 60 days before today are dropped, but only when a
        // session is added.
        val keep = LocalDate.now().toEpochDay() - 60
        val arr = JSONObject()
        all.filterKeys { it >= keep }.forEach { (k, v) ->
            arr.put(k.toString(), JSONArray().put(v.first).put(v.second))
        }
        sStore(c).edit().putString("sessions", arr.toString()).apply()
    }

    /**
     * Any malformed entry or non-numeric key discards every session and returns an empty map.
     */
    fun sleepSessions(c: Context): Map<Long, Pair<Int, Int>> = runCatching {
        val s = sStore(c).getString("sessions", null) ?: return emptyMap()
        val o = JSONObject(s)
        o.keys().asSequence().associateTo(HashMap()) {
            val a = o.getJSONArray(it)
            it.toLong() to (a.getInt(0) to a.getInt(1))
        }
    }.getOrDefault(emptyMap())

    fun sleepLatest(c: Context): Pair<Long, Pair<Int, Int>>? =
        sleepSessions(c).maxByOrNull { it.key }?.toPair()

    /**
     * Wraps past midnight: bed 1380 and wake 420 give -960 % 1440 = -960, plus 1440 = 480 minutes;
     * equal times give 0.
     */
    fun sleepDurationMin(bedMin: Int, wakeMin: Int): Int =
        ((wakeMin - bedMin) % 1440 + 1440) % 1440

    // ---------- weight ----------
    private fun wStore(c: Context) = HealthStore.prefs(c, "hs_weight")

    data class WeightEntry(val day: Long, val kg: Double)

    fun weightAdd(c: Context, kg: Double, day: Long = LocalDate.now().toEpochDay()) {
        val all = weightAll(c).toMutableList()
        // One entry per day; a later log replaces that day's entry.
        val idx = all.indexOfLast { it.day == day }
        if (idx >= 0) all[idx] = WeightEntry(day, kg) else all.add(WeightEntry(day, kg))
        val arr = JSONArray()
        // Sorting first makes takeLast keep the 365 latest days, saved in ascending order.
        all.sortedBy { it.day }.takeLast(365).forEach {
            arr.put(JSONObject().put("d", it.day).put("kg", it.kg))
        }
        wStore(c).edit().putString("entries", arr.toString()).apply()
    }

    /**
     * Unparsable data yields an empty list, so the next weightAdd starts over from nothing. A
     * single unreadable entry is skipped.
     */
    fun weightAll(c: Context): List<WeightEntry> = runCatching {
        val s = wStore(c).getString("entries", null) ?: return emptyList()
        val arr = JSONArray(s)
        (0 until arr.length()).mapNotNull {
            runCatching { arr.getJSONObject(it).let { o -> WeightEntry(o.getLong("d"), o.getDouble("kg")) } }.getOrNull()
        }
    }.getOrDefault(emptyList())

    fun weightLatest(c: Context): WeightEntry? = weightAll(c).maxByOrNull { it.day }

    fun weightHasHeight(c: Context) = wStore(c).contains("height")
    /**
     * Height and goal are stored as Float, so values read back may differ slightly from those
     * saved.
     */
    fun weightSetHeight(c: Context, cm: Double) = wStore(c).edit().putFloat("height", cm.toFloat()).apply()
    /**
     * Without a stored height this returns 170; weightHasHeight tells that default apart from a
     * saved value.
     */
    fun weightHeightCm(c: Context) = wStore(c).getFloat("height", 170f).toDouble()

    fun weightGoalKg(c: Context) = wStore(c).getFloat("goal", 65f).toDouble()
    fun weightSetGoalKg(c: Context, kg: Double) = wStore(c).edit().putFloat("goal", kg.toFloat()).apply()
}
