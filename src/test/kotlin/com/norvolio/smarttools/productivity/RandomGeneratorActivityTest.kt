/*
 * Drives the random generator screen in dice, lottery and list modes, and checks the results drawn
 * and the history kept. Results are random, so the tests check their shape rather than their
 * values: two die faces whose shown sum adds up, six lottery balls, or one of the given list
 * items. Input rules are checked through an on-screen message for a short list and a toast for an
 * oversized lottery pick.
 */
package com.norvolio.smarttools.productivity

import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.RandomGeneratorActivity
import com.norvolio.smarttools.view.DiceFaceView
import com.norvolio.smarttools.view.LotteryBallView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RandomGeneratorActivityTest {

    @Test
    fun rollsTwoDiceThenDrawsLotteryNumbersAndListsBoth() {
        val activity = Robolectric.buildActivity(RandomGeneratorActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Generating straight after setup rolls two dice, so dice is the mode the screen opens in.
        root.tap(activity.getString(R.string.pd_rnd_generate))
        assertEquals(2, root.descendants().filterIsInstance<DiceFaceView>().size)
        // The roll reads as "a + b = total". The groups give both faces and the sum, and
        // roll.value is matched later in the recent list and in history.
        val roll = Regex("""([1-6]) \+ ([1-6]) = (\d+)""").find(root.allText())!!
        assertEquals(roll.groupValues[1].toInt() + roll.groupValues[2].toInt(), roll.groupValues[3].toInt())

        root.tap(activity.getString(R.string.pd_rnd_lottery))
        root.tap(activity.getString(R.string.pd_rnd_generate))
        assertEquals(6, root.descendants().filterIsInstance<LotteryBallView>().size)
        // Advances the main looper's clock by two seconds, so work the screen posts with a delay
        // has run before the recent list is read.
        pass(2000)

        // Newest first: the draw, then the roll.
        val recent = root.allText().substringAfter(activity.getString(R.string.pd_rnd_recent))
        assertTrue(recent, recent.indexOf(activity.getString(R.string.pd_rnd_lottery)) < recent.indexOf(roll.value))
        // History is newest first, so entry 0 is the lottery draw and entry 1 is the dice roll,
        // logged with the same text shown on screen.
        val logged = HistoryStore.get(activity).entries().take(2)
        assertEquals(listOf("Random Generator", "Random Generator"), logged.map { it.toolId })
        assertEquals(roll.value, logged[1].result)
    }

    @Test
    fun aListNeedsTwoItemsAndALotteryNoMoreNumbersThanItsPool() {
        val activity = Robolectric.buildActivity(RandomGeneratorActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.pd_rnd_list))
        root.type(activity.getString(R.string.pd_rnd_items), "Pizza")
        root.tap(activity.getString(R.string.pd_rnd_generate))
        // A single item is refused with a message shown on screen.
        assertTrue(root.shows(activity.getString(R.string.pd_rnd_need_items)))
        // Blank lines and the trailing newline are skipped, leaving exactly two items, which is
        // enough to draw from.
        root.type(activity.getString(R.string.pd_rnd_items), "Pizza\n\nTacos\n")
        root.tap(activity.getString(R.string.pd_rnd_generate))
        assertTrue(root.allText(), root.shows("Pizza") || root.shows("Tacos"))

        root.tap(activity.getString(R.string.pd_rnd_lottery))
        repeat(6) { root.tapStep(activity.getString(R.string.pd_rnd_pick), "+") }
        // tapStep clicks without running the looper. The toast's argument of 11 is the pool these
        // taps reach, and the pick count must now exceed it.
        repeat(38) { root.tapStep(activity.getString(R.string.pd_rnd_pool), "−") }
        root.tap(activity.getString(R.string.pd_rnd_generate))
        assertEquals(activity.getString(R.string.pd_rnd_pick_too_many, 11), ShadowToast.getTextOfLatestToast())
    }

}
