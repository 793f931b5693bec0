/*
 * Checks three image tools built on ImageUtilityActivity and the full-screen preview they open.
 * photo() draws a red and blue bitmap and compresses it into the app cache, open() builds any
 * subclass, and pick() answers the picker the screen started, so each test taps the choose button
 * before calling it. The tests cover scaling to a maximum width and its 320 floor, stripping
 * camera tags, the palette's quantised colours and the merging of near shades. They also cover
 * files that cannot be opened and the preview opened from the before card.
 */
package com.norvolio.smarttools.media

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.widget.ImageView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.ex.tap
import com.norvolio.smarttools.fp.forgetFileProviderFolders
import com.norvolio.smarttools.field
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.tools.ColorPaletteExtractorActivity
import com.norvolio.smarttools.tools.FullscreenImagePreviewActivity
import com.norvolio.smarttools.tools.ImageMetadataRemoverActivity
import com.norvolio.smarttools.tools.ImageUtilityActivity
import com.norvolio.smarttools.tools.PhotoCompressorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Photo compressor, metadata remover, palette extractor and the full-screen preview they open. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageUtilityActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before fun freshShareFolders() = forgetFileProviderFolders()

    /** A photo of [width]x[height]: left half red, right half blue, as the person's gallery would hold it. */
    private fun photo(name: String, width: Int, height: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Pixel by pixel: columns below width / 2 are red, so an 800-wide photo has 400 red
        // columns then 400 blue.
        for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, if (x < width / 2) Color.RED else Color.BLUE)
        // Quality 95 only affects lossy formats such as JPEG; PNG output stays exact.
        return File(app.cacheDir, name).also { file -> file.outputStream().use { bitmap.compress(format, 95, it) } }
    }

    /**
     * Bounded to ImageUtilityActivity subclasses; each call builds and sets up a new instance.
     */
    private fun <T : ImageUtilityActivity> open(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    /** Answers the image picker the screen opened with [file]. */
    private fun pick(activity: Activity, file: File) {
        // nextStartedActivityForResult takes the picker's intent off the queue, so it must follow
        // the tap that opened it.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun compressorScalesAPickedPhotoToTheMaximumWidthAndSharesIt() {
        val activity = open(PhotoCompressorActivity::class.java)
        val root = activity.window.decorView
        // The maximum width is set before the pick, since the output is checked right after the
        // pick returns.
        root.field(activity.getString(R.string.label_maximum_width)).setText("400")
        root.tap(activity.getString(R.string.action_choose_image))
        pick(activity, photo("wide.png", 800, 300))

        val output = BitmapFactory.decodeFile(File(activity.cacheDir, "smart_tools_compressed.jpg").path)
        assertEquals(400, output.width)
        // The aspect ratio is kept: 300 × 400 / 800 = 150.
        assertEquals(150, output.height)
        assertNotNull(root.findText(activity.getString(R.string.image_preview_label, activity.getString(R.string.label_after))))
        root.tap(activity.getString(R.string.action_share_compressed_image))
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The chooser wraps the send intent in EXTRA_INTENT, and the compressed image is shared as
        // JPEG.
        assertEquals("image/jpeg", send.type)
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun widthBelowTheFloorIsRaisedTo320() {
        val activity = open(PhotoCompressorActivity::class.java)
        activity.window.decorView.field(activity.getString(R.string.label_maximum_width)).setText("10")
        activity.window.decorView.tap(activity.getString(R.string.action_choose_image))
        pick(activity, photo("wide.png", 800, 100))

        // A width of 10 is raised to the 320 floor, so the 800-wide photo comes out 320 wide.
        assertEquals(320, BitmapFactory.decodeFile(File(activity.cacheDir, "smart_tools_compressed.jpg").path).width)
    }

    @Test
    fun metadataRemoverWritesACopyWithoutTheCameraTags() {
        val original = photo("camera.jpg", 200, 100, Bitmap.CompressFormat.JPEG)
        // Writes a make and a GPS latitude, as degree, minute and second rationals, into the
        // original JPEG.
        ExifInterface(original.path).apply {
            setAttribute(ExifInterface.TAG_MAKE, "PhoneMaker")
            setAttribute(ExifInterface.TAG_GPS_LATITUDE, "51/1,30/1,0/1")
            saveAttributes()
        }
        val activity = open(ImageMetadataRemoverActivity::class.java)
        activity.window.decorView.tap(activity.getString(R.string.action_choose_image))
        pick(activity, original)

        val clean = File(activity.cacheDir, "smart_tools_clean.jpg")
        // The original keeps its tags; only the copy is stripped.
        assertEquals("PhoneMaker", ExifInterface(original.path).getAttribute(ExifInterface.TAG_MAKE))
        assertNull(ExifInterface(clean.path).getAttribute(ExifInterface.TAG_MAKE))
        assertNull(ExifInterface(clean.path).getAttribute(ExifInterface.TAG_GPS_LATITUDE))
        // Not resized: the clean copy keeps the photo's full width.
        assertEquals(200, BitmapFactory.decodeFile(clean.path).width)
    }

    @Test
    fun paletteListsTheDominantColoursAndCopiesOne() {
        val activity = open(ColorPaletteExtractorActivity::class.java)
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.action_choose_image))
        // 240 × 120: 120 red columns and 120 blue.
        pick(activity, photo("flag.png", 240, 120))

        // Red (255) and blue quantise down to the nearest step of 32.
        assertNotNull(root.findText("#E00000"))
        // 255 floors to 224, 0xE0, seven steps of 32; 0 stays 0.
        assertNotNull(root.findText("#0000E0"))
        root.tap("#0000E0")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals("#0000E0", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Tapping a swatch copies its hex and confirms with a toast naming it.
        assertEquals(activity.getString(R.string.toast_copied_colour, "#0000E0"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun nearColoursCollapseIntoOne() {
        val file = File(app.cacheDir, "shades.png")
        val bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)
        // Two reds one quantisation step apart differ by 32, under the 72 needed to count as distinct.
        for (x in 0 until 120) for (y in 0 until 120) bitmap.setPixel(x, y, if (x < 80) Color.rgb(224, 0, 0) else Color.rgb(192, 0, 0))
        // Quality 100 PNG keeps both shades exact; 224 and 192 are already on steps of 32, so
        // quantising does not move them.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = open(ColorPaletteExtractorActivity::class.java)
        activity.window.decorView.tap(activity.getString(R.string.action_choose_image))
        pick(activity, file)

        val hexes = activity.window.decorView.descendants().filterIsInstance<android.widget.TextView>()
            .map { it.text.toString() }.filter { it.startsWith("#") }
        // 224 covers 80 of 120 columns and 192 the other 40; the two merge and only #E00000 is
        // listed.
        assertEquals(listOf("#E00000"), hexes)
    }

    @Test
    fun fileThatIsNoImageShowsTheOpenError() {
        val activity = open(PhotoCompressorActivity::class.java)
        // Text under a .png name; decoding fails whatever the extension says.
        val notes = File(activity.cacheDir, "notes.png").apply { writeText("not a picture") }
        activity.window.decorView.tap(activity.getString(R.string.action_choose_image))
        pick(activity, notes)

        assertEquals(activity.getString(R.string.error_open_image), ShadowToast.getTextOfLatestToast())
        // No compressed file is written for a failed open.
        assertTrue(!File(activity.cacheDir, "smart_tools_compressed.jpg").exists())
    }

    @Test
    fun anImageThatCannotBeOpenedShowsTheOpenError() {
        val activity = open(PhotoCompressorActivity::class.java)
        activity.window.decorView.tap(activity.getString(R.string.action_choose_image))
        // The picked photo is gone by the time it is read.
        pick(activity, File(activity.cacheDir, "gone.png"))

        // A missing file gives the same open error as an undecodable one.
        assertEquals(activity.getString(R.string.error_open_image), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun previewCardOpensTheFullScreenViewWhichClosesOnTap() {
        val activity = open(PhotoCompressorActivity::class.java)
        val root = activity.window.decorView
        val picked = photo("wide.png", 400, 200)
        root.tap(activity.getString(R.string.action_choose_image))
        pick(activity, picked)
        // Taps the before preview card, labelled with the label_before text.
        root.tap(activity.getString(R.string.image_preview_label, activity.getString(R.string.label_before)))

        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(FullscreenImagePreviewActivity::class.java.name, opened.component!!.className)
        // The preview is opened on the picked photo's own URI.
        assertEquals(Uri.fromFile(picked), opened.data)
        val preview = Robolectric.buildActivity(FullscreenImagePreviewActivity::class.java, opened).setup().get()
        val image = preview.window.decorView.descendants().filterIsInstance<ImageView>().single()
        assertNotNull(image.drawable)
        image.performClick()
        // Tapping the image finishes the preview activity.
        assertTrue(preview.isFinishing)
    }
}
