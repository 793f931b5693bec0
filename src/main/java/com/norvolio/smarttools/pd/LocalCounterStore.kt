package com.norvolio.smarttools.pd

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** The Counter screen's counters, as JSON in "stp_tools" (which the backup covers). */
class LocalCounterStore(context: Context) : CounterStore {

    private val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override fun counters(): List<Counter> {
        val raw = sp.getString(KEY, null) ?: return emptyList()
        // An unreadable list counts as empty and an unreadable counter is skipped; the next save
        // writes a fresh one.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { i -> runCatching {
                val o = array.getJSONObject(i)
                Counter(
                    id = o.getLong("id"),
                    name = o.getString("name"),
                    value = o.optLong("value"),
                    step = o.optInt("step", 1),
                    target = if (o.has("target")) o.getLong("target") else null,
                    haptics = o.optBoolean("haptics", true),
                )
            }.getOrNull() }
        }.getOrDefault(emptyList())
    }

    /** An id of 0 marks a new counter, added at the end; a known id is replaced in place. */
    override fun upsert(counter: Counter): Long {
        val list = counters().toMutableList()
        val saved = if (counter.id == 0L) counter.copy(id = nextId()) else counter
        val i = list.indexOfFirst { it.id == saved.id }
        if (i >= 0) list[i] = saved else list.add(saved)
        save(list)
        return saved.id
    }

    override fun delete(id: Long) = save(counters().filter { it.id != id })

    override fun increment(id: Long) = change(id) { it.copy(value = it.value + it.step) }

    /** A count never goes below zero: a tally of things can't. */
    override fun decrement(id: Long) = change(id) { it.copy(value = (it.value - it.step).coerceAtLeast(0)) }

    override fun reset(id: Long) = change(id) { it.copy(value = 0) }

    private fun change(id: Long, block: (Counter) -> Counter) =
        save(counters().map { if (it.id == id) block(it) else it })

    private fun nextId(): Long {
        val id = sp.getLong(KEY_NEXT, 1L)
        sp.edit().putLong(KEY_NEXT, id + 1).apply()
        return id
    }

    private fun save(list: List<Counter>) {
        val array = JSONArray()
        list.forEach { c ->
            array.put(JSONObject().apply {
                put("id", c.id); put("name", c.name); put("value", c.value); put("step", c.step)
                c.target?.let { put("target", it) }
                put("haptics", c.haptics)
            })
        }
        sp.edit().putString(KEY, array.toString()).apply()
    }

    private companion object {
        const val PREFS = "stp_tools"
        const val KEY = "counters"
        const val KEY_NEXT = "counters_next_id"
    }
}
