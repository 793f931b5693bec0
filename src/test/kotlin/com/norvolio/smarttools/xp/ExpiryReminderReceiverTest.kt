/*
 * Exercises the daily expiry digest end to end. A broadcast with the digest action reaches
 * ExpiryReminderReceiver, and the test reads its effects back from the notification and alarm
 * shadows. fire() sends the broadcast and idles the main looper, so the receiver has run before
 * anything is checked. The cases are a normal digest, the silent cases where nothing is due or the
 * notification permission is missing, alerts switched off, and nextDigestAt moving a digest time
 * out of quiet hours.
 */
package com.norvolio.smarttools.xp

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.receiver.ExpiryReminderReceiver
import com.norvolio.smarttools.tools.ExpiringSoonActivity
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpiryReminderReceiverTest {

    private val app = RuntimeEnvironment.getApplication()
    private val today = LocalDate.now()
    /**
     * A getter, so each read asks the shadow afresh and sees every notification posted since the
     * last look.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun fire() {
        app.sendBroadcast(Intent(app, ExpiryReminderReceiver::class.java).setAction(ExpiryReminders.ACTION_DIGEST))
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun postsTheDigestOfWhatIsDueAndArmsTomorrows() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ExpiryStore.add(app, XItem("milk", "Milk", XCategory.FOOD, today.toEpochDay()))
        ExpiryStore.add(app, XItem("ham", "Ham", XCategory.FOOD, today.minusDays(4).toEpochDay()))
        ExpiryStore.add(app, XItem("rice", "Rice", XCategory.FOOD, today.plusDays(60).toEpochDay()))
        fire()

        val posted = notifications.single()
        // Two items are due: milk today and ham four days past; rice, sixty days out, is not
        // counted.
        assertEquals(app.resources.getQuantityString(R.plurals.xp_notif_digest_title, 2, 2),
            posted.extras.getString(NotificationCompat.EXTRA_TITLE))
        val overdue = app.resources.getQuantityString(R.plurals.xp_notif_overdue, 1, 1)
        // The body names the item due today and gives the overdue ones only as a count, here the
        // single ham.
        assertEquals("Milk · $overdue", posted.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        assertEquals(ExpiringSoonActivity::class.java.name,
            shadowOf(posted.contentIntent).savedIntent.component?.className)
        // Posting the digest also arms the next one.
        assertNotNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun staysSilentWhenNothingIsDueOrNotificationsAreBlockedButStillArms() {
        ExpiryStore.add(app, XItem("milk", "Milk", XCategory.FOOD, today.toEpochDay()))
        fire()
        // Without the POST_NOTIFICATIONS grant nothing is posted, yet the next alarm is still set.
        assertTrue(notifications.isEmpty())
        assertNotNull(alarms.nextScheduledAlarm)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Archiving milk as used leaves nothing due, so even with the permission granted no
        // notification appears.
        ExpiryStore.archive(app, "milk", XOutcome.USED)
        fire()
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun doesNothingOnceAlertsAreOff() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ExpiryStore.add(app, XItem("milk", "Milk", XCategory.FOOD, today.toEpochDay()))
        ExpiryStore.setAlertsEnabled(app, false)
        fire()
        assertTrue(notifications.isEmpty())
        // With alerts off the receiver posts nothing and schedules no further alarm.
        assertNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun aDigestDueInQuietHoursWaitsForTheirEnd() {
        val zone = ZoneId.systemDefault()
        ExpiryStore.setDigestMinutes(app, 23 * 60)
        ExpiryStore.setQuietHours(app, 22 * 60, 7 * 60)
        val evening = ZonedDateTime.of(2030, 3, 10, 20, 0, 0, 0, zone)
        // Quiet hours from 22:00 to 07:00 cover the 23:00 digest, so asking at 20:00 on the 10th
        // gives 07:00 on the 11th; with quiet hours cleared to 0–0 the digest stays at 23:00 the
        // same day.
        assertEquals(ZonedDateTime.of(2030, 3, 11, 7, 0, 0, 0, zone).toInstant().toEpochMilli(),
            ExpiryReminders.nextDigestAt(app, evening))

        ExpiryStore.setQuietHours(app, 0, 0)
        assertEquals(ZonedDateTime.of(2030, 3, 10, 23, 0, 0, 0, zone).toInstant().toEpochMilli(),
            ExpiryReminders.nextDigestAt(app, evening))
    }
}
