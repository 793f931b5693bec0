/*
 * Robolectric tests play the 2048 screen through its board view and buttons, each starting from a
 * board saved in the shared preferences. `save` writes the state before the activity is built, so
 * `setup()` resumes that exact board and score instead of a random one. `swipe` drives the board
 * view, and the checks read its `game` model directly and the text shown on screen.
 */
package com.norvolio.smarttools.game

import android.os.SystemClock
import android.view.MotionEvent
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.Game2048Activity
import com.norvolio.smarttools.view.Game2048BoardView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class Game2048ActivityTest {

    /**
     * Sends only a down and an up, 80 ms apart, from the view's centre with no move between, so
     * the board has to work out the direction from those two points alone.
     */
    private fun Game2048BoardView.swipe(dx: Float, dy: Float) {
        val now = SystemClock.uptimeMillis()
        val x = width / 2f
        val y = height / 2f
        dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
    }

    /**
     * The cells list is turned into text by Kotlin's list `toString`, giving `[1024, 1024, 0,
     * ...]`, which is also a valid JSON array. `commit` writes at once, so the activity built next
     * reads this board.
     */
    private fun save(cells: List<Int>, score: Int) {
        RuntimeEnvironment.getApplication().getSharedPreferences("stp_games", 0).edit()
            .putString("g2048_state", """{"cells":$cells,"score":$score}""").commit()
    }

    @Test
    fun aSwipeMergesTilesScoresUndoesAndWinsOnce() {
        // A saved board resumes: 1024 + 1024 on the top row, 2 + 2 below.
        save(listOf(1024, 1024, 0, 0, 2, 2, 0, 0) + List(8) { 0 }, 500)
        val activity = Robolectric.buildActivity(Game2048Activity::class.java).setup().get()
        val root = activity.window.decorView
        assertTrue(root.shows("500"))
        val board = root.descendants().filterIsInstance<Game2048BoardView>().single()
        val game = board.game!!
        val before = game.cells.copyOf()

        // A mostly horizontal drag to the left: both rows slide and merge. The score becomes 500 +
        // 2048 + 4 = 2552.
        board.swipe(-200f, 10f)
        assertEquals(2048, game.get(0, 0))
        assertEquals(4, game.get(1, 0))
        assertTrue(root.shows("2552"))
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.shows(activity.getString(R.string.game_2048_won_title)))

        // Undo restores the cells exactly and puts the score back to 500.
        root.findText(activity.getString(R.string.game_2048_undo))!!.performClick()
        assertArrayEquals(before, game.cells)
        assertTrue(root.shows("500"))
        // The best score reached stays.
        assertTrue(root.shows("2552"))
        // A short touch is not a swipe.
        board.swipe(5f, 0f)
        assertArrayEquals(before, game.cells)
    }

    @Test
    fun aFullBoardWithNoPairsEndsTheGame() {
        // Only the last two cells can merge; after that, whatever spawns, no neighbours match.
        save(listOf(2, 4, 2, 4, 4, 2, 4, 2, 2, 4, 2, 16, 4, 2, 8, 8), 0)
        val activity = Robolectric.buildActivity(Game2048Activity::class.java).setup().get()
        val board = activity.window.decorView.descendants().filterIsInstance<Game2048BoardView>().single()
        val game = board.game!!
        assertFalse(game.isGameOver())
        board.swipe(0f, 200f)   // down: nothing moves, so nothing spawns
        // Because the swipe down moved nothing, there is nothing to undo.
        assertFalse(game.canUndo)
        board.swipe(-200f, 0f)  // left: 8 + 8 merges, one tile spawns
        // The bottom row becomes 4,2,16 followed by the new tile, so `get` takes the row first and
        // then the column.
        assertEquals(16, game.get(3, 2))
        assertTrue(game.isGameOver())
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.shows(activity.getString(R.string.game_2048_over_title)))
    }
}
