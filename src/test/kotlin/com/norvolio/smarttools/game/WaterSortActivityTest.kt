/*
 * Exercises the water sort screen from saved states written straight into its preferences. Each
 * test seeds a state string, builds the activity, then taps tubes through tapTube, which repeats
 * the view's tube layout to find where each tube is drawn. The tests check pouring, undo, the win
 * sheet, the dead-end message, dealing a new level and WaterSort.restore refusing saves whose
 * counts do not add up.
 */
package com.norvolio.smarttools.game

import android.os.SystemClock
import android.view.MotionEvent
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.WaterSortActivity
import com.norvolio.smarttools.view.WaterSortView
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
class WaterSortActivityTest {

    /** Touches tube [index]: up to six tubes stand in one row, more in two, the second centred. */
    private fun WaterSortView.tapTube(index: Int) {
        val count = game!!.tubeCount
        // With seven tubes perRow is (7 + 1) / 2 = 4: four on the first row and three on the
        // second.
        val perRow = if (count <= 6) count else (count + 1) / 2
        val slot = width / perRow.toFloat()
        // Two rows split the height evenly, and y is the middle of the tube's row.
        val rowHeight = height / (if (count <= 6) 1 else 2).toFloat()
        val row = index / perRow
        val inRow = if (row == 0) perRow else count - perRow
        // The second row is centred: with seven tubes, tube 5 is the second of three in row 1,
        // offset (width − 3 × slot) / 2 = slot / 2, so x = slot / 2 + 1.5 × slot = 2 × slot.
        val x = (width - inRow * slot) / 2 + (index % perRow + 0.5f) * slot
        val y = (row + 0.5f) * rowHeight
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0)
        dispatchTouchEvent(event)
        event.recycle()
    }

    private fun save(state: String) {
        // commit writes synchronously, so the state is stored before the activity is built and
        // reads it. The string holds the level, the move count and the tubes, with tubes split by
        // ';' and units by ','; a trailing ';' leaves an empty last tube.
        RuntimeEnvironment.getApplication().getSharedPreferences("stp_games", 0).edit()
            .putString("watersort_state", state).commit()
    }

    @Test
    fun pouringSortsTheLastColourAndUndoTakesAPourBack() {
        // One unit of colour 4 is left over in tube 5.
        save("EASY|10|0,0,0,0;1,1,1,1;2,2,2,2;3,3,3,3;4,4,4;4;")
        val activity = Robolectric.buildActivity(WaterSortActivity::class.java).setup().get()
        val root = activity.window.decorView
        val board = root.descendants().filterIsInstance<WaterSortView>().single()
        val game = board.game!!
        // The move count from the save, 10, is on screen.
        assertTrue(root.shows("10"))

        board.tapTube(5)
        assertTrue(root.shows(activity.getString(R.string.game_ws_pick_target)))
        board.tapTube(6)
        // Tube 6 was the empty one, so the single unit of colour 4 now sits there alone; the pour
        // adds one move.
        assertEquals(listOf(4), game.tubes[6])
        assertTrue(root.shows("11"))
        root.findText(activity.getString(R.string.game_ws_undo))!!.performClick()
        assertEquals(listOf(4), game.tubes[5])
        assertTrue(root.shows("10"))

        board.tapTube(5)
        // Tube 4 held three units of colour 4; the fourth completes it, and every tube is then
        // sorted.
        board.tapTube(4)
        assertTrue(game.isWon)
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        // Moves went 10, 11 after the pour, back to 10 after undo, then 11 with the last pour; the
        // sheet is formatted with 11 twice.
        assertTrue(sheet.shows(activity.getString(R.string.game_ws_won_body, 11, 11)))
        sheet.findText(activity.getString(R.string.game_ws_next))!!.performClick()
        val next = board.game!!
        assertFalse(next.isWon)
        // The next deal keeps the level but starts the move count again.
        assertEquals(0, next.moves)
        assertEquals(WaterSort.Level.EASY, next.level)
        // The fewest moves for the level stays on show.
        assertTrue(root.shows("11"))
    }

    @Test
    fun aDeadEndIsToldAndATapOnAWrongTubePicksItInstead() {
        // Every tube with room has a top colour no other tube can pour onto.
        save("EASY|7|0,1,2,4;1,2,3,4;2,3,0,4;3,0;0,1;1,2;4,3")
        val activity = Robolectric.buildActivity(WaterSortActivity::class.java).setup().get()
        val root = activity.window.decorView
        val board = root.descendants().filterIsInstance<WaterSortView>().single()
        // The message shows as soon as the state loads, with no tap needed.
        assertTrue(root.shows(activity.getString(R.string.game_ws_stuck)))

        board.tapTube(3)
        board.tapTube(4)
        // Tube 3's top colour cannot go onto tube 4, so the second tap selects tube 4 instead of
        // pouring, and the count stays at 7.
        assertEquals(4, board.selected)
        assertEquals(7, board.game!!.moves)

        // Another level deals a fresh, bigger puzzle.
        root.findText(activity.getString(R.string.game_ws_hard))!!.performClick()
        // A fresh deal has one tube per colour plus the empty ones.
        assertEquals(WaterSort.Level.HARD.colors + WaterSort.EMPTY_TUBES, board.game!!.tubeCount)
        assertFalse(root.shows(activity.getString(R.string.game_ws_stuck)))
    }

    @Test
    fun aSaveThatDoesNotAddUpIsRefused() {
        // Colour 4 has five units and colour 0 three.
        assertEquals(null, WaterSort.restore("EASY|0|0,0,0,4;1,1,1,1;2,2,2,2;3,3,3,3;4,4,4;4;"))
        // A save with a single full tube and nothing else is refused as well.
        assertEquals(null, WaterSort.restore("EASY|0|0,0,0,0"))
    }
}
