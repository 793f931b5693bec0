/*
 * Checks the document scanner screen through a full scan round trip. scan() taps start, reads the
 * IntentSender request the activity recorded and builds DocumentScannerStandInActivity from the
 * started intent. It answers that activity's picker with resource photos copied into the cache, or
 * cancels when none are given, and hands the scanner's result back through the activity's result
 * registry under the same request code. The tests then save the PDF through MediaStoreStandIn,
 * reopen it in the viewer, and check cancelling and sharing.
 */
package com.norvolio.smarttools.media

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.tap
import com.norvolio.smarttools.productivity.MediaStoreStandIn
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.stubs.DocumentScannerStandInActivity
import com.norvolio.smarttools.tools.DocumentScannerActivity
import com.norvolio.smarttools.tools.PdfViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Scanning pages through the ML Kit document-scanner stand-in, saving the PDF and reopening it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentScannerActivityTest {

    private val activity by lazy { Robolectric.buildActivity(DocumentScannerActivity::class.java).setup().get() }
    private val root get() = activity.window.decorView

    /** Taps "Start scanning" and, on the scan screen that opens, picks [photos] as the pages (none: backs out). */
    private fun scan(vararg photos: String) {
        root.tap(activity.getString(R.string.ds_scan_btn))
        // The scan launch may be posted, so the main looper is drained before the request and
        // intent are read.
        shadowOf(Looper.getMainLooper()).idle()
        // Its request code is what routes the scanner's result back to the right launcher at the
        // dispatch below.
        val request = shadowOf(activity).lastIntentSenderRequest
        val scanIntent = shadowOf(activity).nextStartedActivity
        assertEquals(DocumentScannerStandInActivity::class.java.name, scanIntent.component!!.className)
        val scanner = Robolectric.buildActivity(DocumentScannerStandInActivity::class.java, scanIntent).setup().get()
        val files = photos.mapIndexed { i, resource ->
            File(activity.cacheDir, "page$i.png").also { f -> javaClass.getResourceAsStream(resource)!!.use { it.copyTo(f.outputStream()) } }
        }
        // The first file becomes the ClipData's first item and the rest are appended in order;
        // with no photos this is null and the scanner gets RESULT_CANCELED.
        val picked = files.firstOrNull()?.let { first ->
            Intent().apply { clipData = ClipData.newRawUri("", Uri.fromFile(first)).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } } }
        }
        shadowOf(scanner).receiveResult(shadowOf(scanner).nextStartedActivityForResult.intent,
            if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, picked)
        assertTrue(scanner.isFinishing)
        val result = shadowOf(scanner)
        // Forwards the scanner's result code and intent to the launcher registered under the
        // request code, then the looper is drained so the screen updates.
        activity.activityResultRegistry.dispatchResult(request.requestCode, result.resultCode, result.resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun scannedPagesAreSavedAsPdfAndOpenInTheViewer() {
        val media = MediaStoreStandIn.install()
        scan("/ex/receipt.png", "/ex/blank.png")
        assertTrue(root.shows(activity.getString(R.string.ds_pages_scanned, 2)))

        root.tap(activity.getString(R.string.ds_save_pdf))
        assertEquals(activity.getString(R.string.ds_saved_downloads), ShadowToast.getTextOfLatestToast())
        assertTrue(root.shows(activity.getString(R.string.ds_scanned_pdfs)))
        // single fails unless exactly one text starts with Scan_, the saved file's row.
        val name = root.descendants().filterIsInstance<android.widget.TextView>().single { it.text.startsWith("Scan_") }.text.toString()

        root.tap(name)
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(PdfViewerActivity::class.java.name, open.component!!.className)
        assertTrue(String(media.bytes(open.data!!)).startsWith("%PDF-"))
        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, open).setup().get()
        assertTrue(viewer.window.decorView.shows(viewer.getString(R.string.pv_page_of, 1, 2)))
    }

    @Test
    fun cancellingKeepsTheIdleScreenAndSharingHandsOverThePdf() {
        scan()
        assertTrue(root.shows(activity.getString(R.string.ds_idle_title)))

        scan("/ex/receipt.png")
        root.tap(activity.getString(R.string.ds_share_pdf))
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        val pdf = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // ISO_8859_1 maps each byte to one character, so binary PDF content reads without decoding
        // errors.
        assertTrue(File(pdf.path!!).readText(Charsets.ISO_8859_1).startsWith("%PDF-"))
    }
}
