/*
 * Checks the fuel-cost screen. With round trip on, the distance is doubled before litres and cost
 * are worked out, and the cost is logged to history on pause. The second test enters a valid
 * distance, then corrects it to a negative one, and expects an error, no total left on screen, and
 * nothing logged.
 */
package com.norvolio.smarttools.tools

import android.view.View
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.field
import com.norvolio.smarttools.fieldBox
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.util.Fmt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FuelActivityTest {

    @Test
    fun roundTripCostShowsAndIsLoggedOnLeaving() {
        val controller = Robolectric.buildActivity(FuelActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView

        root.field(activity.getString(R.string.calc_fuel_distance)).setText("120")
        root.field(activity.getString(R.string.calc_fuel_mileage)).setText("15")
        root.field(activity.getString(R.string.calc_fuel_price)).setText("100")
        (root.findText(activity.getString(R.string.calc_fuel_round_trip))!!.parent as View).performClick()

        // 2 × 120 km at 15 km/L is 16 L; at 100 a litre, 1,600.
        val cost = Fmt.money(activity, 1600.0)
        // The sub line pairs the 16 litres with 240 km, the doubled distance.
        assertTrue(root.shows(activity.getString(R.string.calc_fuel_sub, "16", "240")))
        assertTrue(root.shows(activity.getString(R.string.calc_fuel_l_value, "16")))
        // 6.67 is the cost per km: 1,600 / 240 = 6.666…, rounded.
        assertTrue(root.shows(Fmt.money(activity, 6.67)))

        controller.pause()
        val newest = HistoryStore.get(activity).entries().first()
        assertEquals("Fuel Cost Calculator", newest.toolId)
        // The summary keeps the one-way 120 km, although the logged cost covers the round trip.
        assertEquals("120 km · 15 km/L", newest.summary)
        assertEquals(cost, newest.result)
    }

    @Test
    fun distanceCorrectedToNegativeIsFlaggedAndClearsTheResult() {
        val controller = Robolectric.buildActivity(FuelActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        // The count is taken before any input, so the last check proves that pausing with an
        // invalid distance logs nothing.
        val logged = HistoryStore.get(activity).entries().size

        root.field(activity.getString(R.string.calc_fuel_mileage)).setText("15")
        root.field(activity.getString(R.string.calc_fuel_price)).setText("100")
        val distance = root.field(activity.getString(R.string.calc_fuel_distance))
        distance.setText("120")
        // The valid distance first puts a total on screen that the negative value must then
        // remove.
        assertTrue(root.shows(activity.getString(R.string.calc_fuel_total)))
        distance.setText("-5")

        assertTrue(root.fieldBox(activity.getString(R.string.calc_fuel_distance)).shows(activity.getString(R.string.err_positive)))
        // No total of the earlier distance stays on screen beside the error.
        assertFalse(root.shows(activity.getString(R.string.calc_fuel_total_cost)))
        assertFalse(root.shows(activity.getString(R.string.calc_fuel_total)))
        controller.pause()
        assertEquals(logged, HistoryStore.get(activity).entries().size)
    }
}
