/*
 * Drives the flashlight screen under Robolectric. A fake camera with a flash unit is registered
 * with the shadow camera manager, the screen is built and tapped by its labels, and the torch
 * state of camera "0" is read back after each step. The tests cover the SOS blink, the torch going
 * off when the screen pauses, full screen brightness coming back after a pause and resume, and the
 * screen-only mode when no camera reports a flash.
 */
package com.norvolio.smarttools.productivity

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.MotionEvent
import com.google.android.material.materialswitch.MaterialSwitch
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.FlashlightActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class FlashlightActivityTest {

    /**
     * Shared by addTorchCamera and torch, so both work on the same camera manager the activity
     * gets from the application.
     */
    private val cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)

    private fun addTorchCamera() {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Only a camera with FLASH_INFO_AVAILABLE set to true has a flash. The test that leaves
        // out addTorchCamera therefore sees a flashless device.
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameras).addCamera("0", characteristics)
    }

    /**
     * Reads the shadow's torch mode for camera "0", which is the id addTorchCamera registers.
     */
    private fun torch() = shadowOf(cameras).getTorchMode("0")

    @Test
    fun theTorchTurnsOnAndPlaysSosUntilTheScreenIsLeft() {
        // Called before setup so the camera already exists when the activity is created and
        // started.
        addTorchCamera()
        val controller = Robolectric.buildActivity(FlashlightActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.pd_flash_off))
        assertTrue(torch())
        root.tap("SOS")
        // The first dot: 200 ms on, then 200 ms off.
        assertTrue(torch())
        pass(200)
        assertFalse(torch())
        pass(200)
        assertTrue(torch())
        // Pausing must cut the torch even in the middle of the pattern. It must also put the power
        // button back to its off label.
        controller.pause()
        assertFalse(torch())
        assertTrue(root.shows(activity.getString(R.string.pd_flash_off)))
    }

    @Test
    fun fullBrightnessComesBackAfterThePhoneWasPutAside() {
        val controller = Robolectric.buildActivity(FlashlightActivity::class.java).setup()
        val activity = controller.get()
        // The screen-light switch is the one MaterialSwitch on the screen. Clicking it sets full
        // brightness, and the pause and resume that follow must not lose it.
        activity.window.decorView.descendants().filterIsInstance<MaterialSwitch>().single().performClick()
        controller.pause().resume()
        assertEquals(1f, activity.window.attributes.screenBrightness)
    }

    @Test
    fun withoutAFlashOnlyTheScreenLightIsOffered() {
        val activity = Robolectric.buildActivity(FlashlightActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertTrue(root.shows(activity.getString(R.string.pd_flash_no_flash)))
        assertFalse(root.shows("SOS"))
        // A finger on the big button: with no flash it stays off.
        val power = root.findText(activity.getString(R.string.pd_flash_off))!!
        // A raw down and up pair is sent instead of a click, so the button's touch handling runs
        // as it would for a finger.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { power.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, it, 1f, 1f, 0)) }
        idle()
        assertTrue(root.shows(activity.getString(R.string.pd_flash_off)))
        root.descendants().filterIsInstance<MaterialSwitch>().single().performClick()
        assertEquals(1f, activity.window.attributes.screenBrightness)
    }
}
