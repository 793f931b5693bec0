/*
 * Robolectric tests for the barcode scanner screen, with the camera's picture chosen through a
 * system property. The first test encodes a QR code into a PNG file and points
 * CameraStandIn.IMAGE_PROPERTY at its path. It then polls with waitFor until the worker thread's
 * result shows, opens the result, and scans again. The @After method clears the property, because
 * system properties outlive a single test.
 */
package com.norvolio.smarttools.productivity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import com.google.zxing.BarcodeFormat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.stubs.CameraStandIn
import com.norvolio.smarttools.tools.BarcodeScannerActivity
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
class BarcodeScannerActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun cameraAway() {
        System.clearProperty(CameraStandIn.IMAGE_PROPERTY)
    }

    /** Frames are read on a worker thread; waits until the screen shows [text]. */
    private fun android.view.View.waitFor(text: String) {
        // Up to 60 rounds of pass(300) and a 30 ms sleep give the worker thread real time to
        // decode; on failure the message lists all the text on screen.
        repeat(60) {
            if (shows(text)) return
            pass(300)
            Thread.sleep(30)
        }
        throw AssertionError("\"$text\" never showed: ${allText()}")
    }

    @Test
    fun aQrCodeInFrontOfTheCameraIsReadOpenedAndKept() {
        // Both tests declare a camera feature; only the first also grants the camera permission.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        System.setProperty(CameraStandIn.IMAGE_PROPERTY, pngFile(codeImage("https://example.com/menu", BarcodeFormat.QR_CODE)).path)

        val activity = Robolectric.buildActivity(BarcodeScannerActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.waitFor("https://example.com/menu")
        assertTrue(root.shows(activity.getString(R.string.pd_scan_kind_url)))
        assertTrue(root.shows("QR"))

        root.tap(activity.getString(R.string.pd_scan_open))
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://example.com/menu", open.dataString)

        // Cleared before scanning again, so no code is in view: the screen must return to its hint
        // while the earlier result stays on screen.
        System.clearProperty(CameraStandIn.IMAGE_PROPERTY)
        root.tap(activity.getString(R.string.pd_scan_again))
        assertTrue(root.shows(activity.getString(R.string.pd_scan_hint)))
        assertTrue(root.shows("https://example.com/menu"))
    }

    @Test
    fun withoutTheCameraPermissionItAsksForIt() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val activity = Robolectric.buildActivity(BarcodeScannerActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertTrue(root.shows(activity.getString(R.string.pd_scan_perm_title)))
        root.tap(activity.getString(R.string.pd_scan_grant))
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }
}
