package com.norvolio.smarttools.receiver

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** POST_NOTIFICATIONS is runtime-gated from Android 13; without it a post would be dropped. */
internal fun canPostNotifications(context: Context): Boolean =
    Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

/**
 * Creates notification channel [id] once (Android 8+). An existing channel is left as the person
 * set it, so later name changes do not reach it.
 */
internal fun ensureNotificationChannel(
    context: Context, id: String, name: String, importance: Int, description: String? = null,
) {
    if (Build.VERSION.SDK_INT < 26) return
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    if (manager.getNotificationChannel(id) != null) return
    manager.createNotificationChannel(NotificationChannel(id, name, importance).apply { description?.let { this.description = it } })
}
