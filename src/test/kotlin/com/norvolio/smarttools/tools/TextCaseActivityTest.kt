/*
 * Types into the screen's only EditText and picks title case. It checks that the same box now
 * holds the converted text and that the count rows describe it. rowValue reads the second child of
 * the view group that holds a row's label. Finally the copy button must put that text on the
 * system clipboard.
 */
package com.norvolio.smarttools.tools

import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The value shown on the card row labelled [label]. */
private fun View.rowValue(label: String): String =
    ((findText(label)!!.parent as ViewGroup).getChildAt(1) as TextView).text.toString()

@RunWith(RobolectricTestRunner::class)
class TextCaseActivityTest {

    @Test
    fun typedTextConvertsToTitleCaseWithCountsAndCopies() {
        val activity = Robolectric.buildActivity(TextCaseActivity::class.java).setup().get()
        val root = activity.window.decorView

        root.descendants().filterIsInstance<EditText>().single().setText("hello world. this is fine")
        root.findText(activity.getString(R.string.tc_case_title))!!.performClick()

        val result = root.descendants().filterIsInstance<EditText>().single()
        assertEquals("Hello World. This Is Fine", result.text.toString())
        // 5 + 1 + 6 + 1 + 4 + 1 + 2 + 1 + 4 = 25 characters, spaces included. That is five words
        // on one line.
        assertEquals("25", root.rowValue(activity.getString(R.string.tc_characters)))
        assertEquals("5", root.rowValue(activity.getString(R.string.tc_words)))
        assertEquals("1", root.rowValue(activity.getString(R.string.tc_lines)))

        root.findText(activity.getString(R.string.tf_copy))!!.performClick()
        // The first item of the primary clip carries the copied text. Either !! fails the test if
        // nothing was copied.
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Hello World. This Is Fine", clip.getItemAt(0).text.toString())
    }
}
