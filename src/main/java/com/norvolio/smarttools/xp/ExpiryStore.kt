package com.norvolio.smarttools.xp

import android.content.Context
import android.content.SharedPreferences
import com.norvolio.smarttools.data.Prefs
import java.io.File
import java.time.LocalDate
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Everything Smart Expiry keeps: the items (active and archived, one JSON array) and the alert
 * settings, in the SharedPreferences file "xp_store". Dates are epoch days, times of day are
 * minutes since midnight, costs are minor units.
 */
object ExpiryStore {

    private const val FILE = "xp_store"

    /**
     * The items key and the three time keys are also the property names of an Expiry backup
     * (ExpiryBackup writes them, [restoreItemsAndSettings] reads them back), so renaming one
     * stops older backups from restoring it.
     */
    private const val K_ITEMS = "items"
    private const val K_DIGEST = "digestMin"
    private const val K_QUIET_FROM = "quietFrom"
    private const val K_QUIET_TO = "quietTo"
    private const val K_ALERTS = "alertsOn"
    /** Keys of the categories whose alerts are switched off. */
    private const val K_MUTED = "mutedCategories"

    /** 09:00, when a morning digest is read before the shops open. */
    const val DEFAULT_DIGEST_MINUTES = 9 * 60
    /** 22:00–07:00: a digest that falls in the night waits for the morning. */
    const val DEFAULT_QUIET_FROM = 22 * 60
    const val DEFAULT_QUIET_TO = 7 * 60

    private const val MINUTES_PER_DAY = 24 * 60

    private fun prefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // ── Items ───────────────────────────────────────────────────────────────

    /** Every item, active and archived, in stored order. Unreadable entries are left out. */
    fun all(c: Context): List<XItem> = parseItems(rawItemsJson(c))

    /** Items still being tracked, soonest expiry first. */
    fun active(c: Context): List<XItem> = all(c).filter { it.isActive }.sortedBy { it.expiryDay }

    /** Used, disposed and renewed items, the most recently archived first. */
    fun archived(c: Context): List<XItem> = all(c).filterNot { it.isActive }.sortedByDescending { it.archivedDay }

    fun get(c: Context, id: String): XItem? = all(c).firstOrNull { it.id == id }

    /** A short unique id, safe as a photo file name: the time and a random suffix in base 36. */
    fun newId(): String =
        System.currentTimeMillis().toString(36) + Random.nextInt(0, 1_679_616).toString(36)

    fun add(c: Context, item: XItem) = save(c, all(c) + item)

    /** Replaces the item with [item]'s id; nothing happens when there is none. */
    fun update(c: Context, item: XItem) = save(c, all(c).map { if (it.id == item.id) item else it })

    /** Removes the item and its photo file. */
    fun delete(c: Context, id: String) {
        val items = all(c)
        items.firstOrNull { it.id == id }?.let { XpPhotos.delete(it.photoUri) }
        save(c, items.filterNot { it.id == id })
    }

    /** Moves an item to the archive with [outcome] (USED, DISPOSED), dated [today]. */
    fun archive(c: Context, id: String, outcome: XOutcome, today: LocalDate = LocalDate.now()) {
        val item = get(c, id) ?: return
        update(c, item.copy(outcome = outcome, archivedDay = today.toEpochDay()))
    }

    /** Puts an archived item back on the active list. */
    fun restore(c: Context, id: String) {
        val item = get(c, id) ?: return
        update(c, item.copy(outcome = XOutcome.ACTIVE, archivedDay = 0))
    }

    /** Holds the item's reminders until [untilDay] (epoch day; 0 lifts the snooze). */
    fun snooze(c: Context, id: String, untilDay: Long) {
        val item = get(c, id) ?: return
        update(c, item.copy(snoozeUntilDay = untilDay))
    }

