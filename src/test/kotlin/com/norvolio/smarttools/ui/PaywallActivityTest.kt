/*
 * Opens the paywall with no Play billing available and checks how it behaves. The
 * prices-unavailable text must show, and choosing the lifetime plan and then its button must start
 * no activity. Restore must show a dialog saying nothing was found, while Pro stays inactive and
 * the paywall stays open.
 */
package com.norvolio.smarttools.ui

import android.app.AlertDialog
import android.os.Looper
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Pro
import com.norvolio.smarttools.findText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PaywallActivityTest {

    @Test
    fun withoutPlayNoPurchaseCompletesAndProStaysOff() {
        val activity = Robolectric.buildActivity(PaywallActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        assertNotNull(root.findText(activity.getString(R.string.pw_prices_unavailable)))

        // The lifetime option's text is its title, a newline, a dash and the pay-once line, so it
        // is matched as one whole string.
        root.findText(activity.getString(R.string.pw_lifetime) + "\n— " + activity.getString(R.string.pw_pay_once))!!.performClick()
        root.findText(activity.getString(R.string.pw_cta_lifetime))!!.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)

        root.findText(activity.getString(R.string.pw_restore))!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotNull(dialog.window!!.decorView.findText(activity.getString(R.string.restore_none_msg)))
        assertFalse(Pro.isActive(activity))
        assertEquals(false, activity.isFinishing)
    }
}
