package com.norvolio.smarttools.fp

/**
 * A farm task to remember (irrigation, a spray, a loan instalment), due at [dueMillis],
 * optionally for one crop. [cropId] 0 means no crop; [done] ones drop off the upcoming lists.
 */
data class FarmReminder(
    val id: Long,
    val type: ReminderType,
    val title: String,
    val cropId: Long,
    val dueMillis: Long,
    val notify: Boolean,
    val done: Boolean,
)