    /**
     * Renews a recurring item: the period that ran out goes to the archive as RENEWED, and the
     * item itself moves on by its term until it no longer lies in the past. The item keeps its
     * id and photo; the archived record gets a new id and no photo, since photo files are named
     * by item id. Returns the renewed item, or null when the item is missing or not recurring.
     */
    fun renew(c: Context, id: String, today: LocalDate = LocalDate.now()): XItem? {
        val items = all(c)
        val item = items.firstOrNull { it.id == id } ?: return null
        if (item.recurMonths <= 0) return null
        val term = item.recurMonths.toLong()
        // At least one term on, so renewing early still moves to the next period.
        var next = item.expiry.plusMonths(term)
        while (next.isBefore(today)) next = next.plusMonths(term)
        val past = item.copy(
            id = newId(), outcome = XOutcome.RENEWED, archivedDay = today.toEpochDay(), photoUri = "",
        )
        val renewed = item.copy(expiryDay = next.toEpochDay(), snoozeUntilDay = 0)
        save(c, items.map { if (it.id == id) renewed else it } + past)
        return renewed
    }

    /** Items whose reminder fires on [today]: active, not snoozed, on a lead day or lapsed, alerts on for their category. */
    fun dueToday(c: Context, today: LocalDate = LocalDate.now()): List<XItem> {
        val muted = mutedCategories(c)
        return active(c).filter { it.category.key !in muted && ExpiryMath.isReminderDay(it, today) }
    }

    // ── Currency ────────────────────────────────────────────────────────────

    /** The tracker's currency: the app's default currency. */
    fun currency(c: Context): String = Prefs.get(c).currencyCode

    /** Priced items in currency [code]; unpriced items carry a code but no amount to relabel. */
    fun countInCurrency(c: Context, code: String): Int = all(c).count { it.costMinor > 0 && it.currency == code }

    /** Relabels every item in [from] as [to] (amounts unchanged); returns how many changed. */
    fun relabelCurrency(c: Context, from: String, to: String): Int {
        if (from == to) return 0
        val items = all(c)
        val n = items.count { it.currency == from }
        if (n > 0) save(c, items.map { if (it.currency == from) it.copy(currency = to) else it })
        return n
    }

    // ── Alert settings ──────────────────────────────────────────────────────

    /** The daily digest as a whole; on until switched off. */
    fun alertsEnabled(c: Context): Boolean = prefs(c).getBoolean(K_ALERTS, true)

    fun setAlertsEnabled(c: Context, on: Boolean) = prefs(c).edit().putBoolean(K_ALERTS, on).apply()

    private fun mutedCategories(c: Context): Set<String> = prefs(c).getStringSet(K_MUTED, null).orEmpty()

    /** Whether items of [category] go into the digest. */
    fun categoryAlertsOn(c: Context, category: XCategory): Boolean = category.key !in mutedCategories(c)

    fun setCategoryAlerts(c: Context, category: XCategory, on: Boolean) {
        // A new set: the one getStringSet returns must not be modified.
        val muted = mutedCategories(c).toMutableSet()
        if (on) muted.remove(category.key) else muted.add(category.key)
        prefs(c).edit().putStringSet(K_MUTED, muted).apply()
    }

    /** Time of day the digest goes out, in minutes since midnight. */
    fun digestMinutes(c: Context): Int = prefs(c).getInt(K_DIGEST, DEFAULT_DIGEST_MINUTES)

    fun setDigestMinutes(c: Context, minutes: Int) =
        prefs(c).edit().putInt(K_DIGEST, minutes.coerceIn(0, MINUTES_PER_DAY - 1)).apply()

    fun quietFromMinutes(c: Context): Int = prefs(c).getInt(K_QUIET_FROM, DEFAULT_QUIET_FROM)

    fun quietToMinutes(c: Context): Int = prefs(c).getInt(K_QUIET_TO, DEFAULT_QUIET_TO)

    /** Sets the quiet window; equal ends mean no quiet hours. */
    fun setQuietHours(c: Context, from: Int, to: Int) = prefs(c).edit()
        .putInt(K_QUIET_FROM, from.coerceIn(0, MINUTES_PER_DAY - 1))
        .putInt(K_QUIET_TO, to.coerceIn(0, MINUTES_PER_DAY - 1))
        .apply()

    /** True when no quiet window is set (its two ends are equal). */
    fun quietHoursOff(c: Context): Boolean = quietFromMinutes(c) == quietToMinutes(c)

    /**
     * Whether [minuteOfDay] falls in the quiet window, start included and end excluded. A window
     * whose start is after its end runs over midnight: 22:00–07:00 holds 23:30 and 06:59, not
     * 07:00.
     */
    fun isQuiet(c: Context, minuteOfDay: Int): Boolean {
        val from = quietFromMinutes(c)
        val to = quietToMinutes(c)
        return when {
            from == to -> false
            from < to -> minuteOfDay in from until to
            else -> minuteOfDay >= from || minuteOfDay < to
        }
    }

