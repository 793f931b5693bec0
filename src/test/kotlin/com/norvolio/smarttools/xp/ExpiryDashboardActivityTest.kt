/*
 * Drives the expiry dashboard through Robolectric with three seeded items: one two days overdue,
 * one due in five days and one ninety days out. The first test checks that the health summary
 * counts three, taps the expired tile to narrow the timeline to overdue items, opens one item and
 * reads the intent it starts, then clears the filter. The second test launches with a filter name
 * that matches nothing and expects the plain overview. Each test seeds ExpiryStore before building
 * the activity, so the items are in place when setup builds the screen.
 */
package com.norvolio.smarttools.xp

import android.content.Intent
import com.norvolio.smarttools.R
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.ExpiringSoonActivity
import com.norvolio.smarttools.tools.ExpiryDashboardActivity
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
class ExpiryDashboardActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Item dates are offsets from the real current date, so milk stays overdue and the passport
     * stays far off whatever day the test runs.
     */
    private val today = LocalDate.now()

    private fun seed() {
        ExpiryStore.add(app, XItem("milk", "Milk", XCategory.FOOD, today.minusDays(2).toEpochDay(), costMinor = 6_000, currency = "INR"))
        ExpiryStore.add(app, XItem("pills", "Aspirin", XCategory.MEDICINE, today.plusDays(5).toEpochDay()))
        ExpiryStore.add(app, XItem("pass", "Passport", XCategory.DOCUMENT, today.plusDays(90).toEpochDay()))
    }

    @Test
    fun overviewFiltersTheTimelineAndOpensAnItem() {
        seed()
        val activity = Robolectric.buildActivity(ExpiryDashboardActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertTrue(root.shows(activity.getString(R.string.xp_dash_health_sub, 3)))
        assertTrue(root.shows(activity.getString(R.string.xp_dash_action_queue)))
        root.tap(activity.getString(R.string.xp_ov_items_expired))
        // The banner names the overdue filter; milk, two days past, stays on screen and the
        // ninety-day passport drops out.
        assertTrue(root.shows(activity.getString(R.string.xp_dash_filtered, activity.getString(R.string.xp_dash_overdue))))
        assertTrue(root.shows("Milk"))
        assertFalse(root.shows("Passport"))

        root.tap("Milk")
        val opened = shadowOf(activity).nextStartedActivity
        // Opening a row leaves the dashboard for ExpiringSoonActivity and passes the item's id,
        // "milk", not its display name.
        assertEquals(ExpiringSoonActivity::class.java.name, opened.component?.className)
        assertEquals("milk", opened.getStringExtra(ExpiringSoonActivity.EXTRA_ITEM_ID))

        root.tap(activity.getString(R.string.xp_dash_show_all))
        assertTrue(root.shows("Passport"))
    }

    @Test
    fun anUnknownFilterFromTheLaunchFallsBackToTheOverview() {
        seed()
        val activity = Robolectric.buildActivity(ExpiryDashboardActivity::class.java,
            Intent(app, ExpiryDashboardActivity::class.java).putExtra(ExpiryDashboardActivity.EXTRA_FILTER, "STALE")).setup().get()
        val root = activity.window.decorView
        assertTrue(root.shows(activity.getString(R.string.xp_dash_health)))
        // The show-all control appears only while a filter is applied, so its absence shows that
        // "STALE" was dropped rather than applied.
        assertFalse(root.shows(activity.getString(R.string.xp_dash_show_all)))
    }
}
