package com.norvolio.smarttools.ads

import android.app.Activity
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Every third tool opening waits for an interstitial; with no ad to fill, it goes on after the wait. */
@RunWith(RobolectricTestRunner::class)
class InterstitialGateTest {

    @Test
    fun theThirdOpeningWaitsForTheAdThenOpensAnyway() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var opened = 0
        repeat(2) { InterstitialGate.openTool(activity, "Tip Calculator") { opened++ } }
        assertEquals(2, opened)
        assertNull(ShadowDialog.getLatestDialog())

        // Past AdManager's gap between full-screen ads, counted from the device's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        InterstitialGate.openTool(activity, "Tip Calculator") { opened++ }
        assertEquals(2, opened)
        assertNotNull(ShadowDialog.getLatestDialog())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(3, opened)
    }
}
