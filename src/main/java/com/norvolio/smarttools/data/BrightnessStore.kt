/*
 * Keeps a master on/off flag, the brightness schedules as one JSON array string, and an id counter
 * in a single private preferences file. Each change loads the whole list through schedules(),
 * edits it in memory and writes the whole array back through save(). Because of this, an entry
 * that failed to parse is gone from storage after the next write. get() hands out one shared
 * instance built on the application context.
 */
package com.norvolio.smarttools.data

import android.content.Context

import com.norvolio.smarttools.dn.BrightnessSchedule

import org.json.JSONArray
import org.json.JSONObject

/** SharedPreferences JSON store for brightness schedules (fixed percent). */
class BrightnessStore private constructor(context: Context) {

    private val sp = context.applicationContext.getSharedPreferences("stp_brightness", Context.MODE_PRIVATE)

    /**
     * Reads as on until a value has been saved.
     */
    fun getMasterEnabled(): Boolean = sp.getBoolean("master", true)

    fun setMasterEnabled(on: Boolean) {
        sp.edit().putBoolean("master", on).apply()
    }

    /**
     * Corrupt JSON yields an empty list rather than an exception, and an entry with a missing
     * field is skipped. Sorting is stable, so schedules with the same start minute keep their
     * stored order.
     */
    fun schedules(): List<BrightnessSchedule> {
        val raw = sp.getString("schedules", null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i -> runCatching { fromJson(arr.getJSONObject(i)) }.getOrNull() }
        }.getOrElse { emptyList() }.sortedBy { it.fromMinutes }
    }

    private fun save(list: List<BrightnessSchedule>) {
        val arr = JSONArray()
        list.forEach { arr.put(toJson(it)) }
        sp.edit().putString("schedules", arr.toString()).apply()
    }

    /**
     * The counter starts at 1, so 0 is never issued and stays free as upsert's marker for a new
     * schedule; the first call returns 1 and stores 2.
     */
    private fun nextId(): Long {
        val next = sp.getLong("nextId", 1L)
        sp.edit().putLong("nextId", next + 1).apply()
        return next
    }

    /**
     * An id of 0 gets a fresh id. A matching id is replaced in place. A nonzero id with no match
     * is appended under that id. The returned copy tells the caller which id was assigned.
     */
    fun upsert(s: BrightnessSchedule): BrightnessSchedule {
        val list = schedules().toMutableList()
        val toSave = if (s.id == 0L) s.copy(id = nextId()) else s
        val idx = list.indexOfFirst { it.id == toSave.id }
        if (idx >= 0) list[idx] = toSave else list.add(toSave)
        save(list)
        return toSave
    }

    /**
     * An unknown id leaves the list unchanged, but it is still rewritten.
     */
    fun delete(id: Long) = save(schedules().filterNot { it.id == id })

    /**
     * Only the matching entry is copied with the new flag; all other fields are kept.
     */
    fun setEnabled(id: Long, enabled: Boolean) = save(schedules().map { if (it.id == id) it.copy(enabled = enabled) else it })

    private fun toJson(s: BrightnessSchedule): JSONObject = JSONObject().apply {
        put("id", s.id)
        put("name", s.name)
        put("from", s.fromMinutes)
        put("to", s.toMinutes)
        put("pct", s.brightnessPct)
        // Days are stored as comma-joined text, for example {1,3,5} becomes "1,3,5". fromJson
        // splits this text and drops any piece that is not an integer.
        put("days", s.days.joinToString(","))
        put("fade", s.fadeTransition)
        put("enabled", s.enabled)
    }

    /**
     * Every key is required. A bad entry throws, and schedules() then skips that entry.
     */
    private fun fromJson(o: JSONObject): BrightnessSchedule = BrightnessSchedule(
        id = o.getLong("id"),
        name = o.getString("name"),
        fromMinutes = o.getInt("from"),
        toMinutes = o.getInt("to"),
        brightnessPct = o.getInt("pct"),
        days = o.getString("days").split(",").mapNotNull { it.toIntOrNull() }.toSet(),
        fadeTransition = o.getBoolean("fade"),
        enabled = o.getBoolean("enabled"),
    )

    companion object {
        @Volatile private var instance: BrightnessStore? = null

        // Double-checked locking: the volatile read skips the lock once the instance exists, and
        // the second check inside the lock stops two threads from each building one.
        fun get(context: Context): BrightnessStore = instance ?: synchronized(this) {
            instance ?: BrightnessStore(context).also { instance = it }
        }
    }
}
