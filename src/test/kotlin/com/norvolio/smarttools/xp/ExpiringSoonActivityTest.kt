/*
 * Tests the expiring-soon list, with items planted in ExpiryStore at day offsets from today. One
 * test opens the screen with an item id, as a dashboard link would. It checks the detail sheet
 * that shows at once and marks the item used. The other test snoozes an item for three days and
 * checks that it moves to its own group. It also checks that widening the window from 7 to 30 days
 * changes which groups appear.
 */
package com.norvolio.smarttools.xp

import android.content.Intent
import com.norvolio.smarttools.R
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.ExpiringSoonActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ExpiringSoonActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val today = LocalDate.now()

    /**
     * days may be negative: -2 makes an item two days past its expiry.
     */
    private fun item(id: String, name: String, category: XCategory, days: Long) =
        XItem(id, name, category, today.plusDays(days).toEpochDay())

    @Test
    fun opensTheDashboardsItemAndMarksItUsed() {
        ExpiryStore.add(app, item("milk", "Milk", XCategory.FOOD, -2))
        ExpiryStore.add(app, item("tv", "TV", XCategory.WARRANTY, 5))
        val activity = Robolectric.buildActivity(ExpiringSoonActivity::class.java,
            Intent(app, ExpiringSoonActivity::class.java).putExtra(ExpiringSoonActivity.EXTRA_ITEM_ID, "milk")).setup().get()

        // The item id in the intent makes the screen open that item's detail sheet on start, so
        // the sheet is the latest dialog.
        val sheet = ShadowDialog.getLatestDialog()
        val detail = sheet.window!!.decorView
        assertTrue(detail.shows(activity.getString(R.string.xp_detail_overdue_by, 2)))
        detail.tap(activity.getString(R.string.xp_detail_mark_used))

        // Marking the item used closes the sheet and archives the item with today's day. Milk then
        // drops from the list, leaving TV's cover ending in 5 days.
        assertFalse(sheet.isShowing)
        val milk = ExpiryStore.get(app, "milk")!!
        assertEquals(XOutcome.USED, milk.outcome)
        assertEquals(today.toEpochDay(), milk.archivedDay)
        val root = activity.window.decorView
        assertFalse(root.shows("Milk"))
        assertTrue(root.shows(activity.getString(R.string.xp_es_cover_ends_days, 5)))
    }

    @Test
    fun snoozedItemsWaitInTheirOwnGroupAndTheWindowWidens() {
        ExpiryStore.add(app, item("bread", "Bread", XCategory.FOOD, 2))
        ExpiryStore.add(app, item("pills", "Vitamins", XCategory.MEDICINE, 20))
        val activity = Robolectric.buildActivity(ExpiringSoonActivity::class.java).setup().get()
        val root = activity.window.decorView

        root.tap("Bread")
        // Snooze opens a second sheet of day choices. Picking 3 sets snoozeUntilDay to today plus
        // 3.
        ShadowDialog.getLatestDialog().window!!.decorView.tap(activity.getString(R.string.xp_detail_snooze))
        ShadowDialog.getLatestDialog().window!!.decorView.tap(activity.getString(R.string.xp_ai_snooze_days, 3))
        val until = today.plusDays(3)
        assertEquals(until.toEpochDay(), ExpiryStore.get(app, "bread")!!.snoozeUntilDay)
        assertTrue(root.shows(activity.getString(R.string.xp_soon_snoozed)))
        // The snooze-until date is shown as day, short month name, then year.
        assertTrue(root.shows(activity.getString(R.string.xp_detail_snoozed, until.format(DateTimeFormatter.ofPattern("d MMM yyyy")))))
        // With Bread snoozed nothing is left within a week; Vitamins (20 days) waits under "Coming up".
        assertTrue(root.shows(activity.getString(R.string.xp_soon_all_clear, 7)))
        assertTrue(root.shows(activity.getString(R.string.xp_soon_upcoming)))

        // Widening the window to 30 days brings Vitamins, due in 20 days, into the needing-action
        // group and removes the coming-up group.
        root.tap(activity.getString(R.string.xp_soon_next_days, 30))
        assertTrue(root.shows(activity.getString(R.string.xp_soon_needing_action)))
        assertFalse(root.shows(activity.getString(R.string.xp_soon_upcoming)))
    }
}
