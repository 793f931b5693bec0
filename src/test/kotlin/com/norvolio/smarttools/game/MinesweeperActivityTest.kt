/*
 * Robolectric tests play the Minesweeper screen by pressing cells of a board nine cells wide. The
 * mine layout is read back from the JSON saved under `ms_state`, so each test finds real mines
 * after its first press. Time only moves when the main looper is idled, which drives both the game
 * clock and long presses. A third test checks the game model directly with a fixed seed.
 */
package com.norvolio.smarttools.game

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import org.robolectric.RuntimeEnvironment
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.MinesweeperActivity
import com.norvolio.smarttools.view.MinesweeperBoardView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MinesweeperActivityTest {

    /**
     * `idleFor` moves Robolectric's clock forward and runs the main-thread tasks that fall due,
     * such as clock ticks and the long-press callback.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Presses [cell] of a 9-wide board, holding it for [holdMs] before lifting. */
    private fun MinesweeperBoardView.press(cell: Int, holdMs: Long = 0) {
        // Cells are taken as square, width / 9 on a side. For example, cell 40 is column 4, row 4,
        // the centre of the board.
        val size = width / 9f
        val x = (cell % 9) * size + size / 2
        val y = (cell / 9) * size + size / 2
        val down = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // Holding for longer than the long-press timeout lets the long-press callback run before
        // the finger lifts.
        if (holdMs > 0) looper.idleFor(Duration.ofMillis(holdMs))
        // The up event keeps the down time of the press, and its event time is the current uptime
        // after any idling.
        dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * The `!!` fails if nothing is saved yet, which is why callers press a cell first. Mines are
     * stored as 0 or 1.
     */
    private fun savedMines(): List<Boolean> {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("stp_games", Context.MODE_PRIVATE)
        val mines = JSONObject(prefs.getString("ms_state", null)!!).getJSONArray("mines")
        return (0 until mines.length()).map { mines.getInt(it) == 1 }
    }

    @Test
    fun flagsClearsTheBoardAndKeepsTheBestTime() {
        val controller = Robolectric.buildActivity(MinesweeperActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        val board = root.descendants().filterIsInstance<MinesweeperBoardView>().single()

        // The first press goes on the centre cell, then three seconds pass on the looper.
        board.press(40)
        looper.idleFor(Duration.ofSeconds(3))
        assertTrue(root.shows("0:03"))

        val mines = savedMines()
        val mine = mines.indexOf(true)
        // A held press flags the mine, and the mine counter drops from 10 to 9.
        board.press(mine, ViewConfiguration.getLongPressTimeout() + 100L)
        assertTrue(root.shows("9"))

        // Leaving and coming back keeps the board, its flag and its clock.
        controller.pause().stop().destroy()
        // A fresh activity reads the saved board, including the flag and the time.
        val again = Robolectric.buildActivity(MinesweeperActivity::class.java).setup().get()
        val againRoot = again.window.decorView
        val againBoard = againRoot.descendants().filterIsInstance<MinesweeperBoardView>().single()
        assertTrue(againBoard.game!!.flagged[mine])

        // The list of safe, unopened cells is built once, before any press. No looper time passes
        // here, so the clock stays at 0:03.
        mines.indices.filter { !mines[it] && !againBoard.game!!.revealed[it] }.forEach { againBoard.press(it) }
        val won = again.getString(R.string.game_ms_won, "0:03")
        assertTrue(againRoot.shows(won))
        // The winning time becomes the level's best.
        assertEquals(2, againRoot.descendants().count { it is android.widget.TextView && it.text.toString() == "0:03" })
    }

    @Test
    fun tappingAMineLosesAndNewGameStartsAfresh() {
        val activity = Robolectric.buildActivity(MinesweeperActivity::class.java).setup().get()
        val root = activity.window.decorView
        val board = root.descendants().filterIsInstance<MinesweeperBoardView>().single()
        // Cell 0 is pressed first so a board exists and is saved; then a known mine is pressed.
        board.press(0)
        board.press(savedMines().indexOf(true))
        assertTrue(root.shows(activity.getString(R.string.game_ms_lost)))

        root.findText(activity.getString(R.string.game_new))!!.performClick()
        assertTrue(root.shows(activity.getString(R.string.game_ms_cta)))
        // A new game shows the full mine count of 10 again.
        assertTrue(root.shows("10"))
    }

    @Test
    fun chordOpensAroundASatisfiedNumberAndFirstTapIsAlwaysClear() {
        // A fixed seed makes the mine layout repeatable.
        val game = Minesweeper.of(Minesweeper.Level.BEGINNER, kotlin.random.Random(7))
        game.tap(0)
        assertTrue(game.neighbours(0).none { game.mines[it] } && !game.mines[0])
        // A revealed number whose mines are all flagged opens the rest of its neighbours.
        val number = (0 until game.cells).first { i ->
            game.revealed[i] && game.adjacent[i] > 0 && game.neighbours(i).any { !game.revealed[it] && !game.mines[it] }
        }
        // Flags exactly that number's mines, so its flag count matches its number.
        game.neighbours(number).filter { game.mines[it] }.forEach { game.toggleFlag(it) }
        assertTrue(game.chord(number))
        assertTrue(game.neighbours(number).all { game.revealed[it] || game.flagged[it] })
    }
}
