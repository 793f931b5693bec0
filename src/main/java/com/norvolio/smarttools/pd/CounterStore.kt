package com.norvolio.smarttools.pd

/** Persisted counters behind a swappable seam: the screen never knows the
 *  backend. */
interface CounterStore {
    fun counters(): List<Counter>

    /** Create or update; returns the id. */
    fun upsert(counter: Counter): Long

    fun delete(id: Long)

    /**
     * Per Counter's own doc, an increment adds that counter's step.
     */
    fun increment(id: Long)

    fun decrement(id: Long)

    fun reset(id: Long)
}
