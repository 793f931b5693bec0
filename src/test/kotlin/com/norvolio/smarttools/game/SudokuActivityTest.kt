/*
 * Robolectric tests solve a Sudoku on screen by tapping board cells and clicking digit buttons
 * found by their text. The checks read the `game` model behind the board view. Time passes only by
 * idling the main looper, so the clock's text can be predicted exactly. Leaving and rebuilding the
 * activity checks that entries are saved. A last test drives the game model directly for notes and
 * conflicts.
 */
package com.norvolio.smarttools.game

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.SudokuActivity
import com.norvolio.smarttools.view.SudokuBoardView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SudokuActivityTest {

    /**
     * Only a down event is sent. Cells are numbered row by row, so position 10 is row 1, column 1.
     */
    private fun SudokuBoardView.tap(pos: Int) {
        val size = width / 9f
        val now = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
            (pos % 9) * size + size / 2, (pos / 9) * size + size / 2, 0))
    }

    @Test
    fun fillsTheGridWithUndoAndResumesAfterLeaving() {
        val controller = Robolectric.buildActivity(SudokuActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        val board = root.descendants().filterIsInstance<SudokuBoardView>().single()
        val game = board.game!!
        // The open cells, those not given, are listed once and used for the rest of the test.
        val open = (0 until Sudoku.CELLS).filter { !game.isGiven(it) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Five seconds in, the clock reads 0:05 and the best time shows a dash.
        assertTrue(root.shows(activity.getString(R.string.game_sudoku_clock, "0:05", "–")))

        // A wrong digit, then undo takes it back.
        val first = open.first()
        board.tap(first)
        // `solution % 9 + 1` always differs from the right digit: 9 becomes 1 and 4 becomes 5, so
        // this entry is wrong.
        root.findText((game.solution[first] % 9 + 1).toString())!!.performClick()
        root.findText(activity.getString(R.string.game_sudoku_undo))!!.performClick()
        // Undo clears the cell back to 0.
        assertEquals(0, game.entries[first])
        root.findText(game.solution[first].toString())!!.performClick()

        // Leaving and coming back keeps the entry.
        controller.pause().stop().destroy()
        // The rebuilt activity reads the saved entry from the earlier one.
        val again = Robolectric.buildActivity(SudokuActivity::class.java).setup().get()
        val againRoot = again.window.decorView
        val againBoard = againRoot.descendants().filterIsInstance<SudokuBoardView>().single()
        val restored = againBoard.game!!
        assertEquals(game.solution[first], restored.entries[first])

        // The looper is never idled after the first five seconds, so the solved message reports
        // 0:05.
        open.drop(1).forEach { pos ->
            againBoard.tap(pos)
            againRoot.findText(restored.solution[pos].toString())!!.performClick()
        }
        assertTrue(againRoot.shows(again.getString(R.string.game_sudoku_solved, "0:05")))
    }

    @Test
    fun notesToggleOnEmptyCellsAndAnEntryClearsThem() {
        // Seed 3 gives a repeatable easy puzzle.
        val game = SudokuGame.from(Sudoku.generate(Sudoku.Difficulty.EASY, kotlin.random.Random(3)), Sudoku.Difficulty.EASY)
        val pos = (0 until Sudoku.CELLS).first { !game.isGiven(it) }
        game.toggleNote(pos, 4)
        assertTrue(game.hasNote(pos, 4))
        // Entering a digit clears every note in that cell, leaving the value at zero.
        game.setDigit(pos, game.solution[pos])
        assertEquals(0, game.notes[pos])
        // A digit that repeats in its row shows as a conflict.
        val clash = (0 until 9).map { (pos / 9) * 9 + it }.first { it != pos && game.isGiven(it) }
        game.setDigit(pos, game.puzzle[clash])
        assertTrue(pos in game.conflicts())
    }
}
