package com.norvolio.smarttools.hs

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import org.json.JSONObject

/**
 * Daily water log in "hs_water" prefs: a JSON map of epoch-day → millilitres,
 * kept trimmed to the last [KEEP_DAYS] days.
 */
object WaterStore {
    const val GLASS_ML = 250
    const val GOAL_ML = 2500
    private const val KEEP_DAYS = 60

    private fun prefs(ctx: Context): SharedPreferences = HealthStore.prefs(ctx, "hs_water")

    fun today(): Long = LocalDate.now().toEpochDay()

    fun loadByDay(ctx: Context): Map<Long, Int> {
        val js = prefs(ctx).getString("byDay", null) ?: return emptyMap()
        return try {
            val o = JSONObject(js)
            val out = HashMap<Long, Int>()
            // Non-numeric keys are skipped, but a value getInt cannot read throws and the whole
            // log loads as empty.
            for (k in o.keys()) k.toLongOrNull()?.let { out[it] = o.getInt(k) }
            out
        } catch (e: Throwable) {
            emptyMap()
        }
    }

    fun saveByDay(ctx: Context, byDay: Map<Long, Int>) {
        // Days older than KEEP_DAYS are dropped on every save, so trimming needs no separate pass.
        val cutoff = today() - KEEP_DAYS
        val o = JSONObject()
        byDay.filterKeys { it >= cutoff }.forEach { (d, ml) -> o.put(d.toString(), ml) }
        prefs(ctx).edit().putString("byDay", o.toString()).apply()
    }

    /** Add [ml] (negative removes) to the given/today bucket. Returns the new total, clamped ≥ 0. */
    fun addMl(ctx: Context, ml: Int, day: Long = today()): Int {
        val map = loadByDay(ctx).toMutableMap()
        val new = ((map[day] ?: 0) + ml).coerceAtLeast(0)
        // Zero totals are removed rather than stored, so the JSON holds only days with water.
        if (new == 0) map.remove(day) else map[day] = new
        saveByDay(ctx, map)
        return new
    }

    fun todayMl(ctx: Context): Int = loadByDay(ctx)[today()] ?: 0
}
