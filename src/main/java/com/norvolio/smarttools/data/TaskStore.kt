/*
 * Stores tasks as one JSON array string in a SharedPreferences file, with an id counter kept
 * beside it. Every change reads the whole list through all, edits it in memory and rewrites the
 * full array through save.
 */
package com.norvolio.smarttools.data

import android.content.Context
import android.content.SharedPreferences
import com.norvolio.smarttools.pd.Priority
import com.norvolio.smarttools.pd.Task
import org.json.JSONArray
import org.json.JSONObject

object TaskStore {
    private const val PREFS = "stp_tasks"

    private fun sp(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, 0)

    fun all(c: Context): List<Task> {
        // If nothing has been saved yet, the result is an empty list. A whole array that fails to
        // parse also gives an empty list.
        val raw = sp(c).getString("tasks", null) ?: return emptyList()
        // A malformed entry is skipped. Any later save then replaces the stored array with the
        // reduced list.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i -> runCatching {
                val o = arr.getJSONObject(i)
                // A missing priority falls back to index 1, and an out-of-range one is clamped to
                // 0..2, so a stored 7 becomes 2. Non-numeric parts of days are dropped.
                Task(
                    o.getLong("id"), o.getString("title"), o.getLong("due"),
                    Priority.entries[o.optInt("priority", 1).coerceIn(0, 2)],
                    o.getString("days").split(",").mapNotNull { it.toIntOrNull() }.toSet(),
                    o.optBoolean("notify", true), o.optBoolean("done", false),
                )
            }.getOrNull() }
        }.getOrDefault(emptyList())
    }

    private fun save(c: Context, list: List<Task>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("title", it.title)
                    .put("due", it.dueEpochMillis)
                    .put("priority", it.priority.ordinal)
                    .put("days", it.repeatDays.joinToString(","))
                    .put("notify", it.notify)
                    .put("done", it.done),
            )
        }
        sp(c).edit().putString("tasks", arr.toString()).apply()
    }

    fun upsert(c: Context, task: Task): Task {
        val list = all(c).toMutableList()
        // An id of 0 marks a new task. It takes the counter value, which starts at 1, and the
        // counter advances.
        val t = if (task.id == 0L) {
            val id = sp(c).getLong("nextId", 1L)
            sp(c).edit().putLong("nextId", id + 1).apply()
            task.copy(id = id)
        } else task
        val i = list.indexOfFirst { it.id == t.id }
        // A task whose id is already stored is replaced in place. Any other task is appended.
        if (i >= 0) list[i] = t else list.add(t)
        save(c, list)
        return t
    }

    /**
     * An id that is not found leaves the list unchanged, but it is still rewritten.
     */
    fun delete(c: Context, id: Long) = save(c, all(c).filter { it.id != id })
    fun get(c: Context, id: Long): Task? = all(c).firstOrNull { it.id == id }

    // Sets the completion flag without removing the task.
    fun setDone(c: Context, id: Long, done: Boolean) =
        save(c, all(c).map { if (it.id == id) it.copy(done = done) else it })
}
