/*
 * Drives the quick-notes screen through Robolectric and checks both the list it shows and what
 * LocalNoteStore holds afterwards. Each test moves between the list and the editor by tapping
 * visible labels. Saving returns to the list, where notes are found by their titles. The store is
 * read at the end to confirm order, colour, ticks, in-place edits and deletion.
 */
package com.norvolio.smarttools.productivity

import com.norvolio.smarttools.R
import com.norvolio.smarttools.pd.ChecklistItem
import com.norvolio.smarttools.pd.LocalNoteStore
import com.norvolio.smarttools.pd.NoteColor
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.QuickNotesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QuickNotesActivityTest {

    @Test
    fun aTextNoteAndAChecklistAreWrittenColouredTickedAndFound() {
        val activity = Robolectric.buildActivity(QuickNotesActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Before any note exists, the list shows its empty message.
        assertTrue(root.shows(activity.getString(R.string.pd_note_empty)))

        root.tap(activity.getString(R.string.pd_note_new_text))
        root.type(activity.getString(R.string.pd_note_note_title), "Ideas")
        root.type(activity.getString(R.string.pd_note_body), "A garden shed")
        // Colour swatches are icon buttons, so they are found by content description rather than
        // by text.
        root.tapDescribed(activity.getString(R.string.pd_note_color_blue))
        root.tap(activity.getString(R.string.pd_note_save))
        assertTrue(root.shows("Ideas"))

        root.tap(activity.getString(R.string.pd_note_new_checklist))
        root.type(activity.getString(R.string.pd_note_note_title), "Groceries")
        for (item in listOf("Eggs", "Bread")) {
            root.type(activity.getString(R.string.pd_note_new_item), item)
            root.tap(activity.getString(R.string.pd_note_add_item))
        }
        // Tapping an item's text ticks it, so Eggs is saved ticked and Bread unticked.
        root.tap("Eggs")
        root.tap(activity.getString(R.string.pd_note_save))
        // pd_note_checked formatted with 1 and 2 is the list summary for one ticked item out of
        // two.
        assertTrue(root.shows(activity.getString(R.string.pd_note_checked, 1, 2)))

        // The lower-case query still finds Bread, so search ignores case and looks inside
        // checklist items as well as titles. Ideas contains no "bread", so it is filtered out.
        root.type(activity.getString(R.string.pd_note_search), "bread")
        assertTrue(root.shows("Groceries"))
        assertFalse(root.shows("Ideas"))

        val notes = LocalNoteStore(activity).notes()
        // Groceries comes first, so notes[0] is the checklist and notes[1] is the blue text note.
        assertEquals(listOf("Groceries", "Ideas"), notes.map { it.title })
        assertEquals(NoteColor.BLUE, notes[1].color)
        // Items keep their entry order, and each tick is stored per item as a ChecklistItem value
        // compared by equality.
        assertEquals(listOf(ChecklistItem("Eggs", true), ChecklistItem("Bread", false)), notes[0].checklist)
    }

    @Test
    fun anEmptyNoteIsDroppedAndBackLeavesTheEditor() {
        val activity = Robolectric.buildActivity(QuickNotesActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.pd_note_new_text))
        root.tap(activity.getString(R.string.pd_note_save))
        // Saving with no title and no body drops the note with a toast instead of storing it.
        assertEquals(activity.getString(R.string.pd_note_discarded), ShadowToast.getTextOfLatestToast())
        assertTrue(LocalNoteStore(activity).notes().isEmpty())

        root.tap(activity.getString(R.string.pd_note_new_text))
        // Back while editing closes only the editor. The activity stays unfinished, and the list's
        // new-checklist button is visible again.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        assertTrue(root.shows(activity.getString(R.string.pd_note_new_checklist)))
    }

    @Test
    fun anEditedNoteIsSavedInPlaceAndCanBeDeleted() {
        val activity = Robolectric.buildActivity(QuickNotesActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.pd_note_new_text))
        root.type(activity.getString(R.string.pd_note_note_title), "Draft")
        root.tap(activity.getString(R.string.pd_note_save))
        // Tapping a listed note reopens it. Saving under a new title replaces that note rather
        // than adding one, so only Final remains.
        root.tap("Draft")
        root.type(activity.getString(R.string.pd_note_note_title), "Final")
        root.tap(activity.getString(R.string.pd_note_save))
        assertEquals(listOf("Final"), LocalNoteStore(activity).notes().map { it.title })
        root.tap("Final")
        // Delete from the reopened editor removes the note from the store.
        root.tap(activity.getString(R.string.pd_note_delete))
        assertTrue(LocalNoteStore(activity).notes().isEmpty())
    }
}
