package com.norvolio.smarttools.receiver

import android.app.AlarmManager
import android.content.Intent
import com.norvolio.smarttools.ex.ExpenseReminders
import com.norvolio.smarttools.hm.HomeMaintStore
import com.norvolio.smarttools.hm.MaintTask
import com.norvolio.smarttools.xp.ExpiryReminders
import com.norvolio.smarttools.xp.ExpiryStore
import com.norvolio.smarttools.xp.XCategory
import com.norvolio.smarttools.xp.XItem
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** After a reboot the reminders that are switched on are armed again. */
@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {

    private val app = RuntimeEnvironment.getApplication()
    private val alarmManager = app.getSystemService(AlarmManager::class.java)
    private val alarms = shadowOf(alarmManager)

    // The task store keeps one preferences object for the process, and every app start arms its
    // tasks, so each test starts and ends with no tasks.
    @Before @After
    fun clear() = HomeMaintStore.all(app).forEach { HomeMaintStore.delete(app, it.id) }

    /** A reboot forgets every alarm. */
    private fun reboot() {
        alarms.scheduledAlarms.forEach { alarm -> alarm.operation?.let(alarmManager::cancel) }
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
    }

    @Test
    fun aRebootArmsTheExpenseExpiryAndHomeMaintenanceRemindersAgain() {
        // A fresh install with nothing stored arms nothing at its start.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        ExpenseReminders.setDaily(app, true)
        ExpiryStore.add(app, XItem(id = "milk", name = "Milk", category = XCategory.FOOD, expiryDay = LocalDate.now().plusDays(2).toEpochDay()))
        HomeMaintStore.upsert(app, MaintTask(0, "Clean AC filter", 30, null, true, "", System.currentTimeMillis()))

        reboot()
        val actions = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.action }
        assertEquals(3, actions.size)
        assertTrue(ExpiryReminders.ACTION_DIGEST in actions)
    }

    @Test
    fun otherBroadcastsAndSwitchedOffRemindersArmNothing() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_TIME_CHANGED))
        reboot()
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
