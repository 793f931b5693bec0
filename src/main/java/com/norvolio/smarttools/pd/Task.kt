package com.norvolio.smarttools.pd

/**
 * A scheduled to-do with due time, priority, repeats and flags.
 */
data class Task(
    val id: Long,
    val title: String,
    /** Due time in epoch millis. */
    val dueEpochMillis: Long,
    val priority: Priority,
    /** Days of the week this task repeats on. */
    val repeatDays: Set<Int>,
    val notify: Boolean,
    val done: Boolean,
)
