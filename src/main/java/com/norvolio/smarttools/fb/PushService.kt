package com.norvolio.smarttools.fb

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.norvolio.smarttools.MainActivity
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Prefs

/**
 * FCM receiver. Delivery is gated by the user's push preference: with it off,
 * messages are dropped.
 *
 * Message kinds we understand:
 *  - notification payload (title + body);
 *  - data-only payload: we render a notification ourselves (`title`, `body`).
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Deliberately empty: the token is not stored or sent anywhere.
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Never surface anything unless the user asked for it.
        if (!Prefs.get(this).pushEnabled) return

        // Title order is notification payload, then data "title", then the app name.
        val title = message.notification?.title
            ?: message.data["title"] ?: getString(R.string.app_name)
        val body = message.notification?.body ?: message.data["body"] ?: ""
        // A data-only message with a blank body is dropped. A notification payload is shown even
        // with an empty body.
        if (body.isBlank() && message.notification == null) return

        // Without a messageId, messages with the same title and body share an id, so the newer
        // replaces the older.
        val tag = message.messageId ?: (title + "|" + body)
        showNotification(title = title, body = body, id = tag.hashCode())
    }

    private fun ensureChannel() {
        val mgr = getSystemService(NotificationManager::class.java)
        // The channel is created once. Later changes to its name or importance here do not update
        // an existing channel.
        if (mgr.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel(
                CHANNEL,
                getString(R.string.push_notif_channel),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = getString(R.string.push_notif_channel_desc)
                mgr.createNotificationChannel(this)
            }
        }
    }

    private fun showNotification(title: String, body: String, id: Int) {
        // POST_NOTIFICATIONS is runtime-gated on 33+; without it, nothing is shown.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        ensureChannel()
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. FLAG_IMMUTABLE is needed on Android 12+.
        val tap = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notif = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // Reusing an id, including a hashCode collision, replaces the notification already shown.
        NotificationManagerCompat.from(this).notify(id, notif)
    }

    companion object {
        const val CHANNEL = "push"
    }
}
