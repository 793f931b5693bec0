/*
 * Tests the hourly water reminder end to end. HealthReminders.setWater arms an alarm, the test
 * sends that alarm's pending intent as the system would, and the receiver decides whether to
 * notify and whether to arm the next alarm. nextWater is also checked on its own with fixed times.
 * The permission grant in init runs for every test, since JUnit builds a new instance for each
 * one.
 */
package com.norvolio.smarttools.hs

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.norvolio.smarttools.R
import com.norvolio.smarttools.tools.WaterIntakeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.ZoneId
import java.time.ZonedDateTime

/** The hourly water reminder: its alarm, its notification and the chain of alarms it keeps. */
@RunWith(RobolectricTestRunner::class)
class HealthReminderTest {

    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    init {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Fires the pending water alarm as the system would, leaving the next one (if armed) behind. */
    private fun fireWaterAlarm() {
        // nextScheduledAlarm takes the alarm off the shadow's list, so a later
        // peekNextScheduledAlarm sees only an alarm the receiver armed.
        val alarm = alarms.nextScheduledAlarm!!
        alarm.operation!!.send()
        // Broadcast delivery runs on the main looper, so idling lets the receiver finish.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun alarmRemindsOfWhatIsLeftAndArmsTheNextHour() {
        WaterStore.addMl(app, 500)
        HealthReminders.setWater(app, true)
        fireWaterAlarm()

        val shown = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.hl_water_notif_title), shown.extras.getString(Notification.EXTRA_TITLE))
        // 2,500 − 500 = 2,000 ml still to drink.
        assertEquals("2,000 ml to go today", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(WaterIntakeActivity::class.java.name,
            shadowOf(shown.contentIntent).savedIntent.component?.className)
        // The receiver armed the next alarm in the future.
        assertTrue(alarms.peekNextScheduledAlarm()!!.triggerAtTime > System.currentTimeMillis())
    }

    @Test
    fun alarmAfterTheGoalIsMetStaysQuietButKeepsTheChain() {
        WaterStore.addMl(app, WaterStore.GOAL_ML)
        HealthReminders.setWater(app, true)
        fireWaterAlarm()
        assertTrue(notifications.allNotifications.isEmpty())
        assertNotNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun switchingOffCancelsAndAnAlarmAlreadyUnderWayEndsTheChain() {
        HealthReminders.setWater(app, true)
        // peek leaves the alarm listed while keeping its pending intent, so the intent can still
        // be sent after cancelling.
        val inFlight = alarms.peekNextScheduledAlarm()!!
        HealthReminders.setWater(app, false)
        assertNull(alarms.peekNextScheduledAlarm())

        // An alarm the system already fired still reaches the receiver; with the reminder off it
        // neither notifies nor re-arms.
        inFlight.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.allNotifications.isEmpty())
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun nextReminderIsTheNextFullHourWithinEightToNine() {
        val zone = ZoneId.of("Europe/Berlin")
        fun at(day: Int, hour: Int, minute: Int) = ZonedDateTime.of(2026, 3, day, hour, minute, 0, 0, zone)
        // At 10:20 the next full hour, 11:00, is within the hours.
        assertEquals(at(10, 11, 0).toInstant().toEpochMilli(), HealthReminders.nextWater(at(10, 10, 20)))
        // 22:00 is past the hours, so the next is 9:00 the following morning.
        assertEquals(at(11, 9, 0).toInstant().toEpochMilli(), HealthReminders.nextWater(at(10, 21, 40)))
        // At 2:15 the reminder waits for 9:00 the same morning.
        assertEquals(at(10, 9, 0).toInstant().toEpochMilli(), HealthReminders.nextWater(at(10, 2, 15)))
    }
}
