package com.norvolio.smarttools.pd

import android.content.Context
import android.content.SharedPreferences
import com.norvolio.smarttools.util.formatHourLabel
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** App-wide storage for habits (shared by the app and the home-screen widget). */
object HabitStore {
    private const val PREFS = "stp_tools"
    private const val KEY = "habits"
    private const val KEY_NEXT = "habit_nextId"
    private const val WGT_PREFIX = "wgt_habit_"

    /**
     * Uses the application context, so activities and the widget all reach the same prefs file.
     */
    private fun sp(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ---- Widget habit binding (per widget instance) -----------------------------
    fun setWidgetHabit(ctx: Context, appWidgetId: Int, habitId: Long) {
        sp(ctx).edit().putLong(WGT_PREFIX + appWidgetId, habitId).apply()
    }
    fun widgetHabit(ctx: Context, appWidgetId: Int): Long? {
        // -1 is the unset default, and any negative value reads as no binding.
        val v = sp(ctx).getLong(WGT_PREFIX + appWidgetId, -1L)
        return if (v < 0) null else v
    }
    fun clearWidget(ctx: Context, appWidgetId: Int) {
        sp(ctx).edit().remove(WGT_PREFIX + appWidgetId).apply()
    }

    /**
     * Epoch day in the default zone, matching dayStartMillis.
     */
    fun today(): Long = LocalDate.now().toEpochDay()

    /** Epoch-millis at the start of a calendar day (local time). */
    fun dayStartMillis(day: Long): Long =
        LocalDate.ofEpochDay(day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    // ---- CRUD --------------------------------------------------------------
    fun nextId(ctx: Context): Long {
        // The counter starts at 1, so ids are positive and never collide with the negative unset
        // value used for widgets.
        val v = sp(ctx).getLong(KEY_NEXT, 1L)
        sp(ctx).edit().putLong(KEY_NEXT, v + 1).apply()
        return v
    }

    fun add(ctx: Context, name: String, emoji: String, kind: HabitKind,
            unit: String, unitPrice: Double, currency: String, goal: Int): Habit {
        val h = Habit(nextId(ctx), name, emoji, kind, unit, unitPrice, currency, goal, emptyList())
        save(ctx, all(ctx) + h)
        return h
    }

    /**
     * An unknown id leaves the list unchanged, but it is still rewritten.
     */
    fun delete(ctx: Context, id: Long) = save(ctx, all(ctx).filter { it.id != id })

    fun update(ctx: Context, habit: Habit) = save(ctx, all(ctx).map { if (it.id == habit.id) habit else it })

    fun all(ctx: Context): List<Habit> {
        val raw = sp(ctx).getString(KEY, null) ?: return emptyList()
        // Unparsable JSON gives an empty list. A habit that fails to parse is skipped.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { runCatching { fromJson(arr.getJSONObject(it)) }.getOrNull() }
        }.getOrDefault(emptyList())
    }

    fun get(ctx: Context, id: Long): Habit? = all(ctx).firstOrNull { it.id == id }

    fun save(ctx: Context, list: List<Habit>) {
        val arr = JSONArray()
        list.forEach { arr.put(toJson(it)) }
        sp(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    // ---- Logging (timestamp-based, duplicates allowed) ---------------------
    /**
     * Add one entry. Today → now; another day → start of that day (so it counts
     * for the day but reports no clock time). Returns count for that day.
     */
    fun addOne(ctx: Context, id: Long, day: Long = today()): Int = changeCount(ctx, id, +1, day)

    /** Remove one entry on [day] (the most recent one that day). Returns count left that day. */
    fun removeOne(ctx: Context, id: Long, day: Long = today()): Int = changeCount(ctx, id, -1, day)

    /** Returns the count for [day] after the change, or -1 if no habit has [id]. */
    fun changeCount(ctx: Context, id: Long, by: Int, day: Long = today()): Int {
        // Stays -1 when no habit has the id. The list is still saved unchanged.
        var countForDay = -1
        val updated = all(ctx).map { h ->
            if (h.id != id) return@map h
            val newList = h.events.toMutableList()
            when {
                by > 0 -> {
                    // Back-dated entries get the start of their day, so hasNoClockTime marks them
                    // as untimed and the gap insights skip them.
                    val ts = if (day == today()) System.currentTimeMillis() else dayStartMillis(day)
                    repeat(by) { newList += ts }
                }
                by < 0 -> repeat(-by) {
                    // Removes the latest entry on that day. When none is left this step does
                    // nothing, so the returned count never drops below zero.
                    val idx = newList.indexOfLast { epochDayOf(it) == day }
                    if (idx >= 0) newList.removeAt(idx)
                }
            }
            // Keeps the stored events ascending after appending.
            newList.sort()
            countForDay = newList.count { epochDayOf(it) == day }
            h.copy(events = newList)
        }
        save(ctx, updated)
        return countForDay
    }

    fun clearDay(ctx: Context, id: Long, day: Long) {
        save(ctx, all(ctx).map { h ->
            if (h.id != id) h else h.copy(events = h.events.filter { epochDayOf(it) != day })
        })
    }

    // ---- Insights (time-aware) --------------------------------------------
    /** Millis epoch of an event -> did the user log WITHOUT a clock time? (start-of-day) */
    fun hasNoClockTime(ms: Long): Boolean = ms == dayStartMillis(epochDayOf(ms))

    fun hourLabel(ctx: Context, hour: Int): String =
        formatHourLabel(ctx, hour)

    /** Human gap like "3h 15m"; only meaningful when both ends have a clock time. */
    fun formatGap(millis: Long): String {
        // For example, 97,500,000 ms is 1625 min, which is 1 day, 3 h and 5 min, shown as "1d 3h".
        val totalMin = millis / 60_000
        if (totalMin < 1) return "<1m"
        val d = totalMin / (60 * 24)
        val h = (totalMin % (60 * 24)) / 60
        val m = totalMin % 60
        return when {
            // Minutes are never shown next to days.
            d > 0 -> if (h == 0L) "${d}d" else "${d}d ${h}h"
            h > 0 -> if (m == 0L) "${h}h" else "${h}h ${m}m"
            else -> "${m}m"
        }
    }

    /** Gap from the previous event to [ms]; null if either end lacks a clock time. */
    fun gapBefore(h: Habit, ms: Long): Long? {
        // Untimed entries have no real clock time, so no gap is reported.
        if (hasNoClockTime(ms)) return null
        val last = h.lastEventBefore(ms) ?: return null
        if (hasNoClockTime(last)) return null
        return ms - last
    }

    data class HabitInsights(
        val totalEntries: Int,
        val activeDays: Int,
        val avgPerActiveDay: Double,
        val currentStreakDays: Int,
        val longestStreakDays: Int,
        val currentGapMs: Long?,     // time since last timed entry
        val longestGapMs: Long?,     // longest gap between consecutive timed entries
        val avgGapMs: Long?,         // average gap between consecutive timed entries
        val busiestHour: Int?,       // 0..23 from clock times only
        val busiestHourCount: Int,
    )

    fun insights(h: Habit): HabitInsights {
        val sorted = h.events.sorted()
        val activeDays = h.activeDays
        val today = today()
        val avgPerDay = if (activeDays.isEmpty()) 0.0 else sorted.size.toDouble() / activeDays.size

        // Gaps between consecutive events that BOTH have a clock time.
        val timed = sorted.filterNot { hasNoClockTime(it) }
        /**
         * Only timed entries give gaps. For example, entries at 08:00, 10:30 and 11:00 give gaps
         * of 2h30m and 30m, an average of 1h30m.
         */
        val gaps = timed.zipWithNext { a, b -> b - a }
        val longest = gaps.maxOrNull()
        /**
         * Integer division of millis, so any remainder is dropped.
         */
        val avg = if (gaps.isEmpty()) null else gaps.sum() / gaps.size
        /**
         * Clamped at zero, so an entry later than the current clock gives 0 and not a negative
         * gap.
         */
        val current = timed.lastOrNull()?.let { (System.currentTimeMillis() - it).coerceAtLeast(0) }

        // Busiest hour of day using only timed events.
        val hourCounts = IntArray(24)
        timed.forEach {
            hourCounts[Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).hour]++
        }
        val maxCount = hourCounts.maxOrNull() ?: 0
        /**
         * On a tie, the earliest hour wins.
         */
        val busiestHour = if (maxCount == 0) null else hourCounts.indexOfFirst { it == maxCount }

        return HabitInsights(
            totalEntries = sorted.size,
            activeDays = activeDays.size,
            avgPerActiveDay = avgPerDay,
            currentStreakDays = HabitMath.currentStreak(activeDays, today),
            longestStreakDays = HabitMath.longestStreak(activeDays),
            currentGapMs = current,
            longestGapMs = longest,
            avgGapMs = avg,
            busiestHour = busiestHour,
            busiestHourCount = maxCount,
        )
    }

    // ---- Entry editing -----------------------------------------------------
    /** Remove one specific logged entry (an exact timestamp value). */
    fun removeEventAt(ctx: Context, id: Long, ms: Long) {
        val updated = all(ctx).map { h ->
            if (h.id != id) h else {
                val newList = h.events.toMutableList()
                // Removes only the first exact match. Other entries with the same timestamp
                // remain.
                val i = newList.indexOf(ms)
                if (i >= 0) newList.removeAt(i)
                h.copy(events = newList)
            }
        }
        save(ctx, updated)
    }

    // ---- CSV export --------------------------------------------------------
    /** One row = one entry. Unit (qty 1), unit price & amount, currency. */
    fun toCsv(h: Habit): String {
        val dF = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        val tF = DateTimeFormatter.ofPattern("HH:mm")
        // Fields containing a comma, quote or newline are wrapped in quotes, and inner quotes are
        // doubled.
        fun esc(s: String) = if (s.any { it == ',' || it == '"' || it == '\n' }) "\"" + s.replace("\"", "\"\"") + "\"" else s
        val sb = StringBuilder("Date,Time,Unit,Quantity,Unit price,Cost,Currency\n")
        h.events.sorted().forEach { ms ->
            val dt = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
            // Untimed entries leave the Time column empty.
            val time = if (hasNoClockTime(ms)) "" else dt.toLocalTime().format(tF)
            sb.append(esc(dt.toLocalDate().format(dF))).append(',')
              .append(esc(time)).append(',')
              .append(esc(h.unit)).append(',').append("1").append(',')
              .append(if (h.unitPrice > 0) trimNum(h.unitPrice) else "").append(',')
              .append(if (h.unitPrice > 0) trimNum(h.unitPrice) else "").append(',')
              .append(esc(if (h.unitPrice > 0) h.currency else "")).append('\n')
        }
        return sb.toString()
    }

    /** Format a money value with the given currency + a compact amount. */
    fun formatCost(currency: String, amount: Double): String {
        // Whole amounts print without decimals: ("₹", 12.0) gives "₹12" and 12.5 gives "₹12.50".
        // The decimal separator follows the default locale.
        val s = if (amount == amount.toLong().toDouble()) amount.toLong().toString()
                else String.format("%.2f", amount)
        return "$currency$s"
    }

    /**
     * 5.0 gives "5" and 5.25 gives "5.25".
     */
    private fun trimNum(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

    // ---- JSON ---------------------------------------------------------------
    private fun toJson(h: Habit) = JSONObject().apply {
        put("id", h.id); put("name", h.name); put("emoji", h.emoji)
        put("kind", h.kind.name); put("unit", h.unit); put("price", h.unitPrice)
        put("currency", h.currency); put("goal", h.goal)
        val arr = JSONArray(); h.events.forEach { arr.put(it) }
        put("events", arr)
    }

    private fun fromJson(o: JSONObject): Habit {
        // Accept new "events" (epoch millis), legacy "counts{day:n}", or legacy "days" string.
        val events = mutableListOf<Long>()
        // Only the first key found is read, so "events" wins over "counts" and "days".
        when {
            o.has("events") -> {
                val arr = o.getJSONArray("events")
                for (i in 0 until arr.length()) events += arr.getLong(i)
            }
            o.has("counts") -> {
                val c = o.getJSONObject("counts")
                c.keys().forEach { k ->
                    val day = k.toLongOrNull() ?: return@forEach
                    val n = c.getInt(k)
                    // Legacy counts become n untimed entries at the start of that day.
                    repeat(n) { events += dayStartMillis(day) }
                }
            }
            o.has("days") -> {
                // Epoch days separated by commas each become one untimed entry. Pieces that don't
                // parse are dropped.
                o.getString("days").split(",").mapNotNull { it.toLongOrNull() }
                    .forEach { events += dayStartMillis(it) }
            }
        }
        events.sort()
        // A missing id or name throws here, and all() then skips this habit.
        return Habit(
            id = o.getLong("id"), name = o.getString("name"),
            emoji = o.optString("emoji", "✅"),
            kind = if (o.optString("kind", "GOOD") == "BAD") HabitKind.BAD else HabitKind.GOOD,
            unit = o.optString("unit", "time"),
            unitPrice = o.optDouble("price", 0.0),
            currency = o.optString("currency", "₹"),
            goal = o.optInt("goal", 0),
            events = events,
        )
    }
}
