package com.norvolio.smarttools.cm

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.SeekBar
import androidx.camera.view.PreviewView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.fp.forgetFileProviderFolders
import com.norvolio.smarttools.productivity.idle
import com.norvolio.smarttools.productivity.pass
import com.norvolio.smarttools.productivity.tap
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.stubs.CameraStandIn
import com.norvolio.smarttools.tools.MagnifierActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MagnifierActivityTest {

    @After
    fun cameraAway() {
        System.clearProperty(CameraStandIn.IMAGE_PROPERTY)
    }

    @Test
    fun thePictureIsZoomedInvertedFrozenAndShared() {
        // FileProvider keeps the share folders of an earlier test's app.
        forgetFileProviderFolders()
        // Draws a 20 px black square at the centre of the 200×150 white frame.
        cameraSees(scene(Color.WHITE, Color.BLACK, 20, 0.5f to 0.5f))
        val activity = Robolectric.buildActivity(MagnifierActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Gives the worker time to deliver a frame before the preview bitmap is checked.
        pass(300)
        val preview = root.descendants().filterIsInstance<PreviewView>().single()
        assertNotNull(preview.bitmap)

        // Progress 20 must give 3.0×, both in the label and as the preview's scaleX.
        root.descendants().filterIsInstance<SeekBar>().first().progress = 20
        assertTrue(root.shows("3.0×"))
        assertEquals(3f, preview.scaleX, 0f)
        root.tap("Invert")

        root.tap(activity.getString(R.string.mg_freeze))
        assertTrue(root.shows(activity.getString(R.string.mg_unfreeze)))
        root.tap(activity.getString(R.string.mg_share))
        // The chooser may start after the tap returns, so the next started activity is polled up
        // to 50 times with 50 ms sleeps, about 2.5 s in all.
        var chooser: Intent? = null
        repeat(50) {
            if (chooser == null) { Thread.sleep(50); idle(); chooser = shadowOf(activity).nextStartedActivity }
        }
        // The chooser wraps the real send intent in EXTRA_INTENT, and the picture's URI is that
        // inner intent's EXTRA_STREAM.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The authority ties the shared URI to the app's FileProvider.
        assertEquals("com.norvolio.smarttools.fileprovider", uri.authority)
    }

    @Test
    fun freezingBeforeTheCameraGivesAPictureSaysSo() {
        // cameraSees() also sets the camera feature and permission, and both remain after the
        // image property is cleared.
        cameraSees(scene(Color.WHITE))
        // The camera's picture is gone before it came: no scene to bind to.
        System.clearProperty(CameraStandIn.IMAGE_PROPERTY)
        val activity = Robolectric.buildActivity(MagnifierActivity::class.java).setup().get()
        activity.window.decorView.tap(activity.getString(R.string.mg_freeze))
        // The toast, together with the unchanged freeze label, shows that the tap did not freeze
        // anything.
        assertEquals(activity.getString(R.string.mg_not_ready), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.window.decorView.shows(activity.getString(R.string.mg_freeze)))
    }

    @Test
    fun theColourModesTurnPrintAround() {
        fun through(mode: ColorMode, color: Int): Int {
            // The array is the 4×5 row-major colour matrix: five entries per output channel, with
            // the fifth an offset added after the R, G and B terms.
            val m = CameraMagnifierController.matrix(mode, 100, 100).array
            // Entry 3 of each row, the alpha factor, is not used, and each result is clamped to
            // 0–255. For example, INVERT on white must give 0 in every channel.
            fun channel(row: Int) = (m[row * 5] * Color.red(color) + m[row * 5 + 1] * Color.green(color) +
                m[row * 5 + 2] * Color.blue(color) + m[row * 5 + 4]).toInt().coerceIn(0, 255)
            return Color.rgb(channel(0), channel(1), channel(2))
        }
        assertEquals(Color.BLACK, through(ColorMode.INVERT, Color.WHITE))
        // Black print turns yellow, white paper black.
        assertEquals(Color.YELLOW, through(ColorMode.YELLOW_ON_BLACK, Color.BLACK))
        assertEquals(Color.BLACK, through(ColorMode.YELLOW_ON_BLACK, Color.WHITE))
        // High contrast pushes a light grey to white.
        assertEquals(Color.WHITE, through(ColorMode.HIGH_CONTRAST, Color.rgb(200, 200, 200)))
    }
}
