/*
 * Robolectric tests for the to-do and shopping list screens, driven by typing into the field
 * labelled with the new-item text and tapping controls by their text or description. The first
 * test adds, ticks and clears items, then builds a second to-do screen to check that only the
 * unfinished item was kept. The second adds a to-do item first and expects the shopping list to
 * open empty, with its own title and hint, so the two lists keep separate items.
 */
package com.norvolio.smarttools.productivity

import android.widget.CheckBox
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.field
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.ShoppingListActivity
import com.norvolio.smarttools.tools.TodoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChecklistActivityTest {

    @Test
    fun todoItemsAreAddedTickedAndClearedAndStayAfterReopening() {
        val activity = Robolectric.buildActivity(TodoActivity::class.java).setup().get()
        val root = activity.window.decorView
        val label = activity.getString(R.string.pd_list_new_item)
        root.type(label, "Call the bank")
        root.tap(activity.getString(R.string.pd_list_add))
        root.type(label, "Pay rent")
        root.tap(activity.getString(R.string.pd_list_add))
        // A blank entry adds nothing.
        root.tap(activity.getString(R.string.pd_list_add))
        // Two items with none ticked gives a progress of 0 of 2.
        assertTrue(root.shows(activity.getString(R.string.pd_list_progress, 0, 2)))

        // Tapping an item's text ticks it, making the progress 1 of 2.
        root.tap("Call the bank")
        assertTrue(root.shows(activity.getString(R.string.pd_list_progress, 1, 2)))
        root.tap(activity.getString(R.string.pd_list_clear_done))
        assertFalse(root.shows("Call the bank"))

        // A fresh screen reads the stored list, in which only the unticked item remains.
        val again = Robolectric.buildActivity(TodoActivity::class.java).setup().get().window.decorView
        val boxes = again.descendants().filterIsInstance<CheckBox>()
        assertEquals(listOf("Pay rent"), boxes.map { it.text.toString() })
    }

    @Test
    fun shoppingListKeepsItsOwnItems() {
        val todo = Robolectric.buildActivity(TodoActivity::class.java).setup().get()
        todo.window.decorView.type(todo.getString(R.string.pd_list_new_item), "Renew passport")
        todo.window.decorView.tap(todo.getString(R.string.pd_list_add))

        val shop = Robolectric.buildActivity(ShoppingListActivity::class.java).setup().get()
        val root = shop.window.decorView
        assertTrue(root.shows(shop.getString(R.string.shop_title)))
        assertEquals(shop.getString(R.string.shop_hint), root.field(shop.getString(R.string.pd_list_new_item)).hint.toString())
        assertTrue(root.shows(shop.getString(R.string.pd_list_empty)))
        root.type(shop.getString(R.string.pd_list_new_item), "Milk")
        root.tap(shop.getString(R.string.pd_list_add))
        // The delete control is found by its description, not its text.
        root.tapDescribed(shop.getString(R.string.pd_list_delete))
        assertFalse(root.shows("Milk"))
        assertTrue(root.shows(shop.getString(R.string.pd_list_empty)))
    }
}