    // ── Backup ──────────────────────────────────────────────────────────────

    /** The stored items array as JSON text, "[]" when there is none. */
    fun rawItemsJson(c: Context): String = prefs(c).getString(K_ITEMS, null) ?: "[]"

    /**
     * Replaces the items with the backup's and takes its digest time and quiet hours where it has
     * them; returns the number of items restored. Nothing is written when the backup has no items
     * array (JSONException), so a broken file leaves the tracker as it was.
     */
    @Throws(JSONException::class)
    fun restoreItemsAndSettings(c: Context, root: JSONObject): Int {
        val items = parseItems(root.getJSONArray(K_ITEMS).toString())
        val editor = prefs(c).edit().putString(K_ITEMS, encode(items))
        for (key in listOf(K_DIGEST, K_QUIET_FROM, K_QUIET_TO)) {
            if (root.has(key)) editor.putInt(key, root.getInt(key).coerceIn(0, MINUTES_PER_DAY - 1))
        }
        editor.apply()
        return items.size
    }

    /**
     * Points each item at its restored photo in [paths] (by item id). An item the backup had no
     * photo for keeps its own only while that file is still on this device, so restoring on the
     * same phone does not unlink photos the backup skipped for size. Photo files no item names any
     * more are then removed.
     */
    fun repointPhotos(c: Context, paths: Map<String, String>) {
        val items = all(c).map { item ->
            val path = paths[item.id]
                ?: item.photoUri.takeIf { it.isNotBlank() && File(it).isFile }
                ?: ""
            item.copy(photoUri = path)
        }
        save(c, items)
        XpPhotos.pruneExcept(c, items.filter { it.photoUri.isNotBlank() }.map { it.id }.toSet())
    }

    // ── Wire format ─────────────────────────────────────────────────────────

    private fun save(c: Context, items: List<XItem>) {
        prefs(c).edit().putString(K_ITEMS, encode(items)).apply()
    }

    private fun encode(items: List<XItem>): String {
        val arr = JSONArray()
        items.forEach { arr.put(toJson(it)) }
        return arr.toString()
    }

    private fun toJson(i: XItem): JSONObject = JSONObject()
        .put("id", i.id).put("name", i.name).put("cat", i.category.key)
        .put("exp", i.expiryDay).put("buy", i.purchaseDay).put("mfg", i.manufacturedDay)
        .put("note", i.note).put("batch", i.batch).put("zone", i.zone.key).put("qty", i.quantity)
        .put("cost", i.costMinor).put("cur", i.currency).put("photo", i.photoUri)
        .put("recur", i.recurMonths).put("out", i.outcome.name).put("arch", i.archivedDay)
        .put("lead", JSONArray(i.leadDays)).put("snooze", i.snoozeUntilDay)

    /** Reads an items array; an entry without an id or expiry is skipped rather than failing the rest. */
    private fun parseItems(raw: String): List<XItem> {
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { n ->
            runCatching { fromJson(arr.getJSONObject(n)) }.getOrNull()
        }
    }

    private fun fromJson(o: JSONObject): XItem {
        val lead = o.optJSONArray("lead")
        return XItem(
            id = o.getString("id"),
            name = o.optString("name"),
            category = XCategory.of(o.optString("cat")),
            expiryDay = o.getLong("exp"),
            purchaseDay = o.optLong("buy"),
            manufacturedDay = o.optLong("mfg"),
            note = o.optString("note"),
            batch = o.optString("batch"),
            zone = XZone.of(o.optString("zone")),
            quantity = o.optInt("qty", 1),
            costMinor = o.optLong("cost"),
            currency = o.optString("cur", "INR"),
            photoUri = o.optString("photo"),
            recurMonths = o.optInt("recur"),
            outcome = runCatching { XOutcome.valueOf(o.optString("out")) }.getOrDefault(XOutcome.ACTIVE),
            archivedDay = o.optLong("arch"),
            leadDays = if (lead == null) emptyList() else (0 until lead.length()).map { lead.getInt(it) },
            snoozeUntilDay = o.optLong("snooze"),
        )
    }
}
