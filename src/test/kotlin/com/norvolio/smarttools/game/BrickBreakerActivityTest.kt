/*
 * Checks the brick breaker screen: paddle drag, launch, a lost life, clearing a level, saved
 * progress and game over. Touches go straight to BrickBreakerView at 90 percent of its height.
 * playOut advances the main looper a second at a time, so the frame loop runs in simulated time.
 * Tests that need a set position first write it to stp_games under brick_state with save, then
 * launch the activity, which restores it.
 */
package com.norvolio.smarttools.game

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.BrickBreakerActivity
import com.norvolio.smarttools.view.BrickBreakerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BrickBreakerActivityTest {

    private fun View.touch(action: Int, x: Float) {
        val now = SystemClock.uptimeMillis()
        // Every touch lands at 90 percent of the view height, whatever the action.
        val event = MotionEvent.obtain(now, now, action, x, height * 0.9f, 0)
        dispatchTouchEvent(event)
        // The event is recycled after dispatch, as MotionEvent.obtain draws from a pool.
        event.recycle()
    }

    private fun View.tap() {
        touch(MotionEvent.ACTION_DOWN, width / 2f)
        touch(MotionEvent.ACTION_UP, width / 2f)
    }

    /** Lets the frame loop run until the ball stops, a simulated second at a time. */
    private fun playOut(game: BrickBreaker) {
        // At most 120 simulated seconds run. It returns as soon as the state leaves RUNNING, so a
        // test cannot loop forever.
        repeat(120) {
            if (game.state != BrickBreaker.State.RUNNING) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
    }

    private fun save(state: String) {
        RuntimeEnvironment.getApplication().getSharedPreferences("stp_games", 0).edit()
            .putString("brick_state", state).commit()
    }

    @Test
    fun thePaddleFollowsTheFingerAndTheLaunchedBallBreaksBricks() {
        val activity = Robolectric.buildActivity(BrickBreakerActivity::class.java).setup().get()
        val root = activity.window.decorView
        val board = root.descendants().filterIsInstance<BrickBreakerView>().single()
        val game = board.game!!
        assertTrue(root.shows(activity.getString(R.string.game_bb_cta)))

        board.touch(MotionEvent.ACTION_DOWN, board.width / 2f)
        board.touch(MotionEvent.ACTION_MOVE, board.width * 0.2f)
        board.touch(MotionEvent.ACTION_UP, board.width * 0.2f)
        // A touch at 20 percent of the width lands as paddleX 20, within 0.5.
        assertEquals(20f, game.paddleX, 0.5f)
        // Before launch the ball sits on the paddle and follows it.
        assertEquals(game.paddleX, game.ballX, 0.001f)

        board.tap()
        assertEquals(BrickBreaker.State.RUNNING, game.state)
        // Left alone, the paddle misses the ball sooner or later.
        playOut(game)
        assertEquals(BrickBreaker.State.LIFE_LOST, game.state)
        // Some bricks broke before the miss, so the score is above 0.
        assertTrue(game.score > 0)
        assertTrue(root.shows(activity.getString(R.string.game_bb_life_lost)))
        // The screen shows 2 once a single ball has been lost.
        assertTrue(root.shows("2"))

        board.tap()
        // A tap after a lost life readies the next ball rather than launching it.
        assertEquals(BrickBreaker.State.READY, game.state)
    }

    @Test
    fun clearingTheLastBrickLeadsToTheNextLevelAlsoWhenLeft() {
        // One brick left, in the bottom row, second column: right where the first launch goes.
        save("1|0|3|" + List(54) { if (it == 46) 1 else 0 }.joinToString(","))
        val controller = Robolectric.buildActivity(BrickBreakerActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        val board = root.descendants().filterIsInstance<BrickBreakerView>().single()
        val game = board.game!!

        board.tap()
        playOut(game)
        assertEquals(BrickBreaker.State.CLEARED, game.state)
        // Ten for the brick and fifty for the level.
        assertEquals(60, game.score)
        assertTrue(root.shows(activity.getString(R.string.game_bb_cleared)))

        // Left before tapping on, the game comes back at level 2 with a full field.
        controller.pause().stop().destroy()
        val again = Robolectric.buildActivity(BrickBreakerActivity::class.java).setup().get()
        val resumed = again.window.decorView.descendants().filterIsInstance<BrickBreakerView>().single().game!!
        assertEquals(2, resumed.level)
        assertEquals(60, resumed.score)
        assertTrue(resumed.bricksLeft > 0)
        // The game comes back ready, not cleared, with the score kept.
        assertEquals(BrickBreaker.State.READY, resumed.state)
    }

    @Test
    fun theLastBallLostEndsTheGameAndPlayAgainStartsOver() {
        save("3|250|1|" + List(54) { 1 }.joinToString(","))
        val activity = Robolectric.buildActivity(BrickBreakerActivity::class.java).setup().get()
        val root = activity.window.decorView
        val board = root.descendants().filterIsInstance<BrickBreakerView>().single()
        val game = board.game!!

        board.tap()
        // The paddle runs off to the far side, so the ball is missed.
        board.touch(MotionEvent.ACTION_DOWN, board.width / 2f)
        // Moving to the right edge with no UP keeps the paddle held away from the ball's path.
        board.touch(MotionEvent.ACTION_MOVE, board.width.toFloat())
        playOut(game)
        assertEquals(BrickBreaker.State.OVER, game.state)
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        // The end sheet opens as a dialog showing the final and best scores.
        assertTrue(sheet.shows(activity.getString(R.string.game_block_over_body, game.score, game.best)))

        sheet.findText(activity.getString(R.string.game_bb_again))!!.performClick()
        // Play again resets the same game object: level 1, the full BrickBreaker.LIVES and score
        // 0.
        assertEquals(1, game.level)
        assertEquals(BrickBreaker.LIVES, game.lives)
        assertEquals(0, game.score)
        // restore refuses a saved string with 9 in its third field and returns false.
        assertFalse(BrickBreaker().restore("1|0|9|" + List(54) { 1 }.joinToString(",")))
    }
}
