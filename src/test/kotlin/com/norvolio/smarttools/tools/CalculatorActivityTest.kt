/*
 * Taps calculator keys in sequence and checks the chained result, the expression line, the history
 * entry written on "=", and the error shown when dividing by zero. The error case must leave the
 * history untouched.
 */
package com.norvolio.smarttools.tools

import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.shows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalculatorActivityTest {

    @Test
    fun keysChainLeftToRightAndDividingByZeroShowsTheError() {
        val activity = Robolectric.buildActivity(CalculatorActivity::class.java).setup().get()
        val root = activity.window.decorView
        val history = HistoryStore.get(activity)

        /** Taps keypad keys; the display shows digits too, so only clickable views count. */
        fun tap(vararg keys: String) = keys.forEach { key ->
            root.descendants().filterIsInstance<TextView>().first { it.isClickable && it.text.toString() == key }.performClick()
        }

        // 7 × 6 = 42 is worked out when − is pressed, then 42 − 2.
        tap("7", "×", "6", "−", "2", "=")
        assertTrue(root.shows("40"))
        assertTrue(root.shows("42 − 2 ="))
        // No pause comes before this read, so pressing "=" alone must have logged the calculation.
        val entry = history.entries().first()
        assertEquals("Calculator", entry.toolId)
        assertEquals("42 − 2", entry.summary)
        assertEquals("40", entry.result)

        // The count is taken before dividing by zero, so the final check proves that an error
        // result adds no history entry.
        val logged = history.entries().size
        tap("1", "2", "÷", "0", "=")
        assertTrue(root.shows(activity.getString(R.string.calc_calc_error)))
        assertEquals(logged, history.entries().size)
    }
}
