/*
 * Runs a single process-wide Pomodoro timer that holds the phase, run state, completed-session
 * count and a deadline, and keeps settings and a focus log in one SharedPreferences file. Callers
 * load settings once with ensureLoaded, then drive the timer with startOrResume, pause, reset and
 * skip. They must also call tick repeatedly, because an expired phase only changes there or in
 * skip. Both of those go through advance, which picks the next phase and either starts it or
 * leaves it paused. stats reads back the log that advance writes.
 */
package com.norvolio.smarttools.pd

import android.content.Context
import android.os.SystemClock

object PomodoroController {
    private const val PREFS = "stp_pomodoro"

    var config: PomoConfig = PomoConfig()
        private set

    var phase: PomoPhase = PomoPhase.FOCUS
        private set
    var state: TimerState = TimerState.IDLE
        private set
    var sessionsCompleted: Int = 0
        private set

    /**
     * Deadline on the elapsedRealtime clock, used only while RUNNING. That clock counts from boot,
     * so changing the wall clock does not shift the deadline.
     */
    private var endAt: Long = 0L
    /**
     * Time left while PAUSED. Load, reset and an idle setConfig also preset it to the full phase
     * length.
     */
    private var pausedRemainingMs: Long = 0L
    private var loaded = false

    /**
     * Reads settings only on the first call, and later calls return at once. Keys that are missing
     * fall back to 25, 5 and 15 minutes and 4 sessions per cycle.
     */
    fun ensureLoaded(ctx: Context) {
        if (loaded) return
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        config = PomoConfig(
            focusMin = sp.getInt("focusMin", 25),
            shortBreakMin = sp.getInt("shortMin", 5),
            longBreakMin = sp.getInt("longMin", 15),
            sessionsPerCycle = sp.getInt("perCycle", 4),
            autoStartBreaks = sp.getBoolean("autoBreaks", true),
            soundOnDone = sp.getBoolean("sound", true),
        )
        pausedRemainingMs = phaseDurationMin() * 60_000L
        loaded = true
    }

    fun phaseDurationMin(): Int = when (phase) {
        PomoPhase.FOCUS -> config.focusMin
        PomoPhase.SHORT_BREAK -> config.shortBreakMin
        PomoPhase.LONG_BREAK -> config.longBreakMin
    }

    fun progress(): Float {
        val total = phaseDurationMin() * 60_000L
        // Prevents division by zero when a duration is configured as 0 or less.
        if (total <= 0) return 0f
        val rem = remainingMs()
        // Example: a 25-minute focus is 1,500,000 ms, so 375,000 ms left gives 0.75.
        return (1f - rem.toFloat() / total).coerceIn(0f, 1f)
    }

