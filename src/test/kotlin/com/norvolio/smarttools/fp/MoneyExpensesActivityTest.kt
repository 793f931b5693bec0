/*
 * Exercises the expense and sale ledger screen: logging an expense with a bill photo, dropping
 * photos left unsaved, valuing a sale, rejecting an empty amount and blocking adds at the free
 * record cap. start can pass a quick-add mode through the hub's extra, so the screen opens
 * straight on an editor. attachBill answers the photo picker with a PNG from the test resources.
 * Pro.photosUsed is the count the tests read to see whether a photo was kept or dropped, and every
 * test begins from a store cleared by resetFarmStore.
 */
package com.norvolio.smarttools.fp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Pro
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.FarmHubActivity
import com.norvolio.smarttools.tools.MoneyExpensesActivity
import com.norvolio.smarttools.util.Fmt
import java.io.File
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
class MoneyExpensesActivityTest {

    @Before
    fun setUp() = resetFarmStore()

    /**
     * With no mode the intent carries no quick-add extra, so the screen opens on its list; the cap
     * test relies on this.
     */
    private fun start(mode: String? = null): MoneyExpensesActivity {
        val intent = Intent(app, MoneyExpensesActivity::class.java)
        mode?.let { intent.putExtra(FarmHubActivity.EXTRA_QUICK_ADD, it) }
        return Robolectric.buildActivity(MoneyExpensesActivity::class.java, intent).setup().get()
    }

