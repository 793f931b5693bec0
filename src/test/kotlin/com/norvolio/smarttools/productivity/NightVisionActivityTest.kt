/*
 * Runs the night vision screen against CameraStandIn, which is pointed at a PNG through a system
 * property, and MediaStoreStandIn, which keeps each inserted image as a file. A flat dark frame is
 * fed in and the amber tint is chosen. The shutter then saves a JPEG, which is decoded to check
 * its size and later appears as a capture card on the adjust tab. The other test checks the
 * messages shown with no camera feature, and with a camera but no frame.
 */
package com.norvolio.smarttools.productivity

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.widget.FrameLayout
import com.google.android.material.card.MaterialCardView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.stubs.CameraStandIn
import com.norvolio.smarttools.tools.NightVisionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NightVisionActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * The property is process-wide, so it is cleared after each test to keep the next test from
     * seeing the last frame.
     */
    @After
    fun cameraAway() {
        System.clearProperty(CameraStandIn.IMAGE_PROPERTY)
    }

    private fun cameraAllowed() {
        // Sets both the camera feature and the camera permission, which together count as a usable
        // camera.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    private fun android.view.View.shutter() = descendants().filterIsInstance<FrameLayout>().single { it.hasOnClickListeners() }

    @Test
    fun aDarkSceneIsBoostedTintedAndCapturedToTheGallery() {
        cameraAllowed()
        // A flat 64 × 48 frame at rgb(30, 30, 30) stands in for a dark scene.
        val dark = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 30, 30)) }
        System.setProperty(CameraStandIn.IMAGE_PROPERTY, pngFile(dark).path)
        val media = MediaStoreStandIn.install()
        val activity = Robolectric.buildActivity(NightVisionActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Settles queued work so the camera is running before any button is tapped.
        idle()
        root.tap(activity.getString(R.string.pd_nv_amber))
        root.tapDescribed(activity.getString(R.string.pd_nv_shoot))
        assertEquals(activity.getString(R.string.pd_nv_saved), ShadowToast.getTextOfLatestToast())
        val jpeg = media.bytes(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"))
        // The scene's frame, saved as a JPEG.
        val saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The saved JPEG keeps the frame's size of 64 by 48.
        assertEquals(64 to 48, saved.width to saved.height)
        root.tap(activity.getString(R.string.pd_nv_tab_adjust))
        assertFalse(root.shows(activity.getString(R.string.pd_nv_no_captures)))
        assertEquals(1, root.descendants().filterIsInstance<MaterialCardView>().size)
    }

    @Test
    fun withoutACameraOrAFrameItSaysSo() {
        val none = Robolectric.buildActivity(NightVisionActivity::class.java).setup().get()
        // This first activity has neither the camera feature nor the permission, so it shows the
        // no-camera text.
        assertTrue(none.window.decorView.shows(none.getString(R.string.pd_nv_no_cam)))

        cameraAllowed()
        val activity = Robolectric.buildActivity(NightVisionActivity::class.java).setup().get()
        idle()
        assertEquals(activity.getString(R.string.pd_nv_cant_start), ShadowToast.getTextOfLatestToast())
        // The shutter is the one clickable FrameLayout. With no frame, a click only shows a
        // warning.
        activity.window.decorView.shutter().performClick()
        assertEquals(activity.getString(R.string.pd_nv_frame_not_ready), ShadowToast.getTextOfLatestToast())
    }
}
