package com.norvolio.smarttools.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.tools.BatteryChargeAlarmActivity

/**
 * Watches the battery while it charges, started by [BatteryChargeAlarmActivity] with the chosen
 * percentage in the "target" extra. Its ongoing notification keeps it alive with the screen away;
 * once the level reaches the target while the charger is in, it posts a loud alert and stops.
 */
class BatteryChargeAlarmService : Service() {

    private var target = 80
    private var watching = false

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = check(intent)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        target = intent?.getIntExtra("target", 80) ?: 80
        createChannels()
        ServiceCompat.startForeground(this, ONGOING_ID, ongoing(),
            if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0)
        if (!watching) {
            watching = true
            // The battery broadcast is sticky: registering hands back the current state at once,
            // so a phone already at the target alarms straight away.
            registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let { check(it) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (watching) unregisterReceiver(batteryReceiver)
        watching = false
        super.onDestroy()
    }

    private fun check(battery: Intent) {
        val percent = percent(battery) ?: return
        val status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        if (charging && percent >= target) {
            notifySafely(ALERT_ID, NotificationCompat.Builder(this, CHANNEL_ALERT)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(getString(R.string.tool_battery_charge_alarm))
                .setContentText(getString(R.string.battery_reached, percent))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(openScreen())
                .build())
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun openScreen(): PendingIntent = PendingIntent.getActivity(
        this, 0, Intent(this, BatteryChargeAlarmActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun ongoing(): Notification = NotificationCompat.Builder(this, CHANNEL_WATCH)
        .setSmallIcon(R.drawable.ic_stat_notify)
        .setContentTitle(getString(R.string.tool_battery_charge_alarm))
        .setContentText(getString(R.string.battery_monitoring_until, target))
        .setOngoing(true)
        .setSilent(true)
        .setContentIntent(openScreen())
        .build()

    private fun createChannels() {
        if (Build.VERSION.SDK_INT < 26) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(NotificationChannel(CHANNEL_WATCH, getString(R.string.battery_channel_watch),
            NotificationManager.IMPORTANCE_LOW))
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ALERT, getString(R.string.battery_channel_alert),
            NotificationManager.IMPORTANCE_HIGH))
    }

    /** Without the notification permission (API 33+) the alarm cannot be seen; nothing else to do. */
    private fun notifySafely(id: Int, notification: Notification) {
        val manager = NotificationManagerCompat.from(this)
        if (manager.areNotificationsEnabled()) runCatching { manager.notify(id, notification) }
    }

    companion object {
        private const val CHANNEL_WATCH = "battery_charge_watch"
        private const val CHANNEL_ALERT = "battery_charge_alert"
        private const val ONGOING_ID = 4201
        private const val ALERT_ID = 4202

        /** The charge in whole percent, or null where the broadcast carries no level. */
        @JvmStatic
        fun percent(battery: Intent): Int? {
            val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            if (level < 0 || scale <= 0) return null
            return level * 100 / scale
        }
    }
}
