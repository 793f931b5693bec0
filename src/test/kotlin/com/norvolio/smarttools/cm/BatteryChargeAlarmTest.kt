/*
 * Drives the battery charge alarm from both ends: the activity test taps a target and checks the
 * intent it starts and the stop request, and the service tests feed battery broadcasts and read
 * the posted notifications. The battery helper sends ACTION_BATTERY_CHANGED with scale 100, so the
 * level is directly a percentage. It then idles the looper so receivers run before the assertions.
 * Being sticky, the broadcast also reaches a receiver registered later, so a level sent before
 * startService is still seen.
 */
package com.norvolio.smarttools.cm

import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import com.norvolio.smarttools.R
import com.norvolio.smarttools.productivity.idle
import com.norvolio.smarttools.productivity.tap
import com.norvolio.smarttools.service.BatteryChargeAlarmService
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.BatteryChargeAlarmActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryChargeAlarmTest {

    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun battery(percent: Int, status: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_STATUS, status)).also { idle() }

    /**
     * startCommand(0, 1) passes flags 0 and start id 1, running onStartCommand with the target
     * extra as a real start would.
     */
    private fun startService(target: Int) = Robolectric.buildService(BatteryChargeAlarmService::class.java,
        Intent(app, BatteryChargeAlarmService::class.java).putExtra("target", target)).create().startCommand(0, 1)

    @Test
    fun theChosenTargetIsPreviewedAndHandedToTheService() {
        val activity = Robolectric.buildActivity(BatteryChargeAlarmActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.tap("90%")
        assertTrue(root.shows("90"))
        root.tap(activity.getString(R.string.action_start_charge_alarm))
        // nextStartedService takes the startService intent recorded by Robolectric, so the target
        // has to travel as an int extra named "target".
        assertEquals(90, shadowOf(app).nextStartedService.getIntExtra("target", 0))
        assertTrue(root.shows(activity.getString(R.string.battery_monitoring_until, 90)))
        root.tap(activity.getString(R.string.action_stop_alarm))
        assertEquals(BatteryChargeAlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun reachingTheTargetWhileChargingRingsAndStops() {
        battery(85, BatteryManager.BATTERY_STATUS_CHARGING)
        val controller = startService(90)
        // Below the target only the ongoing notification shows.
        assertEquals(1, notifications.size)
        battery(90, BatteryManager.BATTERY_STATUS_CHARGING)
        assertTrue(notifications.any { it.extras.getString("android.text") == app.getString(R.string.battery_reached, 90) })
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun aFullBatteryOffTheChargerDoesNotRing() {
        // At 100% the level already passes the target of 80, yet while discharging no reached
        // notification appears and the service keeps running.
        battery(100, BatteryManager.BATTERY_STATUS_DISCHARGING)
        val controller = startService(80)
        assertFalse(notifications.any { it.extras.getString("android.text") == app.getString(R.string.battery_reached, 100) })
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)
    }
}
