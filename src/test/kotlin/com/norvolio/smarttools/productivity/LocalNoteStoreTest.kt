/*
 * Checks LocalNoteStore with a clock the test sets by hand. Notes list newest-edited first and
 * keep their id when saved again. Search matches titles, body text and checklist lines in any
 * case, and a blank query returns every note.
 */
package com.norvolio.smarttools.productivity

import com.norvolio.smarttools.pd.ChecklistItem
import com.norvolio.smarttools.pd.LocalNoteStore
import com.norvolio.smarttools.pd.Note
import com.norvolio.smarttools.pd.NoteColor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalNoteStoreTest {

    private var clock = 1_000L
    private val store = LocalNoteStore(RuntimeEnvironment.getApplication()) { clock }

    @Test
    fun theLastEditedNoteComesFirstAndKeepsItsId() {
        val older = store.upsert(Note(0, "Older", "x", null, NoteColor.PLAIN, 0))
        clock = 2_000
        store.upsert(Note(0, "Newer", "y", null, NoteColor.PLAIN, 0))
        clock = 3_000
        // notes().last() is the older note. Saving it again at 3000 moves it to the front under
        // the same id.
        store.upsert(store.notes().last().copy(body = "edited"))
        // The second note's id is older + 1, so ids are handed out in order.
        assertEquals(listOf(older to 3_000L, older + 1 to 2_000L), store.notes().map { it.id to it.updatedEpochMillis })
    }

    @Test
    fun searchReadsTitlesTextAndChecklistLinesInAnyCase() {
        store.upsert(Note(0, "Trip", null, listOf(ChecklistItem("Sunscreen", false)), NoteColor.RED, 0))
        store.upsert(Note(0, "Work", "Call SUN Ltd", null, NoteColor.PLAIN, 0))
        store.upsert(Note(0, "Other", "nothing", null, NoteColor.PLAIN, 0))
        assertEquals(setOf("Trip", "Work"), store.notes("sun").map { it.title }.toSet())
        // A blank query acts as no filter and returns all three notes.
        assertEquals(3, store.notes("  ").size)
    }
}
