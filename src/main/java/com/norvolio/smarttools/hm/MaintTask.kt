package com.norvolio.smarttools.hm

/** A recurring home-maintenance task. A plain record; persisted by HomeMaintStore. */
data class MaintTask(
    val id: Long,
    val name: String,
    val intervalDays: Int,
    val lastDoneMillis: Long?,   // null = never done yet; dates from createdAt
    val notify: Boolean,
    val notes: String,
    val createdAt: Long,
) {
    /** When this task is next due. */
    val nextDueMillis: Long
        get() = (lastDoneMillis ?: createdAt) + intervalDays * 86_400_000L
}
