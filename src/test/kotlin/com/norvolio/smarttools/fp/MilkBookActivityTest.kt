/*
 * Drives the milk book screen under Robolectric and checks what it saves, what it shows and what
 * it shares. Each test starts from an empty store set up by setUp and opens the activity. It then
 * works the screen through the shared tap and type helpers by visible label, and reads the records
 * back from FarmStore and FarmMath. The share test also reads the PDF written into the activity's
 * cache folder and searches it for text.
 */
package com.norvolio.smarttools.fp

import android.content.Intent
import com.norvolio.smarttools.R
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.MilkBookActivity
import com.norvolio.smarttools.util.Fmt
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MilkBookActivityTest {

    @Before
    fun setUp() {
        resetFarmStore()
        forgetFileProviderFolders()
    }

    private fun start() = Robolectric.buildActivity(MilkBookActivity::class.java).setup().get()

    @Test
    fun aDaysMilkIsBookedWithItsIncomeAndProfit() {
        val activity = start()
        activity.root.tap(activity.getString(R.string.fp_add_milk_button))
        activity.root.type(activity.getString(R.string.fp_litres), "12.5")
        activity.root.type(activity.getString(R.string.fp_rate_per_litre), "48")
        activity.root.type(activity.getString(R.string.fp_feed_cost), "150")
        // Worked numbers: 12.5 litres at 48 a litre gives 600 income, and taking away 150 of feed
        // leaves 450 profit. Both figures must show on screen before Save is tapped.
        assertTrue(activity.root.shows(Fmt.money(activity, 600L)))
        assertTrue(activity.root.shows(Fmt.money(activity, 450L)))
        activity.root.tap(activity.getString(R.string.fp_save))

        // single() also fails if the save wrote more than one entry, so this guards against
        // duplicates.
        val entry = FarmStore.milk(activity).single()
        assertEquals(12.5, entry.litres, 0.0)
        assertEquals(600L, entry.income)
        assertEquals(450L, entry.profit)
        assertTrue(activity.root.shows("12.5"))
        // The saved entry feeds FarmMath.milkIncome straight away.
        assertEquals(600L, FarmMath.milkIncome(activity))
    }

    @Test
    fun theMonthsReportIsSharedAndLastMonthKeepsItsOwnEntries() {
        // Setting day 1 and then stepping back one day gives the last day of the previous month,
        // whatever today's date is.
        val lastMonth = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.DAY_OF_MONTH, -1) }.timeInMillis
        FarmStore.upsertMilk(app, MilkEntry(0, lastMonth, 8.0, 50, 60))
        FarmStore.saveFarm(app, Farm("Green Acres"))
        val activity = start()
        // The only entry is from last month, so sharing this month's report gives the
        // nothing-to-share toast and no chooser.
        activity.root.tapLast(activity.getString(R.string.fp_share_report))
        assertEquals(activity.getString(R.string.fp_nothing_to_share), ShadowToast.getTextOfLatestToast())

        // Switching the period to last month brings the older entry into the list, labelled with
        // its date.
        activity.root.tap(activity.getString(R.string.fp_period_last_month))
        assertTrue(activity.root.shows(activity.dateLabel(lastMonth)))
        activity.root.tapLast(activity.getString(R.string.fp_share_report))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        // ISO-8859-1 maps each byte to one char, so PDF text operators such as "(Green Acres) Tj"
        // can be searched as plain strings.
        val pdf = String(File(activity.cacheDir, "shared/milk_report.pdf").readBytes(), Charsets.ISO_8859_1)
        assertTrue(pdf.contains("(Green Acres) Tj"))
        assertTrue(pdf.contains("(Net profit) Tj"))
    }

    @Test
    fun anEntryNeedsLitresAndARate() {
        val activity = start()
        activity.root.tap(activity.getString(R.string.fp_add_milk_button))
        activity.root.type(activity.getString(R.string.fp_litres), "10")
        // No rate was typed, so the save is refused with the positive-number error and the store
        // stays empty.
        activity.root.tap(activity.getString(R.string.fp_save))
        assertTrue(activity.root.shows(activity.getString(R.string.err_positive)))
        assertFalse(FarmStore.milk(activity).isNotEmpty())
    }
}
