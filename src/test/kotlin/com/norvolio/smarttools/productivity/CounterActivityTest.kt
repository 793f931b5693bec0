/*
 * Robolectric tests for the counter screen. The first sets a step and a target of 5, then follows
 * the count past the target, down again and back to zero. The second adds a second counter and
 * checks both values through LocalCounterStore, showing that each counter keeps its own count.
 */
package com.norvolio.smarttools.productivity

import com.norvolio.smarttools.R
import com.norvolio.smarttools.pd.LocalCounterStore
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.CounterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CounterActivityTest {

    @Test
    fun countsByItsStepTowardTheTargetAndResets() {
        val activity = Robolectric.buildActivity(CounterActivity::class.java).setup().get()
        val root = activity.window.decorView
        val name = activity.getString(R.string.pd_cnt_default_name, 1)
        // The step is raised once; the later counts of 4 and then 6 show that it ends up at 2.
        root.tapStep(activity.getString(R.string.pd_cnt_step), "+")
        root.type(activity.getString(R.string.pd_cnt_target), "5")
        // At 0 with a target of 5, both format arguments are 5.
        assertTrue(root.shows(activity.getString(R.string.pd_cnt_to_go, 5, 5)))

        val plus = activity.getString(R.string.pd_cnt_increase)
        root.tapDescribed(plus)
        root.tapDescribed(plus)
        assertTrue(root.shows("4"))
        root.tapDescribed(plus)
        // The third tap passes the target (6 ≥ 5), so a toast names the counter and the screen
        // shows the target as done.
        assertTrue(root.shows("6"))
        assertEquals(activity.getString(R.string.pd_cnt_target_reached, name), ShadowToast.getTextOfLatestToast())
        assertTrue(root.shows(activity.getString(R.string.pd_cnt_target_done, 5)))

        // Decrease takes one step of 2 off.
        root.tapDescribed(activity.getString(R.string.pd_cnt_decrease))
        assertTrue(root.shows("4"))
        root.tap(activity.getString(R.string.pd_cnt_reset))
        assertTrue(root.shows("0"))
    }

    @Test
    fun aSecondCounterIsSelectedAndCountsApart() {
        val activity = Robolectric.buildActivity(CounterActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.tapDescribed(activity.getString(R.string.pd_cnt_increase))
        // The new counter becomes the selected one, so the next two taps count there.
        root.tap(activity.getString(R.string.pd_cnt_new))
        root.tapDescribed(activity.getString(R.string.pd_cnt_increase))
        root.tapDescribed(activity.getString(R.string.pd_cnt_increase))
        val values = LocalCounterStore(activity).counters().map { it.name to it.value }
        assertEquals(listOf(activity.getString(R.string.pd_cnt_default_name, 1) to 1L, activity.getString(R.string.pd_cnt_default_name, 2) to 2L), values)
    }
}
