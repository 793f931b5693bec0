/*
 * Pomodoro counts for today and this week, plus a streak of days.
 */
package com.norvolio.smarttools.pd

data class PomoStats(val sessionsToday: Int, val focusMinutesToday: Int, val dayStreak: Int, val sessionsThisWeek: Int)
