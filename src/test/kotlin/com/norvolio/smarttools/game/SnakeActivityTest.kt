/*
 * Robolectric tests play the Snake screen with swipes on its board view. Moves are driven by
 * advancing the main looper's clock with `play`. The tests cover pausing on leave, hitting a wall,
 * the game-over sheet and the stored best score. They also check that the wrap switch is saved,
 * using a second activity. A last test drives the `Snake` model directly to check how turns are
 * queued.
 */
package com.norvolio.smarttools.game

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.appcompat.widget.SwitchCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.SnakeActivity
import com.norvolio.smarttools.view.SnakeBoardView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SnakeActivityTest {

    /**
     * Sends down, then a move at 40 ms, then an up at 80 ms, all offset from the view's centre by
     * the same drag.
     */
    private fun SnakeBoardView.swipe(dx: Float, dy: Float) {
        val now = SystemClock.uptimeMillis()
        val x = width / 2f
        val y = height / 2f
        dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0))
        dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
    }

    /**
     * The snake only advances when the looper is idled, so this is how game time passes in these
     * tests.
     */
    private fun play(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun aSwipeSetsTheSnakeGoingUntilItHitsTheWall() {
        val controller = Robolectric.buildActivity(SnakeActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        val board = root.descendants().filterIsInstance<SnakeBoardView>().single()
        val game = board.game!!
        // Before any swipe, the board shows its call to action.
        assertTrue(root.shows(activity.getString(R.string.game_snake_cta)))

        // A left swipe both starts the game and sets its direction.
        board.swipe(-200f, 0f)
        assertEquals(Snake.State.RUNNING, game.state)
        // Leaving holds the snake; a swipe on return sets it going again.
        controller.pause()
        val head = game.body.first()
        play(1)
        assertEquals(head, game.body.first())
        controller.resume()
        // Coming back shows the paused message rather than restarting on its own.
        assertTrue(root.shows(activity.getString(R.string.game_snake_paused)))
        board.swipe(0f, 200f)
        assertEquals(Snake.State.RUNNING, game.state)

        // Heading down from the middle, the bottom wall comes within a few seconds.
        play(5)
        assertEquals(Snake.State.OVER, game.state)
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(sheet.shows(activity.getString(R.string.game_block_over_body, game.score, game.best)))
        // The best score is stored under `snake_best`; the default of -1 would make the check fail
        // if nothing had been saved.
        assertEquals(game.best, RuntimeEnvironment.getApplication().getSharedPreferences("stp_games", 0).getInt("snake_best", -1))

        // The again button returns the game to READY and shows the call to action again.
        sheet.findText(activity.getString(R.string.game_snake_again))!!.performClick()
        assertEquals(Snake.State.READY, game.state)
        assertTrue(root.shows(activity.getString(R.string.game_snake_cta)))
    }

    @Test
    fun withWrapOnTheSnakeComesBackOnTheOtherSide() {
        val activity = Robolectric.buildActivity(SnakeActivity::class.java).setup().get()
        val root = activity.window.decorView
        // The screen has exactly one switch, and it turns wrapping on.
        root.descendants().filterIsInstance<SwitchCompat>().single().performClick()
        val board = root.descendants().filterIsInstance<SnakeBoardView>().single()
        val game = board.game!!
        assertTrue(game.wrap)

        board.swipe(-200f, 0f)
        // Long enough to cross the whole width; only its own body could stop it, and a straight
        // line never meets it.
        play(4)
        // Still running after four seconds means the left wall did not end the game.
        assertEquals(Snake.State.RUNNING, game.state)
        // The wrap choice is kept for the next visit.
        val again = Robolectric.buildActivity(SnakeActivity::class.java).setup().get()
        // A second activity reads the saved choice, so wrapping is on from the start.
        assertTrue(again.window.decorView.descendants().filterIsInstance<SnakeBoardView>().single().game!!.wrap)
    }

    @Test
    fun aReversingTurnIsIgnoredAndOnlyTwoTurnsQueue() {
        // After `reset` the snake heads up, as the check after the first step shows.
        val game = Snake().apply { reset() }
        // DOWN is the reverse of the current direction, so it is dropped, but the call still moves
        // the game to RUNNING.
        game.turn(Snake.Dir.DOWN)   // straight back into the body: ignored, though it starts the game
        assertEquals(Snake.State.RUNNING, game.state)
        game.step()
        assertEquals(Snake.Dir.UP, game.dir)

        // Three quick swipes between two steps: the third is beyond the queue and dropped.
        game.turn(Snake.Dir.LEFT)
        game.turn(Snake.Dir.DOWN)
        game.turn(Snake.Dir.RIGHT)
        game.step()
        assertEquals(Snake.Dir.LEFT, game.dir)
        game.step()
        assertEquals(Snake.Dir.DOWN, game.dir)
        game.step()
        assertEquals(Snake.Dir.DOWN, game.dir)
    }
}
