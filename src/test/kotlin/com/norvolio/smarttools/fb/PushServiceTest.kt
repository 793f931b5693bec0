/*
 * Robolectric tests for PushService.onMessageReceived. A permitted message with a title becomes a
 * notification on PushService.CHANNEL, and tapping it opens MainActivity with the single-top flag.
 * The second test sends three messages, each failing exactly one condition: permission not yet
 * granted, a blank body, or push turned off in Prefs. It then expects no notifications at all.
 */
package com.norvolio.smarttools.fb

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.norvolio.smarttools.MainActivity
import com.norvolio.smarttools.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push messages become notifications that open the app, while the person allows them. */
@RunWith(RobolectricTestRunner::class)
class PushServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow collects every notification posted through the manager during a test, so the
     * assertions see all calls at once.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Builds a RemoteMessage straight from a Bundle of string keys, the way FCM delivers them.
     */
    private fun message(vararg extras: Pair<String, String>) =
        RemoteMessage(Bundle().apply { extras.forEach { (key, value) -> putString(key, value) } })

    @Test
    fun aPushShowsANotificationWhoseTapOpensTheApp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(PushService::class.java)
        service.onMessageReceived(message("google.message_id" to "1", "gcm.notification.title" to "New tools", "gcm.notification.body" to "Try the Sudoku"))

        val shown = notifications.allNotifications.single()
        assertEquals("New tools", shadowOf(shown).contentTitle)
        assertEquals(PushService.CHANNEL, shown.channelId)
        // The shadow exposes the Intent wrapped in the notification's PendingIntent.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // Bitwise test for FLAG_ACTIVITY_SINGLE_TOP among whatever other flags are set.
        assertTrue(tap.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
    }

    @Test
    fun nothingShowsWhenPushIsOffTheBodyIsBlankOrNotificationsAreNotAllowed() {
        val service = Robolectric.setupService(PushService::class.java)
        // Not allowed yet (Android 13+).
        service.onMessageReceived(message("title" to "Hello", "body" to "World"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A data-only message with nothing to say.
        service.onMessageReceived(message("title" to "Hello", "body" to " "))
        Prefs.get(app).pushEnabled = false
        // Permission is granted and the body is filled, so only the switched-off push setting
        // stands in the way.
        service.onMessageReceived(message("title" to "Hello", "body" to "World"))
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
