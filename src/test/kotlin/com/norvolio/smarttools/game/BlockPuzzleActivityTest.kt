/*
 * Checks the block puzzle screen through its custom view. One test drags a tray piece onto the
 * board, checks the score and checks that it carries over to the next visit. The other opens a
 * saved board with no room on the end sheet, whose play-again button resets the game. Touches are
 * sent straight to BlockPuzzleView, and the second test seeds the stored board in the stp_games
 * preferences before launch.
 */
package com.norvolio.smarttools.game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.BlockPuzzleActivity
import com.norvolio.smarttools.view.BlockPuzzleView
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
class BlockPuzzleActivityTest {

    @Test
    fun draggingAPieceOntoTheBoardScoresAndIsSaved() {
        val activity = Robolectric.buildActivity(BlockPuzzleActivity::class.java).setup().get()
        val root = activity.window.decorView
        val view = root.descendants().filterIsInstance<BlockPuzzleView>().single()
        // The view lays out its board and tray while drawing.
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        val game = view.game!!
        val shape = game.tray[0]!!
        val density = activity.resources.displayMetrics.density
        // The board spans the view width less 2 dp on each side, split into nine cells.
        val cell = (view.width - 4 * density) / 9
        // Drop the first piece with its top-left on the board's corner; the piece rides 44 dp
        // above the finger.
        val x = 2 * density + shape.w * cell / 2
        val y = 2 * density + shape.h * cell / 2 + 44 * density
        val now = SystemClock.uptimeMillis()
        // The press starts in the middle of the left third of the view, 20 dp above its bottom,
        // where tray slot 0 is picked up.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.width / 6f, view.height - 20 * density, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0))

        // One point per cell placed, so the score equals the piece's size.
        assertEquals(shape.size, game.score)
        assertTrue(root.shows(shape.size.toString()))
        // Each board cell is read by its row-major index y × N + x.
        assertTrue(shape.cells.all { game.filled(it.y * BlockPuzzle.N + it.x) })

        // A new visit carries on with the same board.
        val again = Robolectric.buildActivity(BlockPuzzleActivity::class.java).setup().get()
        // A fresh activity reads the saved board back, so its score matches.
        assertEquals(shape.size, again.window.decorView.descendants().filterIsInstance<BlockPuzzleView>().single().game!!.score)
    }

    @Test
    fun aSavedBoardWithNoRoomOpensOnTheEndSheetAndPlayAgainClearsIt() {
        // A full board: no piece of the hand fits anywhere.
        val full = "40|0,1,2|" + List(BlockPuzzle.CELLS) { 0 }.joinToString(",")
        // The 40 at the head of the saved board reappears in the end sheet, beside the stored best
        // of 90.
        RuntimeEnvironment.getApplication().getSharedPreferences("stp_games", 0).edit()
            .putString("block_board", full).putInt("block_best", 90).commit()
        val activity = Robolectric.buildActivity(BlockPuzzleActivity::class.java).setup().get()
        // The end sheet is a dialog, so it is found through the latest dialog rather than the
        // activity's views.
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(sheet.shows(activity.getString(R.string.game_block_over_body, 40, 90)))

        sheet.findText(activity.getString(R.string.game_block_again))!!.performClick()
        val game = activity.window.decorView.descendants().filterIsInstance<BlockPuzzleView>().single().game!!
        // Play again leaves a running game with score 0 and no filled cells.
        assertFalse(game.isOver)
        assertEquals(0, game.score)
        assertEquals(0, (0 until BlockPuzzle.CELLS).count { game.filled(it) })
    }
}
