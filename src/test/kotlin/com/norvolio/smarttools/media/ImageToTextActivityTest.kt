/*
 * Checks reading text from a picked photo. pickAndWait() taps pick, copies a test resource into
 * the cache, answers the picker with its file URI, and then polls while the result field's hint
 * still shows the scanning text. The tests check that the text is read, copied and shared, and
 * that a photo without text reports so.
 */
package com.norvolio.smarttools.media

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.tap
import com.norvolio.smarttools.field
import com.norvolio.smarttools.tools.ImageToTextActivity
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

/** Reading the text of a picked photo through the text-recognition stand-in (Debian's tesseract). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageToTextActivityTest {

    private val activity by lazy { Robolectric.buildActivity(ImageToTextActivity::class.java).setup().get() }
    private val root get() = activity.window.decorView
    private val result get() = root.field(activity.getString(R.string.ocr_result))

    private fun pickAndWait(resource: String) {
        root.tap(activity.getString(R.string.ocr_pick))
        val photo = File(activity.cacheDir, "photo.png")
        javaClass.getResourceAsStream(resource)!!.use { it.copyTo(photo.outputStream()) }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The text is read off the main thread; its result arrives through the main looper.
        val scanning = activity.getString(R.string.ocr_scanning)
        // Up to 300 rounds of 100 ms, about 30 seconds; the loop stops as soon as the hint changes
        // from the scanning text, and at once if it never held it.
        for (i in 0 until 300) {
            if (result.hint.toString() != scanning) break
            Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun photoTextIsReadCopiedAndShared() {
        pickAndWait("/ex/receipt.png")
        // The recognised text is the failure message, so a miss shows what was read.
        assertTrue(result.text.toString(), result.text.contains("CORNER GROCER"))

        root.tap(activity.getString(R.string.ocr_copy))
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // The copied text is the field's text with surrounding whitespace trimmed.
        assertEquals(result.text.toString().trim(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        root.tap(activity.getString(R.string.ocr_share))
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(result.text.toString().trim(), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun photoWithoutTextSaysSoAndLeavesNothingToCopy() {
        pickAndWait("/ex/blank.png")
        assertEquals(activity.getString(R.string.ocr_none), ShadowToast.getTextOfLatestToast())
        // The hint switches from the scanning text to the no-text message, which is also what ends
        // the wait above.
        assertEquals(activity.getString(R.string.ocr_none), result.hint.toString())

        root.tap(activity.getString(R.string.ocr_share))
        // With nothing read, tapping share shows the nothing-to-copy message.
        assertEquals(activity.getString(R.string.ocr_nothing_to_copy), ShadowToast.getTextOfLatestToast())
    }
}