    /**
     * IDLE reports the whole phase duration, so an unstarted timer shows full time.
     */
    fun remainingMs(): Long = when (state) {
        TimerState.RUNNING -> (endAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
        TimerState.PAUSED -> pausedRemainingMs
        else -> phaseDurationMin() * 60_000L
    }

    /**
     * Rounds up, so 1,500 ms shows as 2 and 1 ms as 1. Only exactly 0 ms shows 0.
     */
    fun remainingSec(): Int = ((remainingMs() + 999) / 1000).toInt()

    /**
     * Does nothing while RUNNING. From PAUSED it resumes with the stored remainder, and from any
     * other state it starts a full phase.
     */
    fun startOrResume() {
        when (state) {
            TimerState.RUNNING -> {}
            TimerState.PAUSED -> {
                endAt = SystemClock.elapsedRealtime() + pausedRemainingMs
                state = TimerState.RUNNING
            }
            else -> {
                endAt = SystemClock.elapsedRealtime() + phaseDurationMin() * 60_000L
                state = TimerState.RUNNING
            }
        }
    }

    fun pause() {
        if (state == TimerState.RUNNING) {
            pausedRemainingMs = remainingMs()
            state = TimerState.PAUSED
        }
    }

    fun reset() {
        state = TimerState.IDLE
        phase = PomoPhase.FOCUS
        sessionsCompleted = 0
        pausedRemainingMs = phaseDurationMin() * 60_000L
    }

    /**
     * Moves to the next phase without logging or counting the focus session.
     */
    fun skip(): PomoPhase = advance(ctx = null, logIfFocusCompleted = false)

    /**
     * Returns the phase that completed (if a transition happened),
     * else null.
     */
    fun tick(ctx: Context): PomoPhase? {
        // Only an expired RUNNING timer advances. A paused or idle timer returns null however long
        // it waits.
        if (state == TimerState.RUNNING && remainingMs() <= 0L) {
            return advance(ctx, logIfFocusCompleted = true)
        }
        return null
    }

    private fun advance(ctx: Context?, logIfFocusCompleted: Boolean): PomoPhase {
        val completed = phase
        if (phase == PomoPhase.FOCUS) {
            if (logIfFocusCompleted) {
                // The count rises only together with a log entry, so a null context leaves both
                // unchanged.
                if (ctx != null) {
                    logFocus(ctx, config.focusMin)
                    sessionsCompleted += 1
                }
            }
            // With 4 sessions per cycle, the fourth counted focus raises the count to 4 and leads
            // to a long break, while the first three lead to short breaks.
            phase = if (sessionsCompleted >= config.sessionsPerCycle) PomoPhase.LONG_BREAK
                    else PomoPhase.SHORT_BREAK
        } else {
            // completed a break; next is focus
            if (phase == PomoPhase.LONG_BREAK) {
                // Only a finished long break restarts the cycle count. A short break keeps it.
                sessionsCompleted = 0
            }
            phase = PomoPhase.FOCUS
        }
        // set up timing for the next phase
        val next = phaseDurationMin() * 60_000L
        // This flag governs the start of every next phase, focus included. When it is off, the
        // next phase waits paused at full length until startOrResume is called.
        if (config.autoStartBreaks) {
            endAt = SystemClock.elapsedRealtime() + next
            state = TimerState.RUNNING
        } else {
            pausedRemainingMs = next
            state = TimerState.PAUSED
        }
        return completed
    }

    fun setConfig(ctx: Context, c: PomoConfig) {
        config = c
        // Settings are written asynchronously through apply, while the in-memory config changes at
        // once.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("focusMin", c.focusMin)
            .putInt("shortMin", c.shortBreakMin)
            .putInt("longMin", c.longBreakMin)
            .putInt("perCycle", c.sessionsPerCycle)
            .putBoolean("autoBreaks", c.autoStartBreaks)
            .putBoolean("sound", c.soundOnDone)
            .apply()
        // A running or paused timer keeps its current timing. Only an idle one picks up the new
        // duration immediately.
        if (state == TimerState.IDLE) pausedRemainingMs = phaseDurationMin() * 60_000L
    }

    fun status(): PomoStatus = PomoStatus(phase, remainingSec(), sessionsCompleted, state)

    fun stats(ctx: Context): PomoStats {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or unparseable log is treated as empty.
        val arr = runCatching { org.json.JSONArray(sp.getString("log", "[]") ?: "[]") }.getOrDefault(org.json.JSONArray())
        // Midnight at the start of today in the device's time zone.
        val today = java.time.LocalDate.now(zone()).atStartOfDay(zone()).toInstant().toEpochMilli()
        // A rolling window of seven 24-hour days back from now, not a calendar week.
        val week = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
        var todaySess = 0
        var todayMin = 0
        var weekSess = 0
        val days = HashSet<java.time.LocalDate>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val t = o.optLong("t"); val min = o.optInt("min")
            if (t >= today) { todaySess += 1; todayMin += min }
            if (t >= week) weekSess += 1
            days.add(java.time.Instant.ofEpochMilli(t).atZone(zone()).toLocalDate())
        }
        // streak: consecutive days ending today
        var streak = 0
        var d = java.time.LocalDate.now(zone())
        // Counts back from today while each day has an entry. If today has no entry the streak is
        // 0, even when yesterday had one.
        while (days.contains(d)) { streak += 1; d = d.minusDays(1) }
        return PomoStats(todaySess, todayMin, streak, weekSess)
    }

    /**
     * Appends an entry with the current time and focus length. Once the log passes 400 entries it
     * keeps only the newest 400: with 401 entries, indices 1 to 400 are copied and the oldest is
     * dropped.
     */
    private fun logFocus(ctx: Context, minutes: Int) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val arr = runCatching { org.json.JSONArray(sp.getString("log", "[]") ?: "[]") }.getOrDefault(org.json.JSONArray())
        arr.put(org.json.JSONObject().put("t", System.currentTimeMillis()).put("min", minutes))
        // keep last 400 entries
        val trimmed = if (arr.length() > 400) org.json.JSONArray().also { out ->
            for (i in arr.length() - 400 until arr.length()) out.put(arr.get(i))
        } else arr
        sp.edit().putString("log", trimmed.toString()).apply()
    }

    private fun zone() = java.time.ZoneId.systemDefault()
}
