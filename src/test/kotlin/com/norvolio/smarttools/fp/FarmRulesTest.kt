/*
 * Robolectric tests for the farm rules behind the screens: which work counts as today's, which
 * reminders are upcoming, how the free record cap grows with rewards and lifts for Pro, and how
 * stored milk and sale entries without amounts are read. resetFarmStore runs before each test. The
 * JSON test also calls it to force the store to reload after writing raw preferences.
 */
package com.norvolio.smarttools.fp

import android.content.Context
import com.norvolio.smarttools.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The farm figures and the free record cap the farm screens rest on. */
@RunWith(RobolectricTestRunner::class)
class FarmRulesTest {

    @Before
    fun setUp() = resetFarmStore()

    private val day = 24L * 60 * 60 * 1000

    @Test
    fun todaysWorkIsOnlyWorkDatedToday() {
        val today = FarmMath.startOfDay(System.currentTimeMillis())
        // 30 hours on is tomorrow however long today is.
        val tomorrow = FarmMath.startOfDay(today + 30 * 60 * 60 * 1000L)
        // Only today and tomorrow − 1 fall within today; the list comes back newest first.
        listOf(today - 1, today, tomorrow - 1, tomorrow).forEach {
            FarmStore.upsertWork(app, WorkEntry(0, WorkType.OTHER, 0, it, "", 0))
        }
        assertEquals(listOf(tomorrow - 1, today), FarmMath.todaysWork(app).map { it.dateMillis })
    }

    @Test
    fun upcomingRemindersKeepOverdueOnesAndLeaveOutDoneAndLaterOnes() {
        val now = System.currentTimeMillis()
        fun add(title: String, due: Long, done: Boolean = false) =
            FarmStore.upsertReminder(app, FarmReminder(0, ReminderType.OTHER, title, 0, due, notify = true, done = done))
        add("overdue", now - 5 * day)
        add("soon", now + 2 * day)
        add("done", now + day, done = true)
        add("later", now + 4 * day)
        // The window is 3 days: the overdue reminder stays, the done one and the one 4 days away
        // drop out.
        assertEquals(listOf("overdue", "soon"), FarmMath.upcomingReminders(app, 3).map { it.title })
    }

    @Test
    fun theFreeCapRisesByABatchForEachRewardAndProHasNone() {
        repeat(FarmStore.FREE_MAX_RECORDS) { FarmStore.upsertMilk(app, MilkEntry(0, 1L, 1.0, 1, 0)) }
        assertFalse(FarmStore.canAddMore(app))
        FarmStore.grantRewardedUnlock(app)
        assertTrue(FarmStore.canAddMore(app))
        // After one reward, REWARD_BATCH − 1 sales leave exactly one free slot.
        repeat(FarmStore.REWARD_BATCH - 1) { FarmStore.upsertSale(app, YieldSale(0, 0, 1, 1.0, "", 1, 1L, SaleStatus.PENDING)) }
        // Crops and the farm profile are not records under the cap.
        FarmStore.upsertCrop(app, Crop(0, "Wheat", "", 0, "", 0))
        FarmStore.saveFarm(app, Farm("Green Acres"))
        assertTrue(FarmStore.canAddMore(app))
        // This work entry takes the last slot, so adding more is refused again.
        FarmStore.upsertWork(app, WorkEntry(0, WorkType.OTHER, 0, 1L, "", 0))
        assertFalse(FarmStore.canAddMore(app))

        Prefs.get(app).isPro = true
        assertTrue(FarmStore.canAddMore(app))
    }

    @Test
    fun milkAndSalesStoredWithoutTheirAmountsReadAsNothing() {
        val file = app.getSharedPreferences("farm_ledger", Context.MODE_PRIVATE)
        file.edit().putString("milk", """[{"id":1,"date":5,"rate":50,"feed":20}]""")
            .putString("sales", """[{"id":2,"cropId":0,"bags":3,"buyer":"Mandi","price":30,"date":5}]""").commit()
        // Clears the cached store so the next read parses the raw JSON written above.
        resetFarmStore()

        val milk = FarmStore.milk(app).single()
        assertEquals(0.0, milk.litres, 0.0)
        // 0 litres × 50 − 20 feed gives −20.
        assertEquals(-20L, milk.profit)
        assertEquals(0L, FarmMath.harvestIncome(app))
    }

    @Test
    fun milkIncomeRoundsToAWholeAmount() {
        // 12.5 × 50 = 625.
        assertEquals(625L, MilkEntry(0, 0, 12.5, 50, 0).income)
    }
}