    /** Taps attach and answers the photo picker with a small bill image. */
    private fun MoneyExpensesActivity.attachBill() {
        root.tap(getString(R.string.fp_attach_photo))
        // The bill is read from the test resources and copied into the cache folder, so the picker
        // result can point at a real file URI.
        val bytes = MoneyExpensesActivityTest::class.java.getResourceAsStream("/fp/bill.png")!!.readBytes()
        val bill = File(cacheDir, "bill.png").apply { writeBytes(bytes) }
        // Takes the picker launch that the attach tap started; its intent is needed to route the
        // result back to that request.
        val picker = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(bill)))
        // Lets queued main-looper work run, so the picked photo is handled before the caller
        // asserts.
        idle()
    }

    @Test
    fun anExpenseIsLoggedWithAPhotoOfItsBill() {
        val activity = start(FarmHubActivity.QUICK_ADD_EXPENSE)
        activity.root.tap(activity.getString(R.string.fp_cat_diesel))
        activity.root.type(activity.getString(R.string.fp_amount), "1200")
        activity.attachBill()
        assertTrue(activity.root.shows(activity.getString(R.string.fp_remove_photo)))
        activity.root.tap(activity.getString(R.string.fp_save))

        val expense = FarmStore.expenses(activity).single()
        assertEquals(FarmExpenseCat.DIESEL, expense.category)
        assertEquals(1200L, expense.amount)
        // The stored path must point at an existing file after the save.
        assertTrue(File(expense.photoPath).isFile)
        // One attached and saved photo counts once toward Pro's photo count.
        assertEquals(1, Pro.photosUsed(activity))
        assertTrue(activity.root.shows(Fmt.money(activity, 1200L)))
        assertTrue(activity.root.shows(activity.getString(R.string.fp_photo)))
    }

    @Test
    fun anExpenseLeftUnsavedDropsItsPhotoAndBackReturnsToTheList() {
        val activity = start(FarmHubActivity.QUICK_ADD_EXPENSE)
        activity.attachBill()
        assertEquals(1, Pro.photosUsed(activity))
        // The first back leaves the editor without saving.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // Leaving without saving drops the photo: the count goes back from 1 to 0 and no expense
        // is stored.
        assertEquals(0, Pro.photosUsed(activity))
        assertTrue(FarmStore.expenses(activity).isEmpty())
        // Back from the editor came to the list; back from the list leaves the screen.
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aNewPhotoLeftUnsavedOnASavedExpenseKeepsItsOwnPhoto() {
        val activity = start(FarmHubActivity.QUICK_ADD_EXPENSE)
        activity.root.type(activity.getString(R.string.fp_amount), "1200")
        activity.attachBill()
        activity.root.tap(activity.getString(R.string.fp_save))
        // Keeps the saved photo's path, to compare after the edit that is left unsaved.
        val saved = FarmStore.expenses(activity).single().photoPath

        activity.root.tap(activity.getString(R.string.fp_cat_seed))
        // The old photo is removed and a new one attached, then back is pressed without saving;
        // the saved record must keep its path, and the file must still exist.
        activity.root.tap(activity.getString(R.string.fp_remove_photo))
        activity.attachBill()
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(saved, FarmStore.expenses(activity).single().photoPath)
        assertTrue(File(saved).isFile)
    }

    @Test
    fun aSaleIsValuedByWeightAndCountsAsDueUntilReceived() {
        val activity = start(FarmHubActivity.QUICK_ADD_SALE)
        activity.root.type(activity.getString(R.string.fp_bags), "5")
        activity.root.type(activity.getString(R.string.fp_weight), "250")
        activity.root.type(activity.getString(R.string.fp_price_per_kg), "24")
        activity.root.type(activity.getString(R.string.fp_buyer), "Mandi")
        // The value is weight times price: 250 kg at 24 a kg is 6000. The 5 bags take no part in
        // the sum.
        assertTrue(activity.root.shows(Fmt.money(activity, 6000L)))
        activity.root.tap(activity.getString(R.string.fp_save))

        val sale = FarmStore.sales(activity).single()
        assertEquals(SaleStatus.PENDING, sale.status)
        // A sale still pending already counts in FarmMath.harvestIncome.
        assertEquals(6000L, FarmMath.harvestIncome(activity))
        assertTrue(activity.root.shows(activity.getString(R.string.fp_pending)))

        // Tapping the buyer's name opens the saved sale for editing, where its status is set to
        // received.
        activity.root.tap("Mandi")
        activity.root.tap(activity.getString(R.string.fp_received))
        activity.root.tap(activity.getString(R.string.fp_save))
        assertEquals(SaleStatus.RECEIVED, FarmStore.sales(activity).single().status)
    }

    @Test
    fun anExpenseNeedsAnAmount() {
        val activity = start(FarmHubActivity.QUICK_ADD_EXPENSE)
        // With no amount typed, the save shows the positive-number error and stores nothing.
        activity.root.tap(activity.getString(R.string.fp_save))
        assertTrue(activity.root.shows(activity.getString(R.string.err_positive)))
        assertTrue(FarmStore.expenses(activity).isEmpty())
    }

    @Test
    fun atTheFreeCapTheRewardSheetIsOfferedAndWithoutAnAdNothingIsUnlocked() {
        // The cap is reached with work entries, not expenses, so records of different kinds count
        // toward one shared limit.
        repeat(FarmStore.FREE_MAX_RECORDS) { FarmStore.upsertWork(app, WorkEntry(0, WorkType.OTHER, 0, 1L, "", 0)) }
        val activity = start()
        activity.root.tap(activity.getString(R.string.fp_add_expense_button))
        val sheet = latestDialogRoot()
        // The sheet body is formatted with FarmStore.REWARD_BATCH.
        assertTrue(sheet.shows(activity.getString(R.string.fp_unlock_body, FarmStore.REWARD_BATCH)))
        sheet.tap(activity.getString(R.string.fp_unlock_watch))
        // Under the test runner no ad is ready, so choosing to watch only shows the loading toast.
        assertEquals(activity.getString(R.string.fp_unlock_ad_loading), ShadowToast.getTextOfLatestToast())
        sheet.tap(activity.getString(R.string.fp_unlock_later))

        // Choosing later unlocks nothing: the reward unlock count stays 0, there is still no room
        // to add, and the expense editor with its amount field never opened.
        assertEquals(0, FarmStore.rewardUnlocks(activity))
        assertFalse(FarmStore.canAddMore(activity))
        assertFalse(activity.root.shows(activity.getString(R.string.fp_amount)))
    }
}
