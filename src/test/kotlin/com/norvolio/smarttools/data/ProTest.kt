/*
 * Checks the Pro gate and the remote config defaults. A locked feature shows a sheet with its
 * reason, and the sheet's button leads to the paywall. The bundled defaults keep ads on and Pro
 * off.
 */
package com.norvolio.smarttools.data

import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.norvolio.smarttools.R
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.fb.Remote
import com.norvolio.smarttools.ui.LegalActivity
import com.norvolio.smarttools.ui.PaywallActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProTest {

    @Test
    fun gateShowsTheReasonAndItsButtonOpensThePaywall() {
        val activity = Robolectric.buildActivity(LegalActivity::class.java).setup().get()
        // With Pro off, `require` returns false and shows a sheet that carries the given reason.
        assertFalse(Pro.require(activity, "Backups need Pro"))

        val sheet = ShadowDialog.getLatestDialog()
        val root = sheet.window!!.decorView
        assertNotNull(root.findText("Backups need Pro"))
        // One tap on the call-to-action must both close the sheet and start `PaywallActivity`.
        root.findText(activity.getString(R.string.pro_gate_cta))!!.performClick()
        assertFalse(sheet.isShowing)
        assertEquals(PaywallActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun remoteDefaultsLeaveProOff() {
        val app = RuntimeEnvironment.getApplication()
        // Firebase must be initialised before `FirebaseRemoteConfig.getInstance`. The defaults
        // come from the app's XML resource.
        FirebaseApp.initializeApp(app)
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
        // With only the defaults loaded, ads stay enabled, and neither the remote flag nor
        // `Pro.isActive` reports Pro.
        assertTrue(Remote.adsEnabled())
        assertFalse(Remote.proUnlocked())
        assertFalse(Pro.isActive(app))
    }
}
