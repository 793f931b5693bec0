/*
 * Drives the reminder rules screen: its preview of today's digest, the quiet-hours toggle, and
 * turning alerts on, which goes through the POST_NOTIFICATIONS permission request. The
 * AlarmManager shadow shows whether a change re-armed the digest. The second test first refuses
 * the request by calling onRequestPermissionsResult directly. It then grants the permission on the
 * application shadow, so the next tap turns alerts on.
 */
package com.norvolio.smarttools.xp

import android.Manifest
import android.app.AlarmManager
import android.content.pm.PackageManager
import com.norvolio.smarttools.R
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.ReminderRulesActivity
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReminderRulesActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Test
    fun previewsTodaysDigestAndDropsQuietHours() {
        ExpiryStore.add(app, XItem("milk", "Milk", XCategory.FOOD, LocalDate.now().toEpochDay()))
        val activity = Robolectric.buildActivity(ReminderRulesActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertTrue(root.shows("Milk"))
        assertTrue(root.shows(activity.getString(R.string.xp_rules_quiet_from)))

        root.tap(activity.getString(R.string.xp_rules_quiet_hours))
        // One tap on the quiet-hours row switches them off and replaces the from and to fields
        // with the none label.
        assertTrue(ExpiryStore.quietHoursOff(app))
        assertTrue(root.shows(activity.getString(R.string.xp_rules_quiet_none)))
        assertFalse(root.shows(activity.getString(R.string.xp_rules_quiet_from)))
        // The change re-armed the digest.
        assertNotNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun alertsComeOnOnlyOnceNotificationsAreAllowed() {
        ExpiryStore.setAlertsEnabled(app, false)
        val controller = Robolectric.buildActivity(ReminderRulesActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView

        root.tap(activity.getString(R.string.xp_rules_enable))
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // Robolectric does not answer the permission request itself, so the test calls the result
        // callback with a denial.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(ExpiryStore.alertsEnabled(app))
        assertEquals(activity.getString(R.string.xp_rules_perm_denied), ShadowToast.getTextOfLatestToast())
        // A denial leaves alerts off, shows a toast and schedules no alarm.
        assertNull(alarms.nextScheduledAlarm)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        root.tap(activity.getString(R.string.xp_rules_enable))
        // With the permission already held, the same tap turns alerts on at once, updates the
        // status text and arms the digest.
        assertTrue(ExpiryStore.alertsEnabled(app))
        assertTrue(root.shows(activity.getString(R.string.xp_rules_status_on)))
        assertNotNull(alarms.nextScheduledAlarm)
    }
}
