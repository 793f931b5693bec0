/*
 * Opens the widgets-and-reminders settings screen and works its controls as a user would, then
 * checks what ExpenseReminders stored and which alarms the shadow AlarmManager holds. Each switch
 * is found through its row label. The bill lead time is chosen from a sheet shown as a dialog. The
 * Pro-only widget offer is reached through the unlock and pin actions.
 */
package com.norvolio.smarttools.ex

import android.app.AlarmManager
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.tools.ExpenseWidgetsRemindersActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExpenseWidgetsRemindersActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun open() = Robolectric.buildActivity(ExpenseWidgetsRemindersActivity::class.java).setup().get()

    /**
     * Returns the view tree of the most recent dialog, so it is only meaningful right after an
     * action that opened a sheet.
     */
    private fun sheet(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /** The switch in the row labelled [label]. */
    private fun View.switchOf(label: String) =
        (findText(label)!!.parent as View).descendants().filterIsInstance<SwitchCompat>().single()

    @Test
    fun dailyReminderIsArmedAndBillLeadChosen() {
        val root = open().window.decorView
        // One click turns the daily reminder on, after which exactly one alarm is expected.
        root.switchOf(app.getString(R.string.ex_widgets_daily)).performClick()

        assertTrue(ExpenseReminders.dailyEnabled(app))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // The saved intent inside the alarm's PendingIntent tells which reminder the alarm will
        // fire.
        assertEquals(ExpenseReminders.ACTION_DAILY, shadowOf(alarm.operation).savedIntent.action)

        // The row shows the current lead of 3 days. Tapping it opens the sheet of choices, where 5
        // days is picked.
        root.tap(app.resources.getQuantityString(R.plurals.ex_widgets_lead_days, 3, 3))
        sheet().tap(app.resources.getQuantityString(R.plurals.ex_widgets_lead_days, 5, 5))
        assertEquals(5, ExpenseReminders.leadDays(app))
    }

    @Test
    fun switchingTheReminderOffCancelsItsAlarm() {
        // Enabled before the screen opens, so the switch starts on and the click turns it off.
        ExpenseReminders.setBills(app, true)
        open().window.decorView.switchOf(app.getString(R.string.ex_widgets_bills)).performClick()
        assertFalse(ExpenseReminders.billsEnabled(app))
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }

    @Test
    fun widgetIsOfferedOnlyWithPro() {
        val root = open().window.decorView
        // Without Pro, the unlock action brings up the Pro gate sheet rather than the widget
        // controls.
        root.tap(app.getString(R.string.ex_widgets_unlock))
        assertNotNull(sheet().findText(app.getString(R.string.pro_gate_title)))
    }

    @Test
    fun launcherThatCannotPinIsExplained() {
        // A completed purchase, as the paywall records it.
        Prefs.get(app).isPro = true
        // With Pro set, the pin action is expected to end in a toast telling the user to add the
        // widget by hand.
        open().window.decorView.tap(app.getString(R.string.ex_widgets_pin))
        assertEquals(app.getString(R.string.ex_widgets_pin_manual), ShadowToast.getTextOfLatestToast())
    }
}
