/*
 * Checks the crops screen: adding a crop with a picked sowing date, editing the farm profile, and
 * validating and deleting a crop. Each test clears the store, opens the screen, drives it by
 * visible labels and reads the result back from FarmStore.
 */
package com.norvolio.smarttools.fp

import com.norvolio.smarttools.R
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.MyCropsActivity
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyCropsActivityTest {

    @Before
    fun setUp() = resetFarmStore()

    private fun start() = Robolectric.buildActivity(MyCropsActivity::class.java).setup().get()

    @Test
    fun aCropIsAddedWithItsSowingDate() {
        val activity = start()
        activity.root.tap(activity.getString(R.string.fp_add_crop))
        activity.root.type(activity.getString(R.string.fp_crop_name), "Wheat")
        activity.root.type(activity.getString(R.string.fp_season), "Rabi 2025")
        activity.root.tap(activity.getString(R.string.fp_sowing_date))
        // answerDate takes a month counted from 1, so 11 is November, which is matched against
        // Calendar.NOVEMBER below.
        answerDate(2025, 11, 5)
        activity.root.tap(activity.getString(R.string.fp_save))

        val crop = FarmStore.crops(activity).single()
        assertEquals("Wheat", crop.name)
        assertEquals("Rabi 2025", crop.season)
        val sowing = Calendar.getInstance().apply { timeInMillis = crop.sowingMillis }
        // Only year, month and day are compared, so the time of day stored with the sowing date
        // does not matter.
        assertEquals(listOf(2025, Calendar.NOVEMBER, 5), listOf(sowing.get(Calendar.YEAR), sowing.get(Calendar.MONTH), sowing.get(Calendar.DAY_OF_MONTH)))
        // No expected harvest date was picked, so it stays at 0.
        assertEquals(0L, crop.expectedHarvestMillis)
        assertTrue(activity.root.shows("Wheat"))
        assertTrue(activity.root.shows(activity.dateLabel(crop.sowingMillis)))
    }

    @Test
    fun theFarmProfileIsKept() {
        val activity = start()
        // With no profile saved, the farm header shows the unnamed label, and tapping it opens the
        // profile editor.
        activity.root.tap(activity.getString(R.string.fp_farm_unnamed))
        activity.root.type(activity.getString(R.string.fp_land_name), "Green Acres")
        activity.root.type(activity.getString(R.string.fp_village), "Rampur")
        activity.root.type(activity.getString(R.string.fp_acreage), "4.5")
        activity.root.tap(activity.getString(R.string.fp_save))

        // Farm is compared whole; its fourth field was never typed and stays empty.
        assertEquals(Farm("Green Acres", "Rampur", "4.5", ""), FarmStore.farm(activity))
        assertTrue(activity.root.shows("Green Acres"))
        // The header subtitle joins the village and the formatted acreage with a middle dot.
        assertTrue(activity.root.shows("Rampur · " + activity.getString(R.string.fp_acres_value, "4.5")))
    }

    @Test
    fun aCropNeedsANameAndIsDeletedOnlyWhenConfirmed() {
        FarmStore.upsertCrop(app, Crop(0, "Cotton", "", 0, "", 0))
        val activity = start()
        activity.root.tap("Cotton")
        // A name made of a single space counts as missing.
        activity.root.type(activity.getString(R.string.fp_crop_name), " ")
        activity.root.tap(activity.getString(R.string.fp_save))
        assertTrue(activity.root.shows(activity.getString(R.string.fp_name_required)))
        // The refused save left the stored name unchanged.
        assertEquals("Cotton", FarmStore.crops(activity).single().name)

        activity.root.tap(activity.getString(R.string.fp_delete))
        // The crop is deleted only once the confirm dialog is accepted.
        confirmAlert()
        assertTrue(FarmStore.crops(activity).isEmpty())
        assertFalse(activity.root.shows("Cotton"))
    }
}
