/*
 * Keeps recent tool runs as one JSON array string under a single SharedPreferences key. Each write
 * reads the whole list through entries(), changes it in memory and rewrites the full array with
 * persist(). The list is capped at MAX, and a companion get() returns one shared instance.
 */
package com.norvolio.smarttools.data

import android.content.Context

/**
 * On-device history of recent tool runs, most recent first.
 */
class HistoryStore private constructor(context: Context) {

    /**
     * The application context is used so the long-lived singleton never holds on to an Activity.
     */
    private val sp = context.applicationContext.getSharedPreferences("stp_history", Context.MODE_PRIVATE)

    /** Newest first. */
    fun entries(): List<HistoryEntry> {
        val raw = sp.getString(KEY, null) ?: return emptyList()
        // Malformed JSON empties the whole history. An entry with a missing field is skipped.
        return runCatching {
            val arr = org.json.JSONArray(raw)
            (0 until arr.length()).mapNotNull { runCatching {
                val o = arr.getJSONObject(it)
                HistoryEntry(o.getString("tool"), o.getString("summary"), o.getString("result"), o.getLong("ts"))
            }.getOrNull() }
        }.getOrDefault(emptyList())
    }

    /**
     * The order comes from insertion, not from timeMillis. For example, 100 stored entries plus
     * one new one make 101, and the oldest at the end is removed.
     */
    fun log(toolKey: String, summary: String, result: String, timeMillis: Long) {
        val list = entries().toMutableList()
        list.add(0, HistoryEntry(toolKey, summary, result, timeMillis))
        while (list.size > MAX) list.removeAt(list.size - 1)
        persist(list)
    }

    /**
     * The per-tool overload rewrites only the other tools' entries. The no-argument overload
     * removes the key entirely, so entries() then returns an empty list.
     */
    fun clear(toolKey: String) = persist(entries().filterNot { it.toolId == toolKey })
    fun clear() = sp.edit().remove(KEY).apply()

    private fun persist(list: List<HistoryEntry>) {
        val arr = org.json.JSONArray()
        list.forEach {
            arr.put(org.json.JSONObject().apply {
                // These key names must match the getString and getLong reads in entries().
                put("tool", it.toolId); put("summary", it.summary); put("result", it.result); put("ts", it.timestamp)
            })
        }
        sp.edit().putString(KEY, arr.toString()).apply()
    }

    companion object {
        private const val KEY = "entries"
        private const val MAX = 100

        @Volatile private var INSTANCE: HistoryStore? = null
        fun get(context: Context): HistoryStore = INSTANCE ?: synchronized(this) {
            INSTANCE ?: HistoryStore(context).also { INSTANCE = it }
        }
    }
}
