/*
 * Serialises a fixed list of SharedPreferences stores into one JSON document and restores them
 * from it. export opens each store and writes every value as an object holding a type tag "t" and
 * a value "v". Stores flagged true are opened through HealthStore.prefs, and the others as private
 * app prefs. import_ checks the app tag, then clears each listed store and writes the decoded
 * values back through one editor. encode and apply are paired halves of the tag scheme, so a new
 * type must be handled in both.
 */
package com.norvolio.smarttools.data

import android.content.Context
import android.content.SharedPreferences
import com.norvolio.smarttools.hs.HealthStore
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashSet

/** Full local data backup/restore. Every listed store is SharedPreferences,
 *  so we serialize them to one JSON document and restore from it later.
 *  Each value carries a type tag so numbers, booleans and string-sets
 *  round-trip exactly. */
object Backup {

    const val VERSION = 1
    /**
     * import_ rejects any document whose "app" field differs from this, returning -1.
     */
    private const val APP_TAG = "SmartToolsPro"

    /**
     * The Boolean selects HealthStore.prefs for opening. The list also limits import_: store names
     * not listed here are ignored.
     */
    private val FILES: List<Pair<String, Boolean>> = listOf(
        "stp_prefs" to false,
        "stp_history" to false,
        "stp_tools" to false,
        "stp_uv" to false,
        "stp_barometer" to false,
        "stp_workdays" to false,
        "stp_meeting" to false,
        "hs_bp" to true, "hs_weight" to true, "hs_sleep" to true,
        "hs_period" to true, "hs_meds" to true, "hs_water" to true,
        "hs_reminders" to false,
    )

    private fun open(ctx: Context, name: String, encrypted: Boolean): SharedPreferences =
        if (encrypted) HealthStore.prefs(ctx, name)
        else ctx.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * A Float is widened to double for JSON. Set elements are stored with toString, and null or
     * any other type is stored as a string, with null as "".
     */
    private fun encode(v: Any?): JSONObject = JSONObject().apply {
        when (v) {
            is Boolean -> { put("t", "b"); put("v", v) }
            is Int -> { put("t", "i"); put("v", v) }
            is Long -> { put("t", "l"); put("v", v) }
            is Float -> { put("t", "f"); put("v", v.toDouble()) }
            is Set<*> -> {
                put("t", "ss")
                val a = JSONArray(); v.forEach { a.put(it.toString()) }; put("v", a)
            }
            else -> { put("t", "s"); put("v", v?.toString() ?: "") }
        }
    }

    private fun apply(e: SharedPreferences.Editor, key: String, raw: Any?) {
        // A value that is not a JSONObject is skipped. An unknown or missing tag is written as a
        // string, and a missing "v" falls back to the opt default of false, 0 or "".
        val o = raw as? JSONObject ?: return
        when (o.optString("t")) {
            "b" -> e.putBoolean(key, o.optBoolean("v"))
            "i" -> e.putInt(key, o.optInt("v"))
            "l" -> e.putLong(key, o.optLong("v"))
            "f" -> e.putFloat(key, o.optDouble("v").toFloat())
            "ss" -> {
                val a = o.optJSONArray("v") ?: JSONArray()
                val set = HashSet<String>()
                for (i in 0 until a.length()) set.add(a.getString(i))
                e.putStringSet(key, set)
            }
            else -> e.putString(key, o.optString("v"))
        }
    }

    /** Snapshot every store to a JSON string. */
    fun export(ctx: Context): String {
        val stores = JSONObject()
        FILES.forEach { (file, enc) ->
            val all = runCatching { open(ctx, file, enc).all }.getOrNull() ?: return@forEach
            if (all.isEmpty()) return@forEach
            val sub = JSONObject()
            // A failing entry, such as a non-finite float that JSONObject rejects, is dropped
            // without aborting the rest of the store.
            all.forEach { (k, v) -> runCatching { sub.put(k, encode(v)) } }
            if (sub.length() > 0) stores.put(file, sub)
        }
        return JSONObject().apply {
            // The output is pretty-printed with an indent of 2.
            put("app", APP_TAG); put("version", VERSION); put("stores", stores)
        }.toString(2)
    }

    /** Wipe-and-restore from a backup string. Returns the number of stores
     *  restored, or -1 if the file isn't a valid backup. */
    fun import_(ctx: Context, json: String): Int {
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return -1
        if (root.optString("app") != APP_TAG) return -1
        // A valid backup without a "stores" object restores nothing and returns 0.
        val stores = root.optJSONObject("stores") ?: return 0
        var n = 0
        val enc = FILES.toMap()
        stores.keys().forEach { file ->
            val encrypted = enc[file] ?: return@forEach
            val sub = stores.optJSONObject(file) ?: return@forEach
            val p = open(ctx, file, encrypted)
            // clear and the puts share one editor, so keys absent from the backup are removed.
            // apply() then writes asynchronously.
            p.edit().clear().let { ed ->
                sub.keys().forEach { k -> apply(ed, k, sub.opt(k)) }
                ed.apply()
            }
            // Counts each listed store present in the backup, even if its object was empty.
            n++
        }
        return n
    }
}
