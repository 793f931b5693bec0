package com.norvolio.smarttools.game

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.TowerBlockActivity
import com.norvolio.smarttools.view.TowerBlockView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TowerBlockActivityTest {

    private fun View.touch() {
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width / 2f, height / 2f, 0)
        dispatchTouchEvent(event)
        event.recycle()
    }

    @Test
    fun tapsStackUntilAMissAndTheBestHeightIsKept() {
        val activity = Robolectric.buildActivity(TowerBlockActivity::class.java).setup().get()
        val view = activity.window.decorView.descendants().filterIsInstance<TowerBlockView>().single()
        val game = view.game!!
        // Each drop narrows or keeps the block; a miss must come within a few dozen taps.
        repeat(60) { if (!game.over) view.touch() }
        assertTrue(game.over)
        val dialogRoot = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(dialogRoot.shows(activity.getString(R.string.game_tower_over_body, game.height, game.best)))

        dialogRoot.findText(activity.getString(R.string.game_tower_again))!!.performClick()
        assertFalse(game.over)
        assertEquals(0, game.height)

        // The best height survives into a new visit.
        val again = Robolectric.buildActivity(TowerBlockActivity::class.java).setup().get()
        assertEquals(game.best, again.window.decorView.descendants().filterIsInstance<TowerBlockView>().single().game!!.best)
    }

    @Test
    fun dropCutsTheOverhangSnapsNearMissesAndEndsOnAFullMiss() {
        val game = TowerBlock().apply { reset() }
        // The block starts at 0, so only 29..42 rests on the base (29..71).
        assertTrue(game.drop())
        assertEquals(13f, game.placed.last().w, 0.001f)
        assertEquals(1, game.debris.size)
        // Moving 29.2 units lands within the snap tolerance of the level below.
        game.step(29.2f / game.speed)
        assertTrue(game.drop())
        assertTrue(game.lastWasPerfect)
        assertEquals(29f, game.placed.last().x, 0.001f)
        // Back at 0 the 13-wide block misses 29..42 entirely.
        assertFalse(game.drop())
        assertTrue(game.over)
        assertEquals(2, game.best)
    }
}
