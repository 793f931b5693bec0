package com.norvolio.smarttools.pd

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Patterns
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Clipboard Manager's history over the system clipboard, kept as JSON in "stp_tools" (which
 * the backup covers). Android lets an app read the clipboard only while it is in front, so clips
 * are captured when the screen opens or the person asks, not in the background.
 */
class LocalClipboardStore(
    context: Context,
    private val now: () -> Long = System::currentTimeMillis,
) : ClipboardStore {

    private val clipboard = context.getSystemService(ClipboardManager::class.java)
    private val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Saves the text on the clipboard. Text already in the history moves to the top rather than
     * standing twice; an empty clipboard adds nothing. Beyond [KEEP] unpinned clips the oldest go.
     */
    override fun captureCurrent() {
        val text = clipboard?.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.text?.toString()?.takeIf { it.isNotBlank() } ?: return
        val list = load().toMutableList()
        val same = list.indexOfFirst { it.content == text }
        val clip = if (same >= 0) list.removeAt(same).copy(epochMillis = now())
        else Clip(nextId(), text, classify(text), pinned = false, epochMillis = now())
        list.add(0, clip)
        val unpinned = list.filter { !it.pinned }
        val dropped = unpinned.drop(KEEP).map { it.id }.toSet()
        save(list.filter { it.id !in dropped })
    }

    /** Pinned clips first, then newest first; each filter narrows the list when given. */
    override fun history(query: String?, pinnedOnly: Boolean, type: ClipType?): List<Clip> {
        val q = query?.trim().orEmpty()
        return load()
            .filter { q.isEmpty() || it.content.contains(q, ignoreCase = true) }
            .filter { !pinnedOnly || it.pinned }
            .filter { type == null || it.type == type }
            .sortedWith(compareByDescending<Clip> { it.pinned }.thenByDescending { it.epochMillis })
    }

    /** Puts the clip back on the system clipboard. */
    override fun copy(id: Long) {
        val clip = load().firstOrNull { it.id == id } ?: return
        clipboard?.setPrimaryClip(ClipData.newPlainText("clip", clip.content))
    }

    override fun setPinned(id: Long, pinned: Boolean) =
        save(load().map { if (it.id == id) it.copy(pinned = pinned) else it })

    override fun delete(id: Long) = save(load().filter { it.id != id })

    private fun load(): List<Clip> {
        val raw = sp.getString(KEY, null) ?: return emptyList()
        // An unreadable history counts as empty and an unreadable clip is skipped; the next
        // capture writes a fresh one.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { i -> runCatching {
                val o = array.getJSONObject(i)
                Clip(
                    id = o.getLong("id"),
                    content = o.getString("content"),
                    type = ClipType.entries.firstOrNull { it.name == o.optString("type") } ?: ClipType.TEXT,
                    pinned = o.optBoolean("pinned"),
                    epochMillis = o.optLong("time"),
                )
            }.getOrNull() }
        }.getOrDefault(emptyList())
    }

    private fun save(list: List<Clip>) {
        val array = JSONArray()
        list.forEach { c ->
            array.put(JSONObject().put("id", c.id).put("content", c.content).put("type", c.type.name)
                .put("pinned", c.pinned).put("time", c.epochMillis))
        }
        sp.edit().putString(KEY, array.toString()).apply()
    }

    private fun nextId(): Long {
        val id = sp.getLong(KEY_NEXT, 1L)
        sp.edit().putLong(KEY_NEXT, id + 1).apply()
        return id
    }

    companion object {
        private const val PREFS = "stp_tools"
        private const val KEY = "clips"
        private const val KEY_NEXT = "clips_next_id"
        /** Unpinned clips kept; pinned ones always stay. */
        const val KEEP = 100

        private val STREET = Regex(
            """\b(street|st|road|rd|avenue|ave|lane|ln|boulevard|blvd|drive|dr|way|marg|nagar|sector|floor|apt)\b\.?""",
            RegexOption.IGNORE_CASE,
        )

        /**
         * What a clip looks like: a link or an email address when the whole text is one; a
         * password when it is one word of 8 to 64 characters that mixes at least three of lower
         * case, upper case, digits and symbols; an address when it has a house number and a street
         * word; else plain text.
         */
        fun classify(text: String): ClipType {
            val t = text.trim()
            return when {
                Patterns.EMAIL_ADDRESS.matcher(t).matches() -> ClipType.EMAIL
                Patterns.WEB_URL.matcher(t).matches() && (t.contains("://") || t.startsWith("www.", ignoreCase = true)) -> ClipType.LINK
                isPassword(t) -> ClipType.PASSWORD
                t.any { it.isDigit() } && STREET.containsMatchIn(t) -> ClipType.ADDRESS
                else -> ClipType.TEXT
            }
        }

        private fun isPassword(t: String): Boolean {
            if (t.length !in 8..64 || t.any { it.isWhitespace() }) return false
            val kinds = listOf(t.any { it.isLowerCase() }, t.any { it.isUpperCase() }, t.any { it.isDigit() },
                t.any { !it.isLetterOrDigit() }).count { it }
            return kinds >= 3
        }
    }
}
