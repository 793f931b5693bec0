package com.norvolio.smarttools.pd

/** User-tunable Pomodoro settings (defaults mirror the classic 25/5/15 cycle). */
data class PomoConfig(
    val focusMin: Int = 25,
    val shortBreakMin: Int = 5,
    val longBreakMin: Int = 15,
    val sessionsPerCycle: Int = 4,
    val autoStartBreaks: Boolean = true,
    val soundOnDone: Boolean = true,
)
