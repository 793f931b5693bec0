/*
 * Robolectric test of the clipboard history screen, using the test application's clipboard. Text
 * copied before the screen starts is in its list at once; later text is taken in with the capture
 * button. The rows are then filtered, pinned, copied back, deleted and searched. The row indexes
 * used for each step follow the order the rows are in at that point.
 */
package com.norvolio.smarttools.productivity

import android.content.ClipData
import android.content.ClipboardManager
import com.norvolio.smarttools.R
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.ClipboardManagerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ClipboardManagerActivityTest {

    private val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)

    private fun copy(text: String) = clipboard.setPrimaryClip(ClipData.newPlainText("test", text))

    @Test
    fun copiedTextIsKeptFilteredPinnedCopiedBackAndDeleted() {
        copy("https://example.com/docs")
        val controller = Robolectric.buildActivity(ClipboardManagerActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        assertTrue(root.shows("https://example.com/docs"))

        copy("Meet at 6")
        root.tap(activity.getString(R.string.pd_clip_capture))
        // The link filter keeps the link and hides the plain note.
        root.tap(activity.getString(R.string.pd_w_link))
        assertTrue(root.shows("https://example.com/docs"))
        assertFalse(root.shows("Meet at 6"))

        root.tap(activity.getString(R.string.pd_clip_all))
        // Rows run newest first: "Meet at 6", then the link.
        root.tapDescribed(activity.getString(R.string.pd_clip_pin), 1)
        root.tap(activity.getString(R.string.pd_clip_pinned))
        assertTrue(root.shows("https://example.com/docs"))
        assertFalse(root.shows("Meet at 6"))

        root.tap(activity.getString(R.string.pd_clip_all))
        // Index 0 is now the link, so after pinning the test expects pinned rows ahead of newer
        // ones.
        root.tapDescribed(activity.getString(R.string.pd_clip_copy), 0)
        assertEquals("https://example.com/docs", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // The note is now second, at index 1.
        root.tapDescribed(activity.getString(R.string.pd_clip_delete), 1)
        assertFalse(root.shows("Meet at 6"))
        // The search narrows the rows to text containing the typed word.
        root.type(activity.getString(R.string.pd_clip_search), "docs")
        assertTrue(root.shows("https://example.com/docs"))
    }
}
