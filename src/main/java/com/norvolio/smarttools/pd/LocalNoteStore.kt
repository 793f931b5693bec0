package com.norvolio.smarttools.pd

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Quick Notes' notes, as JSON in "stp_tools" (which the backup covers). */
class LocalNoteStore(
    context: Context,
    private val now: () -> Long = System::currentTimeMillis,
) : NoteStore {

    private val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Newest edit first. A [query] keeps the notes whose title, body or a checklist line holds it,
     * in any case.
     */
    override fun notes(query: String?): List<Note> {
        val q = query?.trim().orEmpty()
        return load()
            .filter { q.isEmpty() || matches(it, q) }
            .sortedByDescending { it.updatedEpochMillis }
    }

    /**
     * An id of 0 marks a new note. Either way the note is stamped with the time of saving, which
     * is when it was last edited.
     */
    override fun upsert(note: Note): Long {
        val list = load().toMutableList()
        val saved = note.copy(id = if (note.id == 0L) nextId() else note.id, updatedEpochMillis = now())
        val i = list.indexOfFirst { it.id == saved.id }
        if (i >= 0) list[i] = saved else list.add(saved)
        save(list)
        return saved.id
    }

    override fun delete(id: Long) = save(load().filter { it.id != id })

    private fun matches(note: Note, q: String): Boolean =
        note.title.contains(q, ignoreCase = true) ||
            note.body?.contains(q, ignoreCase = true) == true ||
            note.checklist?.any { it.text.contains(q, ignoreCase = true) } == true

    private fun load(): List<Note> {
        val raw = sp.getString(KEY, null) ?: return emptyList()
        // An unreadable list counts as empty and an unreadable note is skipped; the next save
        // writes a fresh one.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { i -> runCatching {
                val o = array.getJSONObject(i)
                Note(
                    id = o.getLong("id"),
                    title = o.optString("title"),
                    body = if (o.has("body")) o.getString("body") else null,
                    checklist = o.optJSONArray("items")?.let { a ->
                        List(a.length()) { j -> a.getJSONObject(j).let { ChecklistItem(it.getString("text"), it.optBoolean("done")) } }
                    },
                    // A colour this version doesn't know falls back to plain.
                    color = NoteColor.entries.firstOrNull { it.name == o.optString("color") } ?: NoteColor.PLAIN,
                    updatedEpochMillis = o.optLong("updated"),
                )
            }.getOrNull() }
        }.getOrDefault(emptyList())
    }

    private fun save(list: List<Note>) {
        val array = JSONArray()
        list.forEach { n ->
            array.put(JSONObject().apply {
                put("id", n.id); put("title", n.title)
                n.body?.let { put("body", it) }
                n.checklist?.let { items ->
                    put("items", JSONArray().apply { items.forEach { put(JSONObject().put("text", it.text).put("done", it.done)) } })
                }
                put("color", n.color.name); put("updated", n.updatedEpochMillis)
            })
        }
        sp.edit().putString(KEY, array.toString()).apply()
    }

    private fun nextId(): Long {
        val id = sp.getLong(KEY_NEXT, 1L)
        sp.edit().putLong(KEY_NEXT, id + 1).apply()
        return id
    }

    private companion object {
        const val PREFS = "stp_tools"
        const val KEY = "notes"
        const val KEY_NEXT = "notes_next_id"
    }
}
