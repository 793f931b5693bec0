// Stand-in for the Firebase Cloud Messaging message: reads a message from the Bundle it arrives
// in, with the real SDK's keys; the real SDK can't be had here.
package com.google.firebase.messaging

import android.os.Bundle

/**
 * One push message. As in the real SDK, the Bundle holds the id under `google.message_id`, a
 * notification payload under `gcm.notification.title` / `gcm.notification.body`, and every other
 * string extra as the data payload.
 */
class RemoteMessage(private val bundle: Bundle) {

    val messageId: String?
        get() = bundle.getString("google.message_id") ?: bundle.getString("message_id")

    /** The data payload: string extras, less the keys the transport itself uses. */
    val data: Map<String, String> by lazy {
        bundle.keySet()
            .filterNot { key -> key.startsWith("google.") || key.startsWith("gcm.") || key in TRANSPORT_KEYS }
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
            .toMap()
    }

    /** The notification payload, or null for a data-only message. */
    val notification: Notification? by lazy {
        val title = bundle.getString("gcm.notification.title")
        val body = bundle.getString("gcm.notification.body")
        if (title == null && body == null) null else Notification(title, body)
    }

    class Notification internal constructor(val title: String?, val body: String?)

    private companion object {
        val TRANSPORT_KEYS = setOf("from", "message_type", "collapse_key")
    }
}
