/*
 * Tests the home screen habit widget through Robolectric's shadow AppWidgetManager. A widget is
 * created from the widget_habit layout and linked to a habit in HabitStore, and its views are then
 * read and clicked by id. Every tap is followed by idle so that queued work finishes before the
 * views are read again. Further cases cover the config activity that binds a new widget to a
 * habit, what it offers when no habit exists, and the notification posted once a bad habit passes
 * its limit.
 */
package com.norvolio.smarttools.productivity

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.pd.HabitKind
import com.norvolio.smarttools.pd.HabitStore
import com.norvolio.smarttools.tools.HabitTrackerActivity
import com.norvolio.smarttools.widget.HabitWidgetConfigActivity
import com.norvolio.smarttools.widget.HabitWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HabitWidgetProviderTest {

    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * Calls getViewFor on each read, so the text comes from the widget's latest render.
     */
    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()

    /**
     * idle runs the work the click queued, so the next text read sees the updated widget.
     */
    private fun tap(id: Int, view: Int) {
        widgets.getViewFor(id).findViewById<TextView>(view).performClick()
        idle()
    }

    @Test
    fun theWidgetCountsTodayWithPlusAndMinus() {
        val habit = HabitStore.add(app, "Water", "💧", HabitKind.GOOD, "glass", 0.0, "", 8)
        val id = widgets.createWidget(HabitWidgetProvider::class.java, R.layout.widget_habit)
        // The widget id is linked to the habit before renderAll draws the widgets from the store.
        HabitStore.setWidgetHabit(app, id, habit.id)
        HabitWidgetProvider.renderAll(app)
        // A habit with no entries shows a count of 0, and the since line shows the no-entries
        // text.
        assertEquals("0", text(id, R.id.widget_count))
        assertEquals(app.getString(R.string.wg_no_entries), text(id, R.id.widget_since))

        tap(id, R.id.widget_add)
        tap(id, R.id.widget_add)
        assertEquals("2", text(id, R.id.widget_count))
        // With a goal of 8, the sub line reads "of 8" next to the count.
        assertEquals("of 8", text(id, R.id.widget_sub))
        tap(id, R.id.widget_sub_btn)
        assertEquals("1", text(id, R.id.widget_count))

        // The body opens this habit in the tracker.
        widgets.getViewFor(id).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(HabitTrackerActivity::class.java.name, opened.component?.className)
        // The habit id travels as the long extra "habitId", and -1 is what getLongExtra returns
        // when it is absent.
        assertEquals(habit.id, opened.getLongExtra("habitId", -1))
    }

    @Test
    fun aNewWidgetIsSetUpByPickingAHabit() {
        val habit = HabitStore.add(app, "Reading", "📖", HabitKind.GOOD, "", 0.0, "", 0)
        val id = widgets.createWidget(HabitWidgetProvider::class.java, R.layout.widget_habit)
        // A widget with no linked habit shows the setup text in the name slot. A click on it opens
        // the config activity.
        assertEquals(app.getString(R.string.wg_setup), text(id, R.id.widget_name))

        widgets.getViewFor(id).performClick()
        val setup = shadowOf(app).nextStartedActivity
        assertEquals(HabitWidgetConfigActivity::class.java.name, setup.component?.className)
        // The config activity is built from the intent the widget started, so it carries that
        // widget's id.
        val controller = Robolectric.buildActivity(HabitWidgetConfigActivity::class.java, setup).setup()
        controller.get().window.decorView.tap("📖 Reading")

        // Picking a row links the habit to the widget and redraws it. It also returns RESULT_OK
        // with the widget id and finishes the activity.
        assertEquals(habit.id, HabitStore.widgetHabit(app, id))
        assertEquals("Reading", text(id, R.id.widget_name))
        val result = shadowOf(controller.get())
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(id, result.resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun setupWithoutHabitsOffersToCreateOne() {
        // Widget id 7 is given directly and no habit is stored, so the screen can only offer to
        // create one.
        val setup = Intent(app, HabitWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
        val activity = Robolectric.buildActivity(HabitWidgetConfigActivity::class.java, setup).setup().get()
        activity.window.decorView.tap(app.getString(R.string.wg_cfg_new))
        assertEquals(HabitTrackerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Leaving for the tracker keeps RESULT_CANCELED as the config result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun goingOverABadHabitsLimitPostsAnAlert() {
        // Granted before the taps, because this test counts posted notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val habit = HabitStore.add(app, "Smoking", "🚬", HabitKind.BAD, "cigarette", 0.5, "$", 1)
        val id = widgets.createWidget(HabitWidgetProvider::class.java, R.layout.widget_habit)
        HabitStore.setWidgetHabit(app, id, habit.id)
        HabitWidgetProvider.renderAll(app)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // With a limit of 1, the first tap reaches the limit and posts nothing. The second tap
        // goes over and posts one alert.
        tap(id, R.id.widget_add)
        assertEquals(0, notifications.allNotifications.size)
        tap(id, R.id.widget_add)
        assertEquals(1, notifications.allNotifications.size)
        // The sub line shows the cost of two entries at 0.5 each, $1, followed by the over-limit
        // note.
        assertEquals("$1 · over 1!", text(id, R.id.widget_sub))
    }
}
