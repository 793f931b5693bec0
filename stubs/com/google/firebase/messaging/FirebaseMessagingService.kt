// Stand-in for the Firebase Cloud Messaging service: hands a message or a new token, delivered
// to the service as an Intent, to the app's overrides; the real SDK can't be had here, and no
// message comes from a server.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * Base of the app's push receiver. A message arrives as the real SDK delivers it: a start of the
 * service with action [ACTION_MESSAGING_EVENT] and the message's fields as extras (a host or a
 * test starts it so); a new token with action [ACTION_NEW_TOKEN] and extra `token`. Unlike the
 * real SDK, the override runs on the main thread.
 */
abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    final override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_MESSAGING_EVENT -> onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
            ACTION_NEW_TOKEN -> intent.getStringExtra("token")?.let(::onNewToken)
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    final override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
    }
}
