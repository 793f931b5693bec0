package com.norvolio.smarttools.pd

/** Whether a habit is one to build up ([GOOD]) or to cut down ([BAD]). */
enum class HabitKind {
    /**
     * Habit stores the kind; HabitMath's counts and streaks ignore it.
     */
    GOOD,
    BAD,
}
