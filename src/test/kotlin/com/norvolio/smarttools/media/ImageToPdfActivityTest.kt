/*
 * Checks the image-to-PDF screen. pick() taps Add and answers the picker with the files' URIs in
 * one ClipData. Creation runs on a worker thread, so waitUntil polls the main looper, and the
 * finished PDF is read from the cache's shared folder as ISO_8859_1 text to count its image
 * objects and their sizes. The tests build a two-page PDF after removing one of three photos, then
 * save and open it. They also check that nothing picked or nothing readable gives no PDF, and that
 * a large photo is subsampled.
 */
package com.norvolio.smarttools.media

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.ex.tap
import com.norvolio.smarttools.fp.forgetFileProviderFolders
import com.norvolio.smarttools.productivity.MediaStoreStandIn
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.ImageToPdfActivity
import com.norvolio.smarttools.tools.PdfViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Making one PDF of picked photos, saving it, and opening it in the PDF Viewer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageToPdfActivityTest {

    private val activity by lazy { Robolectric.buildActivity(ImageToPdfActivity::class.java).setup().get() }
    private val root get() = activity.window.decorView

    @Before fun freshShareFolders() = forgetFileProviderFolders()

    private fun pick(vararg files: File) {
        root.tap(activity.getString(R.string.itp_add))
        val picked = Intent().apply {
            // files[0] means at least one file must be passed; the first URI starts the ClipData
            // and the rest are added in order.
            clipData = ClipData.newRawUri("", Uri.fromFile(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
        }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
    }

    /** The PDF is made on a worker thread; runs the main thread until [done]. */
    private fun waitUntil(done: () -> Boolean) = repeat(1500) {
        // Up to 1500 rounds of 20 ms, about 30 seconds; after done() turns true the remaining
        // rounds only re-check it.
        if (!done()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun photo(name: String, resource: String) =
        File(activity.cacheDir, name).also { f -> javaClass.getResourceAsStream(resource)!!.use { it.copyTo(f.outputStream()) } }

    @Test
    fun photosBecomeOnePdfThatIsSavedAndOpened() {
        val media = MediaStoreStandIn.install()
        pick(photo("a.png", "/ex/receipt.png"), photo("b.png", "/ex/blank.png"), photo("c.png", "/ex/receipt.png"))
        assertTrue(root.shows(activity.getString(R.string.itp_pages, 3)))
        // Clicks the second remove button; the size check below expects both remaining pages to
        // hold images of the receipt's size.
        root.descendants().filter { it.contentDescription == activity.getString(R.string.itp_remove) }[1].performClick()
        assertTrue(root.shows(activity.getString(R.string.itp_pages, 2)))

        root.tap(activity.getString(R.string.itp_create))
        waitUntil { root.shows(activity.getString(R.string.itp_ready)) }
        assertTrue(root.shows(activity.getString(R.string.itp_ready)))
        // Each page draws its photo, an image of the photo's own size.
        val size = photo("d.png", "/ex/receipt.png").let { BitmapFactory.decodeFile(it.path) }.let { "/Width ${it.width} /Height ${it.height} " }
        val pdf = File(activity.cacheDir, "shared").listFiles()!!.single { it.extension == "pdf" }.readText(Charsets.ISO_8859_1)
        // Each page names one image, Im0, in its resources, so two matches mean two pages with a
        // picture.
        assertEquals(2, Regex("/XObject << /Im0 \\d+ 0 R >>").findAll(pdf).count())
        // The trailing space in the size string stops a width or height from matching a longer
        // number.
        assertEquals(2, Regex("/Subtype /Image $size").findAll(pdf).count())
        root.tap(activity.getString(R.string.itp_save))
        // Saving reports the same Downloads message the document scanner uses.
        assertEquals(activity.getString(R.string.ds_saved_downloads), ShadowToast.getTextOfLatestToast())

        root.tap(activity.getString(R.string.itp_open))
        val open = shadowOf(activity).nextStartedActivity
        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, open).setup().get()
        assertTrue(viewer.window.decorView.shows(viewer.getString(R.string.pv_page_of, 1, 2)))
    }

    @Test
    fun nothingPickedOrNothingReadableMakesNoPdf() {
        root.tap(activity.getString(R.string.itp_create))
        // With nothing picked, the message comes at once and no waiting is needed.
        assertEquals(activity.getString(R.string.itp_pick_first), ShadowToast.getTextOfLatestToast())

        pick(File(activity.cacheDir, "notes.txt").apply { writeText("not a photo") })
        root.tap(activity.getString(R.string.itp_create))
        // The text file fails to decode as an image, and the failure arrives as a toast once the
        // worker is done.
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.itp_failed) }
        assertEquals(activity.getString(R.string.itp_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFullSizeCameraPhotoIsPutOnItsPageSubsampled() {
        val camera = File(activity.cacheDir, "camera.png").also { f ->
            f.outputStream().use { Bitmap.createBitmap(4032, 3024, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        pick(camera)
        root.tap(activity.getString(R.string.itp_create))
        waitUntil { root.shows(activity.getString(R.string.itp_ready)) }
        val pdf = File(activity.cacheDir, "shared").listFiles()!!.single { it.extension == "pdf" }.readText(Charsets.ISO_8859_1)
        // The 4032 × 3024 photo lands at 2016 × 1512, half in each dimension, and one such image
        // is in the PDF.
        assertEquals(1, Regex("/Subtype /Image /Width 2016 /Height 1512 ").findAll(pdf).count())
    }
}
