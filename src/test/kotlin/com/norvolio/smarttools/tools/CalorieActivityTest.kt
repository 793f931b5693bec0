/*
 * Checks the calorie screen: maintenance calories and their BMR and 500-below figures for metric
 * input, the history entry written on pause, imperial heights read as inches, and a negative
 * weight that clears every result. Each test first sets the app-wide unit system on the
 * application, because the fields and the arithmetic depend on it.
 */
package com.norvolio.smarttools.tools

import android.view.ViewGroup
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.AppUnits
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.field
import com.norvolio.smarttools.fieldBox
import com.norvolio.smarttools.shows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CalorieActivityTest {

    @Test
    fun maintenanceCaloriesShowAndAreLoggedOnLeaving() {
        // The unit system is applied before the activity is built, so the screen opens already in
        // metric.
        AppUnits.applySystem(RuntimeEnvironment.getApplication(), "metric")
        val controller = Robolectric.buildActivity(CalorieActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView

        root.field(activity.getString(R.string.calc_cal_age)).setText("30")
        root.field(activity.getString(R.string.calc_c_height)).setText("175")
        root.field(activity.getString(R.string.calc_c_weight)).setText("70")

        // Male: 10 × 70 + 6.25 × 175 − 5 × 30 + 5 = 1,648.75 BMR; moderate activity × 1.55 = 2,555.6.
        assertTrue(root.shows("2,556"))
        assertTrue(root.shows(activity.getString(R.string.calc_cal_bmr_sub, "1,649")))
        // 2,056 is 500 kcal below the unrounded maintenance figure: 2,555.6 − 500 = 2,055.6,
        // rounded.
        assertTrue(root.shows(activity.getString(R.string.calc_cal_kcal_value, "2,056")))

        controller.pause()
        val newest = HistoryStore.get(activity).entries().first()
        assertEquals("Calorie Calculator", newest.toolId)
        assertEquals("2,556 kcal", newest.result)
    }

    @Test
    fun imperialHeightIsAskedInTheInchesItIsReadAs() {
        // Imperial is applied before building, so the height field opens with an inch suffix and
        // weights are read in pounds.
        AppUnits.applySystem(RuntimeEnvironment.getApplication(), "imperial")
        val activity = Robolectric.buildActivity(CalorieActivity::class.java).setup().get()
        val root = activity.window.decorView

        val height = root.field(activity.getString(R.string.calc_c_height))
        // The unit suffix sits in the same parent as the height field, so finding "in" there shows
        // that heights are asked in inches.
        assertTrue((height.parent as ViewGroup).shows("in"))

        root.field(activity.getString(R.string.calc_cal_age)).setText("30")
        height.setText("69")
        root.field(activity.getString(R.string.calc_c_weight)).setText("154")
        // 69 in = 175.26 cm and 154 lb = 69.85 kg: BMR 1,648.9, maintenance 2,555.8.
        assertTrue(root.shows("2,556"))
    }

    @Test
    fun negativeWeightIsFlaggedAndClearsTheResult() {
        AppUnits.applySystem(RuntimeEnvironment.getApplication(), "metric")
        val controller = Robolectric.buildActivity(CalorieActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        // The count is taken before any input, so the final check proves that pausing with an
        // invalid weight logs nothing.
        val logged = HistoryStore.get(activity).entries().size

        root.field(activity.getString(R.string.calc_cal_age)).setText("30")
        root.field(activity.getString(R.string.calc_c_height)).setText("175")
        val weight = root.field(activity.getString(R.string.calc_c_weight))
        // A valid weight comes first, so a result is on screen that the negative value must then
        // clear.
        weight.setText("70")
        weight.setText("-70")

        assertTrue(root.fieldBox(activity.getString(R.string.calc_c_weight)).shows(activity.getString(R.string.err_positive)))
        // Both the maintenance label and the 500-below value must be gone, not just the headline
        // number.
        assertFalse(root.shows(activity.getString(R.string.calc_cal_maintenance)))
        assertFalse(root.shows(activity.getString(R.string.calc_cal_kcal_value, "2,056")))
        controller.pause()
        assertEquals(logged, HistoryStore.get(activity).entries().size)
    }
}
