/*
 * Drives PdfViewerActivity under Robolectric with PDFs built at run time by the platform's
 * PdfDocument. pdf writes the file, and open starts a new activity with that file's URI as intent
 * data. Each test then reads page labels from the window's views, taps controls by their text, and
 * checks toasts, dialogs and started intents. The second test relies on a recent list that lasts
 * from one activity instance to the next.
 */
package com.norvolio.smarttools.media

import android.content.Intent
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.ex.tap
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.PdfViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Opening a PDF, paging through it, jumping to a page, sharing it and reopening it from the recent list. */
@RunWith(RobolectricTestRunner::class)
class PdfViewerActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /** A PDF of [pages] A4 pages in the cache, as the app's own PDF writers make them. */
    private fun pdf(pages: Int): File {
        val document = PdfDocument()
        // PageInfo page numbers start at 1, so the loop index is shifted by one, and the drawn
        // text gives each page some content.
        repeat(pages) { i ->
            val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, i + 1).create())
            page.canvas.drawText("Page ${i + 1}", 40f, 60f, android.graphics.Paint())
            document.finishPage(page)
        }
        // Every call writes to the same cacheDir/report.pdf, so a later call replaces an earlier
        // file, and the second test relies on that name showing in the recent list.
        return File(app.cacheDir, "report.pdf").also { file -> file.outputStream().use { document.writeTo(it) } }
    }

    /**
     * A null argument leaves the intent without data, which opens the viewer with no file; setup()
     * runs create, start and resume, so the views can be inspected at once.
     */
    private fun open(data: Uri?) =
        Robolectric.buildActivity(PdfViewerActivity::class.java, Intent(app, PdfViewerActivity::class.java).setData(data)).setup().get()

    @Test
    fun aPdfIsPagedThroughJumpedInAndShared() {
        val file = pdf(3)
        val viewer = open(Uri.fromFile(file))
        val root = viewer.window.decorView
        // The page label is formatted from the current page and the page count, so a 3-page file
        // starts at 1 of 3.
        assertTrue(root.shows(viewer.getString(R.string.pv_page_of, 1, 3)))

        // The next button is found by content description rather than text, and exactly one view
        // must carry it.
        root.descendants().single { it.contentDescription == viewer.getString(R.string.pv_next) }.performClick()
        assertTrue(root.shows(viewer.getString(R.string.pv_page_of, 2, 3)))

        root.tap(viewer.getString(R.string.pv_tab_pages))
        // The pages tab lists one entry per page, here pages 1, 2 and 3; tapping the third jumps
        // straight to 3 of 3.
        assertTrue((1..3).all { root.shows(viewer.getString(R.string.pv_page_n, it)) })
        root.tap(viewer.getString(R.string.pv_page_n, 3))
        assertTrue(root.shows(viewer.getString(R.string.pv_page_of, 3, 3)))

        root.tap(viewer.getString(R.string.pv_goto))
        // The go-to control opens a bottom sheet dialog whose views live in the dialog's own
        // window, not under root.
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val number = sheet.window!!.decorView.descendants().filterIsInstance<EditText>().single()
        // 7 is past the last of 3 pages, so Go must leave the sheet open; only a number from 1 to
        // 3 is taken.
        number.setText("7")
        sheet.window!!.decorView.tap(viewer.getString(R.string.pv_go))
        assertTrue("a page past the end keeps the sheet open", sheet.isShowing)
        number.setText("1")
        sheet.window!!.decorView.tap(viewer.getString(R.string.pv_go))
        // The sheet closes through posted work, so the main looper is run before checking that it
        // is gone.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(sheet.isShowing)
        assertTrue(root.shows(viewer.getString(R.string.pv_page_of, 1, 3)))

        root.tap(viewer.getString(R.string.pv_share_pdf))
        // The started activity is a chooser whose EXTRA_INTENT holds the send intent; its stream
        // must be the same file URI that was opened.
        val send = shadowOf(viewer).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun aFileThatIsNotAPdfIsRefusedAndTheRecentListReopensTheLastPdf() {
        // Plain text under a .pdf name, so the refusal must come from the content, not from the
        // extension.
        val notPdf = File(app.cacheDir, "notes.pdf").apply { writeText("shopping list") }
        val refused = open(Uri.fromFile(notPdf))
        assertEquals(app.getString(R.string.pv_cant_open), ShadowToast.getTextOfLatestToast())
        assertTrue(refused.window.decorView.shows(app.getString(R.string.pv_open_btn)))
        // The refused file is not added to recents, and with no earlier PDF the recent list header
        // is absent.
        assertFalse(refused.window.decorView.shows(app.getString(R.string.pv_recently_viewed)))

        // A valid two-page file is opened in a separate activity so that it gets recorded as
        // recent.
        open(Uri.fromFile(pdf(2)))
        // With no data, the empty state now shows the recent list, and tapping its report.pdf
        // entry opens that file at 1 of 2.
        val viewer = open(null)
        val root = viewer.window.decorView
        assertTrue(root.shows(viewer.getString(R.string.pv_recently_viewed)))
        root.tap("report.pdf")
        assertTrue(root.shows(viewer.getString(R.string.pv_page_of, 1, 2)))
    }
}
