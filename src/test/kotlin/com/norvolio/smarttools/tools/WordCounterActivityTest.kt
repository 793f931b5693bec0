/*
 * Types a three-sentence text into the word counter and reads each figure by its label. valueOf
 * takes the label's parent view group and returns the first TextView in it whose text differs from
 * the label. This works whether the value sits beside the label or above it. The Analysis tab adds
 * the count without whitespace, the reading time and keyword counts. After pausing, the entry is
 * found by tool id rather than by position.
 */
package com.norvolio.smarttools.tools

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WordCounterActivityTest {

    /** The value shown beside, or above, the label [label] (a card row or a stat tile). */
    private fun View.valueOf(label: String): String =
        (findText(label)!!.parent as ViewGroup).descendants().filterIsInstance<TextView>()
            .first { it.text.toString() != label }.text.toString()

    @Test
    fun typedTextIsCountedAnalysedAndLoggedOnLeaving() {
        val controller = Robolectric.buildActivity(WordCounterActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        assertNotNull(root.findText("Word Counter"))

        root.descendants().filterIsInstance<EditText>()
            .single { it.hint == activity.getString(R.string.wc_sample_text) }
            .setText("The cat sat. The cat ran!\n\nDogs bark.")
        assertEquals("8", root.valueOf("Words"))
        // 12 + 1 + 12 + 2 newlines + 10 = 37 characters. The blank line splits the text into two
        // paragraphs.
        assertEquals("37", root.valueOf("Characters"))
        assertEquals("3", root.valueOf("Sentences"))
        assertEquals("2", root.valueOf("Paragraphs"))
        assertNotNull(root.findText("37 characters"))

        root.findText("Analysis")!!.performClick()
        // 37 less six spaces and two newlines leaves 29.
        assertEquals("29", root.valueOf("Characters (no spaces)"))
        assertEquals("2 sec", root.valueOf("Reading time"))
        // "The" is a stop word; "cat" leads the keywords with its two uses.
        assertEquals("2", root.valueOf("cat"))

        controller.pause()
        val entry = HistoryStore.get(activity).entries().first { it.toolId == "Word Counter" }
        // In the summary the two newlines collapse into one space.
        assertEquals("The cat sat. The cat ran! Dogs bark.", entry.summary)
        assertEquals("8 words · 37 characters", entry.result)
    }
}
