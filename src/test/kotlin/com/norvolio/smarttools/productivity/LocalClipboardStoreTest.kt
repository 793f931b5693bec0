/*
 * Checks LocalClipboardStore with an injected clock that the test moves forward 1000 ms before
 * each capture, so every clip gets a later time. Clips reach the store by setting the system
 * primary clip and calling captureCurrent. The tests cover the type guessed from content, moving a
 * repeated clip to the top, skipping blank text, and trimming unpinned history past KEEP.
 */
package com.norvolio.smarttools.productivity

import android.content.ClipData
import android.content.ClipboardManager
import com.norvolio.smarttools.pd.ClipType
import com.norvolio.smarttools.pd.LocalClipboardStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalClipboardStoreTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The store reads this through its lambda, so each change made in capture applies to the next
     * capture.
     */
    private var clock = 0L
    private val store = LocalClipboardStore(app) { clock }

    private fun capture(text: String) {
        clock += 1000
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("t", text))
        store.captureCurrent()
    }

    @Test
    fun eachClipIsToldApartByWhatItLooksLike() {
        val kinds = listOf(
            "www.example.org" to ClipType.LINK,
            "https://a.io/x?y=1" to ClipType.LINK,
            "ana@example.com" to ClipType.EMAIL,
            "Tr0ub4dor&3" to ClipType.PASSWORD,
            "lowercaseonly" to ClipType.TEXT,
            "221B Baker Street, London" to ClipType.ADDRESS,
            "see you at 5" to ClipType.TEXT,
        )
        // Comparing the whole list of pairs shows every misclassified input in one failure
        // message.
        assertEquals(kinds, kinds.map { it.first to LocalClipboardStore.classify(it.first) })
    }

    @Test
    fun copyingTheSameTextAgainMovesItUpInsteadOfAddingIt() {
        capture("one")
        capture("two")
        capture("one")
        // Whitespace-only text is not stored.
        capture("   ")
        assertEquals(listOf("one", "two"), store.history().map { it.content })
    }

    @Test
    fun oldUnpinnedClipsGoButPinnedOnesStay() {
        capture("keep me")
        store.setPinned(store.history().single().id, true)
        // Adding KEEP + 5 new clips drops the five oldest unpinned ones. The pinned clip stays on
        // top, and the oldest clip kept is "clip 5".
        repeat(LocalClipboardStore.KEEP + 5) { capture("clip $it") }
        val history = store.history()
        assertEquals(LocalClipboardStore.KEEP + 1, history.size)
        assertEquals("keep me", history.first().content)
        assertEquals("clip 5", history.last().content)
    }
}
