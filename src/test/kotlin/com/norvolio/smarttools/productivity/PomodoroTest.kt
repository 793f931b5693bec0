/*
 * Tests the Pomodoro timer through its screen, its service and the process-wide PomodoroController
 * together. Before each test the controller is loaded, reset and given a default PomoConfig, since
 * its state would otherwise carry over from one test to the next. In the main test, a focus length
 * set on the stats tab is started from the focus tab and handed to PomodoroService by its start
 * action. Once the clock passes the end, the session is counted, a notification announces it, and
 * the stats tab shows it. Other tests check that editing a duration keeps an earlier switch
 * change, and that pausing stops the service and clears its notification.
 */
package com.norvolio.smarttools.productivity

import android.app.NotificationManager
import android.content.Intent
import android.widget.EditText
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.pd.PomoConfig
import com.norvolio.smarttools.pd.PomodoroController
import com.norvolio.smarttools.pd.TimerState
import com.norvolio.smarttools.service.PomodoroService
import com.norvolio.smarttools.tools.PomodoroActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PomodoroTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the notification manager, read after the service runs to count what it posted.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun freshTimer() {
        // The controller lives for the whole process, as the app's one timer.
        PomodoroController.ensureLoaded(app)
        PomodoroController.reset()
        // Also resets durations and switches, so a setting one test saves does not reach the next.
        PomodoroController.setConfig(app, PomoConfig())
    }

    /**
     * Each call builds a fresh service and delivers one start command with the given action.
     */
    private fun runService(action: String) =
        Robolectric.buildService(PomodoroService::class.java, Intent(app, PomodoroService::class.java).setAction(action)).create().startCommand(0, 1)

    @Test
    fun aOneMinuteFocusSetInSettingsRunsOnInTheServiceAndCountsInStats() {
        val activity = Robolectric.buildActivity(PomodoroActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.pd_pomo_tab_stats))
        // The focus length row shows its value, 25 min by default, and a tap opens a number
        // dialog.
        root.tap("25 min")
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        dialog.descendants().filterIsInstance<EditText>().single().setText("1")
        dialog.tap(activity.getString(R.string.pd_pomo_set))
        // The dialog's value is saved to the controller's config as soon as Set is tapped.
        assertEquals(1, PomodoroController.config.focusMin)

        root.tap(activity.getString(R.string.pd_pomo_tab_focus))
        root.tapDescribed(activity.getString(R.string.pd_pomo_start))
        assertEquals(TimerState.RUNNING, PomodoroController.state)
        // Starting from the screen also starts the service with ACTION_START.
        assertEquals(PomodoroService.ACTION_START, shadowOf(app).nextStartedService.action)

        // The screen goes away; the service carries on and ends the session.
        activity.finish()
        val service = runService(PomodoroService.ACTION_START).get()
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        // 61 s runs past the one-minute focus session with a second to spare.
        pass(61_000)
        assertEquals(1, PomodoroController.sessionsCompleted)
        assertTrue(notifications.allNotifications.any { shadowOf(it).contentText == app.getString(R.string.pd_pomo_notif_focus_done) })

        val stats = Robolectric.buildActivity(PomodoroActivity::class.java).setup().get().window.decorView
        stats.tap(app.getString(R.string.pd_pomo_tab_stats))
        val tile = stats.findTextView(app.getString(R.string.pd_pomo_sessions_today))
        // The count is looked for among the views next to the tile's label. All of the screen's
        // text is passed as the failure message.
        assertTrue(stats.allText(), (tile.parent as android.view.ViewGroup).descendants().any { (it as? android.widget.TextView)?.text == "1" })
    }

    @Test
    fun aSwitchChangeIsKeptWhenADurationIsEditedAfter() {
        val activity = Robolectric.buildActivity(PomodoroActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.pd_pomo_tab_stats))
        // Turns auto breaks off from its default. This is the change the later duration dialog
        // must not undo.
        root.tap(activity.getString(R.string.pd_pomo_auto_breaks))
        root.tap("25 min")
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        dialog.descendants().filterIsInstance<EditText>().single().setText("30")
        dialog.tap(activity.getString(R.string.pd_pomo_set))

        // Both the new length and the earlier switch change survive the dialog's save.
        assertEquals(30, PomodoroController.config.focusMin)
        assertFalse(PomodoroController.config.autoStartBreaks)
    }

    @Test
    fun pausingStopsTheServiceAndItsNotification() {
        PomodoroController.startOrResume()
        val controller = runService(PomodoroService.ACTION_START)
        assertEquals(1, notifications.allNotifications.size)
        PomodoroController.pause()
        // The pause action goes to the same service, after the controller itself has paused.
        controller.withIntent(Intent(app, PomodoroService::class.java).setAction(PomodoroService.ACTION_PAUSE)).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    private fun android.view.View.findTextView(text: String) =
        descendants().filterIsInstance<android.widget.TextView>().first { it.text.toString() == text }
}
