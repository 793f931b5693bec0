/*
 * Tests water logging across the Water Intake screen, the home-screen widget, WaterStore and
 * WaterMath. The widget is created through the shadow AppWidgetManager, and its buttons are
 * clicked on the rendered views. widgetText reads the total line after each change. The screen
 * test also switches the reminder on and expects an alarm, and the last two tests call the store
 * and the math directly.
 */
package com.norvolio.smarttools.hs

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.tools.WaterIntakeActivity
import com.norvolio.smarttools.widget.WaterWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Water Intake screen, the water widget, and the log and math under both. */
@RunWith(RobolectricTestRunner::class)
class WaterTest {

    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads the total line, water_sub, from the widget's current views; water_sub_btn is the
     * remove button.
     */
    private fun widgetText(id: Int): String =
        widgets.getViewFor(id).findViewById<TextView>(R.id.water_sub).text.toString()

    @Test
    fun glassesLoggedOnTheScreenReachTheWidgetAndTheReminderArms() {
        val widget = widgets.createWidget(WaterWidgetProvider::class.java, R.layout.widget_water)
        val activity = Robolectric.buildActivity(WaterIntakeActivity::class.java).setup().get()
        val root = activity.window.decorView
        val add = activity.getString(R.string.hl_water_add_glass, 250)

        root.findText(add)!!.performClick()
        root.findText(add)!!.performClick()
        // Two glasses added and one removed leave 250 ml.
        root.findText(activity.getString(R.string.hl_water_remove_glass))!!.performClick()

        assertEquals(250, WaterStore.todayMl(activity))
        // The screen shows what is left: 2,500 − 250 = 2,250 ml.
        assertNotNull(root.findText("2,250 ml"))
        // The widget picked up the screen's change without any widget click.
        assertEquals("250 / 2,500 ml", widgetText(widget))

        (root.findText(activity.getString(R.string.hl_water_reminder))!!.parent as View).performClick()
        assertTrue(HealthReminders.waterEnabled(activity))
        // The switch both stores the setting and arms the alarm.
        assertNotNull(shadowOf(activity.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }

    @Test
    fun widgetButtonsChangeTodaysTotalAndItsBodyOpensTheScreen() {
        val widget = widgets.createWidget(WaterWidgetProvider::class.java, R.layout.widget_water)
        assertEquals("0 / 2,500 ml", widgetText(widget))

        widgets.getViewFor(widget).findViewById<View>(R.id.water_add).performClick()
        // The click goes out as a broadcast; idling lets the provider handle it and redraw before
        // the next read.
        idle()
        widgets.getViewFor(widget).findViewById<View>(R.id.water_add).performClick()
        idle()
        assertEquals(500, WaterStore.todayMl(app))
        assertEquals("500 / 2,500 ml", widgetText(widget))

        widgets.getViewFor(widget).findViewById<View>(R.id.water_sub_btn).performClick()
        idle()
        // One remove takes 250 off, 500 → 250.
        assertEquals("250 / 2,500 ml", widgetText(widget))

        widgets.getViewFor(widget).performClick()
        // The body's click starts the screen, and the shadow application records it.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(WaterIntakeActivity::class.java.name, opened.component?.className)
    }

    @Test
    fun widgetFollowsTheAppsDarkThemeSetting() {
        // With themeMode set to 2, the widget shows the dark progress bar and hides the light one.
        Prefs.get(app).themeMode = 2
        val widget = widgets.createWidget(WaterWidgetProvider::class.java, R.layout.widget_water)
        val view = widgets.getViewFor(widget)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.water_progress_dark).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.water_progress).visibility)
    }

    @Test
    fun removingMoreThanWasLoggedStopsAtZeroAndDropsTheDay() {
        WaterStore.addMl(app, 250)
        // addMl returns the new total: 250 − 500 stops at 0 instead of going negative.
        assertEquals(0, WaterStore.addMl(app, -500))
        // A day that reaches zero is removed from the log altogether.
        assertTrue(WaterStore.loadByDay(app).isEmpty())
    }

    @Test
    fun statsCountTheStreakBackFromTodayAndAverageOverSevenDays() {
        // An arbitrary epoch day; only the offsets from it matter.
        val today = 20_000L
        // Goal met today and yesterday, missed two days back, met three days back.
        val log = mapOf(today to 2500, today - 1 to 3000, today - 2 to 1000, today - 3 to 2500)
        val stats = WaterMath.stats(log, 2500, today)
        // Today and yesterday meet 2500, and two days back (1000) breaks the run, so the hit three
        // days back does not count.
        assertEquals(2, stats.streak)
        // Three of the four logged days reach 2500.
        assertEquals(3, stats.goalHitDays)
        // 2500 + 3000 + 1000 + 2500 = 9000, divided by all seven days with integer division, gives
        // 1285.
        assertEquals(9000 / 7, stats.avg7Ml)
        // Today's 2500 meets the goal, so nothing remains.
        assertEquals(0, stats.remainingMl)
        // The week runs oldest first, from today − 6 to today, with unlogged days as 0.
        assertEquals(listOf(0, 0, 0, 2500, 1000, 3000, 2500), WaterMath.week(log, today))
    }
}
