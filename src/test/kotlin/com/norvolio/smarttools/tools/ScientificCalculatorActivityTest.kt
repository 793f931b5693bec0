/*
 * Enters expressions by tapping the scientific calculator's keypad buttons. It then checks the
 * live preview, the display after "=", and the newest HistoryStore entry. History is read straight
 * after "=" with no pause, so evaluation itself is expected to log. The tap helper clicks the last
 * TextView whose text equals the key. It relies on the keypad coming after the display in view
 * order, so a display reading "2" is not clicked by mistake.
 */
package com.norvolio.smarttools.tools

import android.view.View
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

/** Taps each key in turn; the keypad follows the display, so a display showing "1" is not taken for the key. */
private fun View.tap(vararg keys: String) = keys.forEach { key ->
    descendants().filterIsInstance<TextView>().last { it.text.toString() == key }.performClick()
}

@RunWith(RobolectricTestRunner::class)
class ScientificCalculatorActivityTest {

    @Test
    fun keyedExpressionEvaluatesWithPrecedenceAndIsLogged() {
        val activity = Robolectric.buildActivity(ScientificCalculatorActivity::class.java).setup().get()
        val root = activity.window.decorView

        // Multiplication binds first: 3 × 4 = 12, then 2 + 12 = 14. This shows as a preview before
        // "=" is pressed.
        root.tap("2", "+", "3", "×", "4")
        assertTrue(root.shows("= 14"))
        root.tap("=")
        assertTrue(root.shows("14"))

        val newest = HistoryStore.get(activity).entries().first()
        assertEquals("Scientific Calculator", newest.toolId)
        assertEquals("2+3×4", newest.summary)
        assertEquals("14", newest.result)
    }

    @Test
    fun resultInExponentFormIsReadBackAsAPowerOfTen() {
        val activity = Robolectric.buildActivity(ScientificCalculatorActivity::class.java).setup().get()
        val root = activity.window.decorView

        // 15 × 10^12 = 1.5E13. The next "× 2" continues from that displayed result, giving 3E13.
        root.tap("1", "5", "×", "1", "0", "^", "1", "2", "=")
        root.tap("×", "2", "=")

        assertEquals("3.000000E+13", HistoryStore.get(activity).entries().first().result)
        assertTrue(root.shows("3.000000E+13"))
    }

    @Test
    fun divisionByZeroShowsErrorAndKeepsTheExpression() {
        val activity = Robolectric.buildActivity(ScientificCalculatorActivity::class.java).setup().get()
        val root = activity.window.decorView
        val logged = HistoryStore.get(activity).entries().size

        // Dividing by zero yields no result, so the expression stays on screen and the history
        // count must not grow.
        root.tap("5", "÷", "0", "=")

        assertTrue(root.shows(activity.getString(R.string.sci_error)))
        assertTrue(root.shows("5÷0"))
        assertEquals(logged, HistoryStore.get(activity).entries().size)
    }
}
