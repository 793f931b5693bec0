/*
 * Checks LocalCounterStore against the app's storage. A decrement stops at zero, and upsert with a
 * known id replaces that counter in place, while id 0 adds a new counter with its own id.
 */
package com.norvolio.smarttools.productivity

import com.norvolio.smarttools.pd.Counter
import com.norvolio.smarttools.pd.LocalCounterStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalCounterStoreTest {

    private val store = LocalCounterStore(RuntimeEnvironment.getApplication())

    @Test
    fun aCountNeverGoesBelowZero() {
        val id = store.upsert(Counter(0, "Laps", 3, 5, null, false))
        // A single decrement must leave the value at 0, never below.
        store.decrement(id)
        assertEquals(0L, store.counters().single().value)
    }

    @Test
    fun savingAKnownCounterReplacesItInPlace() {
        val first = store.upsert(Counter(0, "A", 0, 1, 10, true))
        val second = store.upsert(Counter(0, "B", 0, 1, null, true))
        // Setting target to null must clear the old 10, not keep it.
        store.upsert(store.counters().first().copy(name = "A2", target = null))
        assertEquals(listOf(first to "A2", second to "B"), store.counters().map { it.id to it.name })
        assertEquals(null, store.counters().first().target)
    }
}
