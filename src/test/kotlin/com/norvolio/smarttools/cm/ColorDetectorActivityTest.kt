package com.norvolio.smarttools.cm

import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import com.norvolio.smarttools.R
import com.norvolio.smarttools.productivity.tap
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.stubs.CameraStandIn
import com.norvolio.smarttools.tools.ColorDetectorActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ColorDetectorActivityTest {

    @After
    fun cameraAway() {
        // System properties last for the whole JVM, so a scene left here would reach the next
        // test's camera.
        System.clearProperty(CameraStandIn.IMAGE_PROPERTY)
    }

    @Test
    fun theColourUnderTheCrosshairIsNamedAndItsCodeCopied() {
        // 0x1E, 0x88 and 0xE5 are 30, 136 and 229, the triple checked below.
        cameraSees(scene(Color.rgb(0x1E, 0x88, 0xE5)))
        val activity = Robolectric.buildActivity(ColorDetectorActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Frames are read on a worker thread, so the test waits for the hex before checking the
        // rest of the text.
        root.waitFor("#1E88E5")
        assertTrue(root.shows("Blue"))
        assertTrue(root.shows("30, 136, 229"))
        root.tap(activity.getString(R.string.cdt_copy))
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("#1E88E5", clip.getItemAt(0).text.toString())
    }

    @Test
    fun withoutTheCameraPermissionItAsksForIt() {
        // Only the camera feature is set here; unlike cameraSees(), no camera permission is
        // granted.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val activity = Robolectric.buildActivity(ColorDetectorActivity::class.java).setup().get()
        assertTrue(activity.window.decorView.shows(activity.getString(R.string.cdt_perm_msg)))
    }

    @Test
    fun theNearestNameWeighsGreenMostAndTheCentreIsAveraged() {
        // A dim red is nearer Maroon than Brown or Red.
        assertEquals("Maroon", ColorNames.nameOf(Color.rgb(0x70, 0x08, 0x08)))
        assertEquals("White", ColorNames.nameOf(Color.rgb(0xF8, 0xF8, 0xF8)))
        // One stray black pixel at the centre of a white frame barely changes the colour read.
        val frame = Bitmap.createBitmap(21, 21, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE); setPixel(10, 10, Color.BLACK) }
        // In the 21×21 white frame, the one black pixel at (10, 10) lowers each channel only from
        // 255 to 251 (0xFB). This shows the centre is read as an average, not as a single pixel.
        assertEquals("#FBFBFB", ColorNames.hex(ColorNames.centre(frame)))
    }
}
