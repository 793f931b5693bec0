/*
 * Types a value into the unit converter. It checks the result line in the opening length category,
 * then after switching to temperature and after swapping the units. HistoryStore is read newest
 * first, so the swap's entry is expected before the category's. Finally an empty value must remove
 * the result line.
 */
package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.field
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnitActivityTest {

    @Test
    fun valueConvertsInEachCategoryAndAnEmptyValueShowsNothing() {
        val activity = Robolectric.buildActivity(UnitActivity::class.java).setup().get()
        val root = activity.window.decorView
        val value = root.field(activity.getString(R.string.calc_c_value))

        // Length opens first, kilometres to metres; typing alone logs nothing.
        value.setText("5")
        assertTrue(root.shows("5 km ="))
        // 5 km × 1,000 = 5,000 m, with a grouping comma.
        assertTrue(root.shows("5,000"))

        // 5 °C × 9/5 + 32 = 41 °F; picking the category logs it.
        root.findText(activity.getString(R.string.unit_cat_temp))!!.performClick()
        assertTrue(root.shows("5 °C ="))
        assertTrue(root.shows("41"))
        // Swapped: (5 − 32) × 5/9 = −15 °C.
        root.findText("⇅  ${activity.getString(R.string.cd_swap)}")!!.performClick()
        assertTrue(root.shows("5 °F ="))
        assertTrue(root.shows("-15"))
        // Both the category pick and the swap add an entry, the newer one first.
        val entries = HistoryStore.get(activity).entries()
        assertEquals(listOf("Unit Converter", "Unit Converter"), entries.take(2).map { it.toolId })
        assertEquals(listOf("5 °F" to "-15 °C", "5 °C" to "41 °F"), entries.take(2).map { it.summary to it.result })

        // The screen has no error line: an empty value just takes the result away.
        value.setText("")
        assertFalse(root.shows("5 °F ="))
    }
}
