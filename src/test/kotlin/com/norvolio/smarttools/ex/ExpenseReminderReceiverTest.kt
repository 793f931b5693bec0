/*
 * Calls the expense reminder receiver directly with a bare Intent for one of the two reminder
 * actions, then reads back what the shadow notification and alarm managers recorded. setUp clears
 * the cached store and grants the notification permission, so each test starts from an empty
 * ledger and posting is allowed. The daily action is expected to nudge only on a day with no entry
 * and then re-arm itself. The bills action is expected to announce only the bills falling due
 * soon.
 */
package com.norvolio.smarttools.ex

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.norvolio.smarttools.R
import com.norvolio.smarttools.receiver.ExpenseReminderReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ExpenseReminderReceiverTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        freshLedger()
        // Without this grant, a missing notification could come from the platform refusing to post
        // rather than from the ledger, on API levels where posting needs POST_NOTIFICATIONS.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Runs onReceive on a fresh receiver instance, so no broadcast routing or manifest filter is
     * involved.
     */
    private fun fire(action: String) = ExpenseReminderReceiver().onReceive(app, Intent(action))

    private fun posted(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Test
    fun emptyDayIsNudgedAndTomorrowArmed() {
        ExpenseReminders.setDaily(app, true)
        // setDaily has just armed the first alarm. Clearing it means the single alarm counted
        // below is the one the receiver sets for tomorrow.
        alarms().clear()
        fire(ExpenseReminders.ACTION_DAILY)

        val nudge = posted().single()
        assertEquals(app.getString(R.string.ex_notif_daily_title), nudge.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(1, alarms().size)
    }

    @Test
    fun dayWithAnEntryIsLeftAlone() {
        record(app, 2_000)
        fire(ExpenseReminders.ACTION_DAILY)
        assertTrue(posted().isEmpty())
        // Switched off: nothing is armed again.
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun billDueTomorrowIsAnnounced() {
        ExpenseStore.addBill(app, Bill("b1", "Internet", 99_900, 1, false, ExCategory.BILLS,
            anchorDay = LocalDate.now().plusDays(1).toEpochDay()))
        // Due twenty days out, this bill should stay out of the notice. The title's count of 1
        // shows that only the Internet bill was taken.
        ExpenseStore.addBill(app, Bill("b2", "Insurance", 500_000, 1, false, ExCategory.BILLS,
            anchorDay = LocalDate.now().plusDays(20).toEpochDay()))
        fire(ExpenseReminders.ACTION_BILLS)

        val notice = posted().single()
        assertEquals(app.resources.getQuantityString(R.plurals.ex_notif_bills_title, 1, 1),
            notice.extras.getString(Notification.EXTRA_TITLE))
        val body = notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
        // Only the start of the body is pinned: the name, then the formatted amount. Whatever
        // follows the second separator is left unchecked.
        assertTrue(body, body.startsWith("Internet · ${Money.format(99_900, "INR")} · "))
    }
}
