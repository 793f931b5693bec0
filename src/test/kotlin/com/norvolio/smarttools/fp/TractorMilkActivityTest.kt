/*
 * Covers the tractor jobs screen: the this-month tile's layout, timed and area billing, durations
 * past midnight, validation, receipts, month folding with the paid filter, and the hub's quick-add
 * against the free cap. Tests open the screen through start and drive it by labels. They read jobs
 * back from FarmStore and owed totals from FarmMath, and each test starts from a cleared store.
 * The receipt test follows a PDF through the share chooser, the file-provider URI and the cache
 * file.
 */
package com.norvolio.smarttools.fp

import android.content.Intent
import com.norvolio.smarttools.R
import com.norvolio.smarttools.field
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.FarmHubActivity
import com.norvolio.smarttools.tools.TractorMilkActivity
import com.norvolio.smarttools.util.Fmt
import com.norvolio.smarttools.util.formatClock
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TractorMilkActivityTest {

    @Before
    fun setUp() {
        resetFarmStore()
        forgetFileProviderFolders()
    }

    /**
     * A null intent builds the activity with its default launch intent; otherwise the given
     * intent, such as a quick-add, is used.
     */
    private fun start(intent: Intent? = null): TractorMilkActivity {
        val builder = if (intent == null) Robolectric.buildActivity(TractorMilkActivity::class.java)
        else Robolectric.buildActivity(TractorMilkActivity::class.java, intent)
        return builder.setup().get()
    }

    /** A timed job saved from 8:00 to 10:30 at 400 an hour, unpaid. */
    private fun TractorMilkActivity.addTimedJob(customer: String) {
        // Worked number: 8:00 to 10:30 is 150 minutes, which is 2.5 hours at 400 an hour, a charge
        // of 1000.
        root.type(getString(R.string.fp_customer), customer)
        root.tap(getString(R.string.fp_start_time))
        answerTime(8, 0)
        root.tap(getString(R.string.fp_end_time))
        answerTime(10, 30)
        root.type(getString(R.string.tractor_rate_per_hour), "400")
        root.tap(getString(R.string.fp_save))
    }

    /** As the start command shows it, where the scroll view stretches the short list to fill the screen. */
    @Test
    @Config(qualifiers = "w360dp-h740dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theThisMonthTileIsAsTallAsItsFigures() {
        // Native graphics and a fixed phone screen give the layout real pixel sizes for the height
        // check.
        val activity = start()
        val label = activity.root.findText(activity.getString(R.string.fp_period_this_month))!!
        val tile = label.parent as android.view.View
        // As tall as its figure and label: no taller.
        assertEquals(label.bottom + tile.paddingBottom, tile.height)
    }

    @Test
    fun aTimedJobIsBilledForItsHoursAndOwedUntilPaid() {
        val activity = start()
        activity.root.tap(activity.getString(R.string.fp_add_first_job))
        activity.addTimedJob("Ravi")

        val job = FarmStore.tractorJobs(activity).single()
        // Start and end are stored as minutes of the day: 480 and 630.
        assertEquals(8 * 60, job.startMinute)
        assertEquals(10 * 60 + 30, job.endMinute)
        assertEquals(1000L, job.charge)
        assertFalse(job.paid)
        assertTrue(activity.root.shows("Ravi"))
        // An unpaid job counts its full charge as pending.
        assertEquals(1000L, FarmMath.pendingTractorAmount(activity))

        // The row's pill marks it paid.
        activity.root.tapLast(activity.getString(R.string.fp_unpaid))
        // Once paid, the job leaves the pending total, which drops to 0.
        assertTrue(FarmStore.tractorJobs(activity).single().paid)
        assertEquals(0L, FarmMath.pendingTractorAmount(activity))
    }

    @Test
    fun anAreaJobIsBilledByAcres() {
        val activity = start()
        activity.root.tap(activity.getString(R.string.fp_add_first_job))
        activity.root.tap(activity.getString(R.string.fp_by_area))
        activity.root.type(activity.getString(R.string.fp_area_worked), "2.5")
        activity.root.type(activity.getString(R.string.fp_rate_per_acre), "300")
        // Worked number: 2.5 acres at 300 an acre is 750, shown before saving.
        assertTrue(activity.root.shows(Fmt.money(activity, 750L)))
        activity.root.tap(activity.getString(R.string.fp_save))

        val job = FarmStore.tractorJobs(activity).single()
        assertEquals(TractorBillingMode.AREA, job.billingMode)
        assertEquals(750L, job.charge)
    }

    @Test
    fun typedDurationMovesTheEndAndAJobMayRunPastMidnight() {
        val activity = start()
        activity.root.tap(activity.getString(R.string.fp_add_first_job))
        activity.root.tap(activity.getString(R.string.fp_start_time))
        // 22:00 is minute 1320 of the day.
        answerTime(22, 0)
        // The new job's one hour moves with the start.
        assertTrue(activity.root.shows(activity.formatClock(23 * 60)))
        assertEquals("1", activity.root.field(activity.getString(R.string.tractor_hours)).text.toString())
        // Typing 3 hours 15 minutes makes 195 minutes. 1320 + 195 = 1515, which is past 1440, so
        // the end wraps to minute 75, 01:15, marked next day.
        activity.root.type(activity.getString(R.string.tractor_hours), "3")
        activity.root.type(activity.getString(R.string.tractor_minutes), "15")
        assertTrue(activity.root.shows(activity.formatClock(75) + " " + activity.getString(R.string.fp_next_day)))
        activity.root.type(activity.getString(R.string.tractor_rate_per_hour), "100")
        activity.root.tap(activity.getString(R.string.fp_save))

        val job = FarmStore.tractorJobs(activity).single()
        assertEquals(75, job.endMinute)
        assertEquals(195, job.durationMinutes)
        // The end is kept as minute 75 and the duration as 195 on their own, so the wrap loses no
        // time; 195 minutes at 100 an hour is 325.
        assertEquals(325L, job.charge)
    }

    @Test
    fun aJobWithoutRateOrTimeIsNotSaved() {
        val activity = start()
        activity.root.tap(activity.getString(R.string.fp_add_first_job))
        activity.root.type(activity.getString(R.string.tractor_hours), "0")
        activity.root.type(activity.getString(R.string.tractor_minutes), "0")
        activity.root.tap(activity.getString(R.string.fp_save))
        // A zero duration is caught first, with a toast, before the rate is looked at.
        assertEquals(activity.getString(R.string.fp_duration_required), ShadowToast.getTextOfLatestToast())
        activity.root.type(activity.getString(R.string.tractor_hours), "2")
        activity.root.tap(activity.getString(R.string.fp_save))
        // With 2 hours typed, the missing rate now gives the positive-number error, and neither
        // save stored a job.
        assertTrue(activity.root.shows(activity.getString(R.string.err_positive)))
        assertTrue(FarmStore.tractorJobs(activity).isEmpty())
    }

    @Test
    fun aSavedJobSharesItsReceiptAndIsDeletedOnlyWhenConfirmed() {
        // A fixed date keeps the job in a known month, whatever today is.
        val day = Calendar.getInstance().apply { set(2025, Calendar.MARCH, 14) }.timeInMillis
        // upsertTractorJob returns the stored job, whose id names the receipt file.
        val job = FarmStore.upsertTractorJob(app, TractorJob(0, "Ravi", day, 480, 600, 500, paid = true))
        val activity = start()
        activity.root.tap("Ravi")
        activity.root.tap(activity.getString(R.string.fp_share_receipt))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, which carries the PDF as its stream extra.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        // The URI maps the cache path shared/receipt_<id>.pdf through the app's file provider
        // authority.
        assertEquals("content://com.norvolio.smarttools.fileprovider/cache/shared/receipt_${job.id}.pdf", uri.toString())
        val pdf = String(java.io.File(activity.cacheDir, "shared/receipt_${job.id}.pdf").readBytes(), Charsets.ISO_8859_1)
        // The file is read as ISO-8859-1, so each byte becomes one char. It must open with the PDF
        // header and carry the customer and PAID as text operators.
        assertTrue(pdf.startsWith("%PDF"))
        assertTrue(pdf.contains("(Ravi) Tj") && pdf.contains("(PAID) Tj"))

        activity.root.tap(activity.getString(R.string.fp_delete))
        confirmAlert()
        assertTrue(FarmStore.tractorJobs(activity).isEmpty())
        // With its only job deleted, the list falls back to its empty state.
        assertTrue(activity.root.shows(activity.getString(R.string.fp_jobs_empty_title)))
    }

    @Test
    fun monthsFoldAndTheFilterKeepsOnlyPaidJobs() {
        val march = Calendar.getInstance().apply { set(2025, Calendar.MARCH, 14) }.timeInMillis
        FarmStore.upsertTractorJob(app, TractorJob(0, "Ravi", march, 480, 600, 500, paid = true))
        FarmStore.upsertTractorJob(app, TractorJob(0, "Sita", march, 600, 660, 500, paid = false))
        val activity = start()
        assertTrue(activity.root.shows("Sita"))
        // Both jobs fall in March 2025. Tapping the open header (▾) folds the month and hides its
        // rows.
        activity.root.tap("▾  March 2025")
        assertFalse(activity.root.shows("Sita"))
        // The closed header (▸) opens the month again before the paid filter is chosen.
        activity.root.tap("▸  March 2025")
        activity.root.tap(activity.getString(R.string.fp_paid))
        assertTrue(activity.root.shows("Ravi"))
        // The paid filter keeps Ravi's paid job and hides Sita's unpaid one.
        assertFalse(activity.root.shows("Sita"))
    }

    @Test
    fun theHubsQuickAddOpensANewJobUnlessTheFreeCapIsReached() {
        val quickAdd = Intent(app, TractorMilkActivity::class.java)
            .putExtra(FarmHubActivity.EXTRA_QUICK_ADD, FarmHubActivity.QUICK_ADD_TRACTOR)
        val open = start(quickAdd)
        // Below the cap, the quick-add opens the job editor with its start time field.
        assertTrue(open.root.shows(open.getString(R.string.fp_start_time)))

        // The store is cleared mid-test, so the cap is reached only through the milk entries added
        // next.
        resetFarmStore()
        // Milk entries fill the shared limit, so a tractor quick-add is blocked too.
        repeat(FarmStore.FREE_MAX_RECORDS) { FarmStore.upsertMilk(open, MilkEntry(0, 1L, 1.0, 1, 0)) }
        val capped = start(quickAdd)
        assertFalse(capped.root.shows(capped.getString(R.string.fp_start_time)))
        // The unlock sheet is shown instead of the editor.
        assertTrue(latestDialogRoot().shows(capped.getString(R.string.fp_unlock_title)))
    }
}
