/*
 * Checks the expiry hub's landing screen: its totals and next item, the warning shown when alerts
 * are off, and where each tile or header leads. Items go into ExpiryStore before the activity is
 * built. After each tap, the test reads the next started intent from the activity's shadow. An
 * empty store should show an intro and neither the tracked-items header nor the alerts-off
 * warning.
 */
package com.norvolio.smarttools.xp

import com.norvolio.smarttools.R
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.ExpiryDashboardActivity
import com.norvolio.smarttools.tools.ExpiringSoonActivity
import com.norvolio.smarttools.tools.ExpiryHubActivity
import com.norvolio.smarttools.tools.ReminderRulesActivity
import java.time.LocalDate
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
class ExpiryHubActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun hubSumsUpWarnsThatAlertsAreOffAndOpensTheFilteredDashboard() {
        val today = LocalDate.now()
        ExpiryStore.add(app, XItem("milk", "Milk", XCategory.FOOD, today.minusDays(1).toEpochDay()))
        ExpiryStore.add(app, XItem("pills", "Aspirin", XCategory.MEDICINE, today.plusDays(3).toEpochDay()))
        ExpiryStore.add(app, XItem("pass", "Passport", XCategory.DOCUMENT, today.plusDays(400).toEpochDay()))
        // Turning alerts off before launch is what makes the alerts-off warning appear on the hub.
        ExpiryStore.setAlertsEnabled(app, false)
        val activity = Robolectric.buildActivity(ExpiryHubActivity::class.java).setup().get()
        val root = activity.window.decorView

        // The hero's total, the Expiring Soon badge (overdue and this week) and the next item at a glance.
        assertTrue(root.shows("3"))
        // Two is milk, one day overdue, plus aspirin, due in three days; the passport, 400 days
        // out, falls outside the week.
        assertTrue(root.shows("2"))
        assertTrue(root.shows("Milk"))
        assertTrue(root.shows(activity.getString(R.string.xp_hub_alerts_off)))

        root.tap(activity.getString(R.string.xp_ov_items_expired))
        val dashboard = shadowOf(activity).nextStartedActivity
        assertEquals(ExpiryDashboardActivity::class.java.name, dashboard.component?.className)
        // The expired tile passes the dashboard its filter as the enum constant's name, under the
        // same EXTRA_FILTER key the dashboard reads at launch.
        assertEquals(ExpiryMath.Filter.EXPIRED.name, dashboard.getStringExtra(ExpiryDashboardActivity.EXTRA_FILTER))

        root.tap(activity.getString(R.string.xp_rules_title))
        // nextStartedActivity takes intents off the shadow's queue, so this reads only the intent
        // started by the rules tap.
        assertEquals(ReminderRulesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun tappingTheOverviewHeaderOpensExpiringSoon() {
        ExpiryStore.add(app, XItem("pills", "Aspirin", XCategory.MEDICINE, LocalDate.now().plusDays(3).toEpochDay()))
        val activity = Robolectric.buildActivity(ExpiryHubActivity::class.java).setup().get()
        activity.window.decorView.tap(activity.getString(R.string.xp_ov_items_tracked))
        assertEquals(ExpiringSoonActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun anEmptyTrackerIntroducesItselfWithoutTheHero() {
        val activity = Robolectric.buildActivity(ExpiryHubActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertTrue(root.shows(activity.getString(R.string.xp_hub_intro)))
        assertFalse(root.shows(activity.getString(R.string.xp_ov_items_tracked)))
        assertFalse(root.shows(activity.getString(R.string.xp_hub_alerts_off)))
    }
}
