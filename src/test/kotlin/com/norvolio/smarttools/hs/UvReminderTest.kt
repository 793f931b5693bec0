/*
 * Tests the UV screen's sunscreen and peak reminders through UvReminders and their receiver. Each
 * test switches a reminder on and sends the pending intent of the alarm that was armed. It then
 * idles the main looper so the broadcast lands, and checks the notification and whether another
 * alarm was armed. The last test checks nextSunscreen with fixed times.
 */
package com.norvolio.smarttools.hs

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.norvolio.smarttools.R
import com.norvolio.smarttools.receiver.UvReminderReceiver
import com.norvolio.smarttools.tools.UvReminders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.norvolio.smarttools.we.WxCurrent
import com.norvolio.smarttools.we.WxForecast
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * The UV screen's two alarms as they arrive: the sunscreen reminder and the peak alert. The
 * switches themselves are on the UV screen, which comes with the weather screens.
 */
@RunWith(RobolectricTestRunner::class)
class UvReminderTest {

    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Runs for every test instance, so notifications can be posted on recent Android versions.
     */
    init {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun sunscreenAlarmNotifiesAndArmsTheNextOne() {
        UvReminders.setSunscreen(app, true)
        // nextScheduledAlarm takes the alarm off the shadow's list, so the later peek sees only a
        // re-armed one.
        alarms.nextScheduledAlarm!!.operation!!.send()
        idle()

        val shown = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.uv_notif_sunscreen_title), shown.extras.getString(Notification.EXTRA_TITLE))
        // The screen class is named as a string; only the target class name is compared.
        assertEquals("com.norvolio.smarttools.tools.UvIndexActivity",
            shadowOf(shown.contentIntent).savedIntent.component?.className)
        assertTrue(alarms.peekNextScheduledAlarm()!!.triggerAtTime > System.currentTimeMillis())
    }

    @Test
    fun peakAlertNamesTheForecastPeak() {
        // Three hours ahead in ISO local form, with nanoseconds cut so the string ends in whole
        // seconds.
        val peakAt = LocalDateTime.now().plusHours(3).withNano(0).toString()
        val forecast = WxForecast(0.0, 0.0, WxCurrent(20.0, 20.0, 0, 5.0, 0, 50, 3.0, 10.0, 25.0, 15.0),
            emptyList(), emptyList(), System.currentTimeMillis(), false, uvPeakIso = peakAt, uvPeakValue = 8.4)
        // Switching the alert on with this forecast is expected to arm one alarm, which is sent
        // straight away below.
        UvReminders.setPeak(app, true, forecast)
        alarms.nextScheduledAlarm!!.operation!!.send()
        idle()

        val shown = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.uv_notif_peak_title), shown.extras.getString(Notification.EXTRA_TITLE))
        // The forecast peak of 8.4 reads as around 8.
        assertEquals("UV index around 8 now. Cover up and seek shade.", shown.extras.getString(Notification.EXTRA_TEXT))
        // The peak comes once a day; the next is armed from the next forecast, not here.
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun alarmsOfSwitchedOffRemindersShowNothing() {
        UvReminders.setSunscreen(app, true)
        // peek leaves the alarm listed and keeps its intent, so it can be sent after switching
        // off.
        val inFlight = alarms.peekNextScheduledAlarm()!!
        UvReminders.setSunscreen(app, false)
        inFlight.operation!!.send()
        // A peak broadcast arrives directly with UV 9.0, although the peak alert was never
        // switched on.
        app.sendBroadcast(Intent(app, UvReminderReceiver::class.java).setAction(UvReminders.ACTION_PEAK).putExtra("uv", 9.0))
        idle()
        assertTrue(notifications.allNotifications.isEmpty())
        // Neither delivery shows anything or arms another alarm.
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun nextSunscreenIsTwoHoursOnWithinDaylight() {
        val zone = ZoneId.of("Europe/Berlin")
        fun at(day: Int, hour: Int, minute: Int) = ZonedDateTime.of(2026, 7, day, hour, minute, 0, 0, zone)
        // At 10:30 the next reminder is two hours on, at 12:30.
        assertEquals(at(10, 12, 30).toInstant().toEpochMilli(), UvReminders.nextSunscreen(at(10, 10, 30)))
        // 18:15 is past daylight hours, so the next is 9:00 the following morning.
        assertEquals(at(11, 9, 0).toInstant().toEpochMilli(), UvReminders.nextSunscreen(at(10, 16, 15)))
    }
}
