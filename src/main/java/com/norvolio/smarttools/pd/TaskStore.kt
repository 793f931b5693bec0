package com.norvolio.smarttools.pd

/** Contract for the task store. */
interface TaskStore {
    /** Tasks to show for [dayEpochMillis]. */
    fun tasksFor(dayEpochMillis: Long): List<Task>
    /** Insert or replace [task]; returns its id. */
    fun upsert(task: Task): Long
    /**
     * Marks the task with [id] done or not done.
     */
    fun setDone(id: Long, done: Boolean)
    /**
     * Removes the task with [id].
     */
    fun delete(id: Long)
}
