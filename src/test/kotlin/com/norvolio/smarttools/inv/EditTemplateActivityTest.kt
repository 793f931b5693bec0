/*
 * Checks the custom invoice style editor. With Pro on, each tapped option re-renders the preview
 * and Save stores a CustomTemplateStyle. Without Pro, opening the screen shows the upgrade dialog,
 * and dismissing it finishes the screen. Options are found by their labels or content
 * descriptions, so these tests follow the string resources rather than view ids.
 */
package com.norvolio.smarttools.inv

import android.widget.ImageView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.EditTemplateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EditTemplateActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before fun store() = freshInvoiceStore()

    private fun open() = Robolectric.buildActivity(EditTemplateActivity::class.java).setup().get()

    @Test
    fun customStyleIsEditedWithALivePreviewAndSaved() {
        // Pro must be set before the activity is created; otherwise the gate from the second test
        // appears instead.
        Prefs.get(app).isPro = true
        val activity = open()
        val root = activity.window.decorView
        val preview = root.descendants().filterIsInstance<ImageView>()
            .first { it.contentDescription == app.getString(R.string.inv_tpl_preview) }
        // The drawable is compared by identity later, so any new drawable counts as a re-render.
        val before = preview.drawable

        root.tap(app.getString(R.string.inv_tpl_font_serif))
        root.tap(app.getString(R.string.inv_tpl_size_large))
        // Two views carry the swatch-7 description, and the second one is clicked. The label
        // counts from one, so this saves PALETTE[6].
        root.descendants().filter { it.contentDescription == app.getString(R.string.inv_tpl_swatch, 7) }[1].performClick()
        root.tap(app.getString(R.string.inv_tpl_row_zebra))
        root.tap(app.getString(R.string.inv_tpl_header_banded))
        assertTrue(preview.drawable !== before)
        root.tap(app.getString(R.string.inv_tpl_save))

        assertEquals(
            CustomTemplateStyle(StyleFont.SERIF, StyleSize.LARGE, accentColor = CustomTemplateStyle.PALETTE[6],
                rowStyle = RowStyle.ZEBRA, headerLayout = HeaderLayout.BANDED),
            InvoiceStore.customStyle(app),
        )
    }

    @Test
    fun withoutProTheEditorClosesBehindTheUpgradeSheet() {
        val activity = open()
        val gate = ShadowDialog.getLatestDialog()
        assertTrue(gate.window!!.decorView.shows(app.getString(R.string.inv_gate_edit_template)))
        gate.dismiss()
        // Runs the dismiss handling before checking that the activity is finishing.
        idle()
        assertTrue(activity.isFinishing)
    }
}
