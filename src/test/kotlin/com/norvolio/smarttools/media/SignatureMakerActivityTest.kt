/*
 * Drives SignatureMakerActivity with synthetic touch events and checks the PNG it shares, rendered
 * with native graphics. sign sends one down, two moves and an up along the pad's middle row. The
 * first test picks blue ink before signing, then reads the ink colour and the transparent
 * background back from the decoded file. The second test checks that undo empties the pad, so
 * sharing writes nothing.
 */
package com.norvolio.smarttools.media

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.ex.tap
import com.norvolio.smarttools.fp.forgetFileProviderFolders
import com.norvolio.smarttools.tools.SignatureMakerActivity
import com.norvolio.smarttools.view.SignatureView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

/** Signing on the pad and sharing the signature as a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignatureMakerActivityTest {

    /**
     * visible() gives the pad a real size, which sign and the pixel checks depend on.
     */
    private val activity by lazy { Robolectric.buildActivity(SignatureMakerActivity::class.java).setup().visible().get() }
    private val root get() = activity.window.decorView
    /**
     * Looked up again on each read; exactly one SignatureView must exist.
     */
    private val pad get() = root.descendants().filterIsInstance<SignatureView>().single()

    @Before fun freshShareFolders() = forgetFileProviderFolders()

    /** A finger stroke across the middle of the pad. */
    private fun sign() {
        // All four events share one timestamp and differ only in action and x position.
        val time = SystemClock.uptimeMillis()
        val y = pad.height / 2f
        // x runs 20, 120, 220, 300 along the same y, so x=120 lies on the drawn line.
        listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 120f, MotionEvent.ACTION_MOVE to 220f, MotionEvent.ACTION_UP to 300f)
            .forEach { (action, x) -> pad.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0)) }
    }

    @Test
    fun signatureInBlueIsSharedAsAPng() {
        // The ink colour is chosen before signing, so the stroke is drawn in it.
        root.tap(activity.getString(R.string.sig_ink_blue))
        sign()
        root.tap(activity.getString(R.string.sig_share))

        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val png = File(File(activity.cacheDir, "shared"), uri.lastPathSegment!!)
        val bitmap = BitmapFactory.decodeFile(png.path)
        // The image keeps the pad's width, so pad coordinates map directly onto bitmap pixels.
        assertEquals(pad.width, bitmap.width)
        val ink = bitmap.getPixel(120, pad.height / 2)
        // The alpha byte is masked off, leaving only the RGB of the ink.
        assertEquals(0x1B3A8C, ink and 0xFFFFFF)
        // Away from the stroke the PNG stays transparent.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(120, 2))
    }

    @Test
    fun undoingTheOnlyStrokeLeavesNothingToShare() {
        sign()
        root.tap(activity.getString(R.string.sig_undo))
        root.tap(activity.getString(R.string.sig_share))

        assertEquals(activity.getString(R.string.sig_empty), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        // listFiles returns null when the folder was never created, so both a missing folder and
        // an empty one pass.
        assertTrue(File(activity.cacheDir, "shared").listFiles().isNullOrEmpty())
    }
}
