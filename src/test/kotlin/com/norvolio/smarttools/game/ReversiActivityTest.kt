package com.norvolio.smarttools.game

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.ReversiActivity
import com.norvolio.smarttools.view.ReversiView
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
class ReversiActivityTest {

    /** Touches the centre of [cell] (row * 8 + column) as a finger would. */
    private fun ReversiView.tap(cell: Int) {
        val size = width / 8f
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
            (cell % 8) * size + size / 2, (cell / 8) * size + size / 2, 0)
        dispatchTouchEvent(event)
        event.recycle()
    }

    /** Lets the computer's worker finish and its delayed move land on the main thread. */
    private fun waitForComputer(game: Reversi) {
        val deadline = System.currentTimeMillis() + 20_000
        while (game.turn != Reversi.BLACK && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    @Test
    fun aMoveFlipsADiscAndTheComputerAnswers() {
        val activity = Robolectric.buildActivity(ReversiActivity::class.java).setup().get()
        val root = activity.window.decorView
        val board = root.descendants().filterIsInstance<ReversiView>().single()
        val game = board.game!!

        board.tap(0)   // not a legal square: nothing happens
        assertEquals(2, game.count(Reversi.BLACK))
        board.tap(19)  // row 2, column 3 closes the white disc at 27
        assertEquals(Reversi.BLACK, game.cells[27])
        assertTrue(root.shows(activity.getString(R.string.game_rev_thinking)))

        waitForComputer(game)
        assertEquals(Reversi.BLACK, game.turn)
        assertEquals(6, game.count(Reversi.BLACK) + game.count(Reversi.WHITE))
        assertTrue(root.shows(activity.getString(R.string.game_rev_your_turn)))

        // A new visit resumes the saved board.
        val again = Robolectric.buildActivity(ReversiActivity::class.java).setup().get()
        val resumed = again.window.decorView.descendants().filterIsInstance<ReversiView>().single().game!!
        assertEquals(game.cells.toList(), resumed.cells.toList())
    }

    @Test
    fun leavingWhileTheComputerThinksDoesNotFreezeTheGame() {
        val controller = Robolectric.buildActivity(ReversiActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        val board = root.descendants().filterIsInstance<ReversiView>().single()
        board.tap(19)
        controller.pause().stop()
        // The computer's worker finishes while the screen is away; its move is dropped.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        controller.restart().start().resume()

        waitForComputer(board.game!!)
        assertEquals(Reversi.BLACK, board.game!!.turn)
        assertTrue(root.shows(activity.getString(R.string.game_rev_your_turn)))
    }

    @Test
    fun twoPlayersFinishAGameAndTheResultNamesTheWinner() {
        // Black owns the board but for a white disc at 1 that black takes from 2: the last move.
        val cells = MutableList(64) { Reversi.BLACK }
        cells[1] = Reversi.WHITE
        cells[2] = Reversi.EMPTY
        RuntimeEnvironment.getApplication().getSharedPreferences("stp_games", 0).edit()
            .putInt("reversi_mode", 3)
            .putString("reversi_state", "1|0|" + cells.joinToString(",")).commit()
        val activity = Robolectric.buildActivity(ReversiActivity::class.java).setup().get()
        val board = activity.window.decorView.descendants().filterIsInstance<ReversiView>().single()

        board.tap(2)
        assertTrue(board.game!!.isOver)
        val winner = activity.getString(R.string.game_rev_turn_of, activity.getString(R.string.game_rev_black))
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(sheet.shows(winner))
        assertTrue(sheet.shows(activity.getString(R.string.game_rev_score_2p, 64, 0)))

        sheet.findText(activity.getString(R.string.game_rev_again))!!.performClick()
        assertFalse(board.game!!.isOver)
        assertEquals(4, board.game!!.count(Reversi.BLACK) + board.game!!.count(Reversi.WHITE))
    }

    @Test
    fun aSideWithNoMovePassesAndABadSaveIsRefused() {
        val game = Reversi()
        // Black in the corner, white at 1, 8 and 9.
        val cells = MutableList(64) { Reversi.EMPTY }
        cells[0] = Reversi.BLACK; cells[1] = Reversi.WHITE; cells[9] = Reversi.WHITE; cells[8] = Reversi.WHITE
        assertTrue(game.restore("1|0|" + cells.joinToString(",")))
        // Black plays 2 and takes 1: the black top row has nothing beyond it for white to close,
        // so white has no move while black still has (16 takes 8): white passes.
        assertTrue(game.play(2))
        assertEquals(Reversi.BLACK, game.turn)
        assertTrue(game.lastWasPass)

        assertFalse(game.restore("3|0|" + cells.joinToString(",")))
        assertFalse(game.restore("1|0|1,2"))
    }
}
