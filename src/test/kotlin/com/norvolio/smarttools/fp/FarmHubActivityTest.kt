/*
 * Robolectric tests for the farm hub screen. One test seeds one record of each kind dated now and
 * checks that the hub shows their figures and the upcoming reminder, then checks that the
 * quick-add sheet opens the chosen editor. The other test taps cards and a reminder row and reads
 * the started intents. resetFarmStore clears the cached store before each test.
 */
package com.norvolio.smarttools.fp

import com.norvolio.smarttools.R
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.FarmHubActivity
import com.norvolio.smarttools.tools.MilkBookActivity
import com.norvolio.smarttools.tools.MyCropsActivity
import com.norvolio.smarttools.tools.TodaysWorkActivity
import com.norvolio.smarttools.tools.TractorMilkActivity
import com.norvolio.smarttools.util.Fmt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FarmHubActivityTest {

    @Before
    fun setUp() = resetFarmStore()

    /**
     * One day in milliseconds, used to date reminders a day either side of now.
     */
    private val day = 24L * 60 * 60 * 1000

    @Test
    fun theHubSumsUpTheFarmAndQuickAddOpensTheChosenEditor() {
        val now = System.currentTimeMillis()
        FarmStore.upsertWork(app, WorkEntry(0, WorkType.WATERING, 0, now, "Mohan", 200))
        FarmStore.upsertExpense(app, FarmExpense(0, FarmExpenseCat.SEED, 0, 1500, now, "", ""))
        FarmStore.upsertSale(app, YieldSale(0, 0, 4, 100.0, "Mandi", 20, now, SaleStatus.PENDING))
        // 10 litres at 45 gives an income of 450, one of the figures checked below.
        FarmStore.upsertMilk(app, MilkEntry(0, now, 10.0, 45, 100))
        FarmStore.upsertTractorJob(app, TractorJob(0, "Ravi", now, 480, 600, 600, paid = false))
        FarmStore.upsertReminder(app, FarmReminder(0, ReminderType.SPRAY, "Spray the cotton", 0, now + day, notify = true, done = false))

        val hub = Robolectric.buildActivity(FarmHubActivity::class.java).setup().get()
        listOf(Fmt.money(hub, 1500L), Fmt.money(hub, 2000L), Fmt.money(hub, 450L), Fmt.money(hub, 1200L), "Spray the cotton")
            .forEach { assertTrue(it, hub.root.shows(it)) }

        hub.root.tap(hub.getString(R.string.fp_add))
        latestDialogRoot().tap(hub.getString(R.string.fp_add_milk))
        val next = shadowOf(hub).nextStartedActivity
        assertEquals(MilkBookActivity::class.java.name, next.component?.className)
        // The editor learns which form to open from the EXTRA_QUICK_ADD extra.
        assertEquals(FarmHubActivity.QUICK_ADD_MILK, next.getStringExtra(FarmHubActivity.EXTRA_QUICK_ADD))
    }

    @Test
    fun cardsAndReminderRowsOpenTheirScreens() {
        FarmStore.upsertReminder(app, FarmReminder(0, ReminderType.LOAN, "Pay the bank", 0,
            System.currentTimeMillis() - day, notify = true, done = false))
        val hub = Robolectric.buildActivity(FarmHubActivity::class.java).setup().get()
        mapOf(
            hub.getString(R.string.fp_card_crops) to MyCropsActivity::class.java,
            hub.getString(R.string.fp_card_tractor) to TractorMilkActivity::class.java,
            "Pay the bank" to TodaysWorkActivity::class.java,
        ).forEach { (text, screen) ->
            hub.root.tap(text)
            // nextStartedActivity removes the intent it returns, so each iteration reads only the
            // screen its own tap started.
            assertEquals(screen.name, shadowOf(hub).nextStartedActivity.component?.className)
        }
    }
}
