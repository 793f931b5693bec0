/*
 * Feeds the battery health screen a sticky `ACTION_BATTERY_CHANGED` broadcast, sometimes with a
 * charge counter set on the shadow `BatteryManager`, then reads the rows it shows. The cases
 * covered are temperature and voltage formatting, a full capacity derived from the counter and the
 * level, grading against the design capacity, and no grade when no counter is reported. Opening
 * the screen must also log the level to `BatteryHistoryStore`. `rowValue` finds a label and reads
 * the last `TextView` in that label's parent.
 */
package com.norvolio.smarttools.dn

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.BatteryHistoryStore
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.BatteryHealthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryHealthActivityTest {

    private val context = RuntimeEnvironment.getApplication()

    /** The sticky broadcast the system keeps for the battery. */
    private fun battery(level: Int, status: Int, tenthsC: Int = 312, millivolts: Int = 4120) =
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, status)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsC).putExtra(BatteryManager.EXTRA_VOLTAGE, millivolts)
            .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"))

    /** The value shown beside the row labelled [label] (the row's last text). */
    private fun android.view.View.rowValue(label: String): String {
        // This assumes the label's direct parent is the row and the value is the row's last child.
        val row = findText(label)!!.parent as android.view.ViewGroup
        return (row.getChildAt(row.childCount - 1) as android.widget.TextView).text.toString()
    }

    @Test
    fun screenShowsTheBatteryReadingAndLogsItsLevel() {
        battery(level = 75, status = BatteryManager.BATTERY_STATUS_CHARGING)
        val manager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // The charge counter is in µAh. The screen scales it by the level to get a full capacity.
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3_000_000)

        val activity = Robolectric.buildActivity(BatteryHealthActivity::class.java).setup().get()
        // The main looper is idled so anything the screen posted while starting has run before the
        // reads.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        assertTrue(root.shows("75"))
        assertTrue(root.shows(activity.getString(R.string.bh_status_charging)))
        assertTrue(root.shows("31.2 °C"))
        assertTrue(root.shows("4.12 V"))
        // 3,000,000 µAh at 75 % is 4000 mAh when full.
        assertEquals("4000 mAh", root.rowValue(activity.getString(R.string.bh_capacity_now)))
        assertEquals("Li-ion", root.rowValue(activity.getString(R.string.bh_technology)))
        // The newest history entry's second value must be the level just broadcast.
        assertEquals(75, BatteryHistoryStore.get(activity).read().last().second)
    }

    @Test
    fun withoutAChargeCounterTheHealthIsNotGraded() {
        battery(level = 50, status = BatteryManager.BATTERY_STATUS_DISCHARGING)
        val activity = Robolectric.buildActivity(BatteryHealthActivity::class.java).setup().get()
        val root = activity.window.decorView
        val notReported = activity.getString(R.string.bh_not_reported)
        // A health of 0 % would grade the battery Poor; an unknown one is not graded at all.
        assertTrue(root.shows("—"))
        assertEquals(notReported, root.rowValue(activity.getString(R.string.bh_health_grade)))
        assertEquals(notReported, root.rowValue(activity.getString(R.string.bh_capacity_now)))
        assertTrue(root.shows(activity.getString(R.string.bh_status_discharging)))
        assertTrue(root.shows(activity.getString(R.string.bh_usage_unavailable)))
    }

    @Test
    fun capacityBelowDesignGradesTheBattery() {
        battery(level = 100, status = BatteryManager.BATTERY_STATUS_FULL)
        val manager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // 850,000 µAh at level 100 is 850 mAh when full.
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 850_000)
        val activity = Robolectric.buildActivity(BatteryHealthActivity::class.java).setup().get()
        val root = activity.window.decorView
        // The framework's default power profile gives a 1000 mAh design capacity: 850 of it is 85 %, Fair.
        assertEquals("1000 mAh", root.rowValue(activity.getString(R.string.bh_capacity_design)))
        assertTrue(root.shows("85%"))
        assertEquals("Fair", root.rowValue(activity.getString(R.string.bh_health_grade)))
    }
}
