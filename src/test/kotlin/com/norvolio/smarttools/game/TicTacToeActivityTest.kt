/*
 * Drives the tic-tac-toe screen under Robolectric: one test taps out a two-player round, one
 * checks that a pending computer move survives the screen being stopped and restarted, and one
 * walks every human line against the hard computer. The board is found as the only TicTacToeView
 * under the window. tap sends it a single ACTION_DOWN at a cell's centre, so the view must act on
 * the down event alone. The restart test also expects the board, its marks and the level to carry
 * over into a newly built activity.
 */
package com.norvolio.smarttools.game

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.TicTacToeActivity
import com.norvolio.smarttools.view.TicTacToeView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TicTacToeActivityTest {

    /** Touches the centre of [cell] (row-major 0..8) as a finger would. */
    private fun TicTacToeView.tap(cell: Int) {
        // Each cell is a third of the view's width; rows are spaced by the same size, so the board
        // is taken to be square.
        val size = width / 3f
        val now = SystemClock.uptimeMillis()
        // The column is cell % 3 and the row cell / 3: cell 5 is column 2, row 1, touched at (2.5
        // × size, 1.5 × size).
        val event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
            (cell % 3) * size + size / 2, (cell / 3) * size + size / 2, 0)
        dispatchTouchEvent(event)
        // The event goes back to the pool once dispatched, so it must not be used afterwards.
        event.recycle()
    }

    @Test
    fun twoPlayersPlayARoundAndTheTallyCounts() {
        val activity = Robolectric.buildActivity(TicTacToeActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.findText(activity.getString(R.string.game_ttt_two_player))!!.performClick()
        val board = root.descendants().filterIsInstance<TicTacToeView>().single()

        // X takes the top row while O plays the middle row.
        listOf(0, 3, 1, 4, 2).forEach { board.tap(it) }
        // Taps alternate X, O, X, O, X, so after the fifth tap X holds cells 0, 1 and 2 and O
        // holds 3 and 4.
        assertTrue(root.shows(activity.getString(R.string.game_ttt_wins, "X")))
        assertTrue(root.shows(activity.getString(R.string.game_ttt_tally, "X", 1, 0, "O", 0)))

        // The next round is opened by O.
        root.findText(activity.getString(R.string.game_ttt_next))!!.performClick()
        assertTrue(root.shows(activity.getString(R.string.game_ttt_turn_of, "O")))
    }

    @Test
    fun computerMoveLeftPendingIsPlayedAfterReturningAndTheRoundResumes() {
        val controller = Robolectric.buildActivity(TicTacToeActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        root.findText(activity.getString(R.string.game_ttt_hard))!!.performClick()
        root.descendants().filterIsInstance<TicTacToeView>().single().tap(4)
        // After the human's centre move the computer has not replied yet; its move is still
        // waiting.
        assertTrue(root.shows(activity.getString(R.string.game_ttt_thinking)))

        // Leaving before the computer has moved must not freeze the round.
        controller.pause().stop()
        // The full stop and restart cycle is what the screen must come through with the computer's
        // move still outstanding.
        controller.restart().start().resume()
        // Advancing the main looper's clock by a second lets a delayed computer move that was
        // posted run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(root.shows(activity.getString(R.string.game_ttt_your_turn)))

        // A new screen picks up the saved board: both marks and the Hard level.
        val again = Robolectric.buildActivity(TicTacToeActivity::class.java).setup().get()
        val game = again.window.decorView.descendants().filterIsInstance<TicTacToeView>().single().game!!
        assertEquals(TicTacToe.Mode.HARD, game.mode)
        // The two marks are the human's centre and the computer's reply.
        assertEquals(2, game.cells.count { it != TicTacToe.EMPTY })
    }

    @Test
    fun hardComputerBlocksAndNeverLoses() {
        // Against every human reply sequence from a centre opening the hard level at worst draws.
        fun explore(game: TicTacToe) {
            if (game.isOver()) {
                assertTrue(game.winner() != TicTacToe.X)
                return
            }
            // The computer's reply is played in place, so only the human's choices branch.
            if (game.isAiTurn()) {
                game.play(game.aiMove()); explore(game); return
            }
            for (cell in 0..8) if (game.cells[cell] == TicTacToe.EMPTY) {
                // Each branch gets its own copy through a save-and-restore round trip, because
                // play changes the game it is called on; sharing one game would leak moves between
                // sibling branches.
                val copy = TicTacToe.restore(game.toJson())!!
                copy.play(cell); explore(copy)
            }
        }
        // The human is X and opens in the centre, so winner() != X means the computer never loses.
        // The recursion is at most nine moves deep.
        explore(TicTacToe(TicTacToe.Mode.HARD).apply { play(4) })
    }
}
