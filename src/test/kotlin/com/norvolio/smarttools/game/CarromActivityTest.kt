package com.norvolio.smarttools.game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.CarromActivity
import com.norvolio.smarttools.view.CarromRailView
import com.norvolio.smarttools.view.CarromView
import java.time.Duration
import kotlin.math.atan2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarromActivityTest {

    private fun View.touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        dispatchTouchEvent(event)
        event.recycle()
    }

    /** Draws the board frame by frame, as the screen would, until the shot comes to rest. */
    private fun CarromView.playOut() {
        val canvas = Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
        val deadline = System.currentTimeMillis() + 20_000
        while (game!!.phase == Carrom.Phase.MOVING && System.currentTimeMillis() < deadline) {
            draw(canvas)
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun saveGame(mode: Int, state: String? = null) {
        RuntimeEnvironment.getApplication().getSharedPreferences("stp_games", 0).edit()
            .putInt("carrom_mode", mode).putString("carrom_state", state).commit()
    }

    @Test
    fun twoPlayersPlaceTheStrikerShootAndTheBoardIsKept() {
        val activity = Robolectric.buildActivity(CarromActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.findText(activity.getString(R.string.game_carrom_two_player))!!.performClick()
        val board = root.descendants().filterIsInstance<CarromView>().single()
        val rail = root.descendants().filterIsInstance<CarromRailView>().single()
        val game = board.game!!
        assertTrue(root.shows(activity.getString(R.string.game_carrom_turn_of, activity.getString(R.string.game_carrom_white))))

        // The rail's scale matches the board's: a touch 30% across lands left of centre.
        rail.touch(MotionEvent.ACTION_DOWN, rail.width * 0.3f, rail.height / 2f)
        assertTrue(game.strikerX < Carrom.BOARD / 2f - 5f)

        // Pulling straight down from anywhere shoots the striker straight up.
        board.touch(MotionEvent.ACTION_DOWN, board.width / 2f, board.height / 2f)
        board.touch(MotionEvent.ACTION_MOVE, board.width / 2f, board.height * 0.7f)
        board.touch(MotionEvent.ACTION_UP, board.width / 2f, board.height * 0.7f)
        assertEquals(Carrom.Phase.MOVING, game.phase)
        board.playOut()
        assertEquals(Carrom.Phase.AIMING, game.phase)

        // A new visit resumes the board as the shot left it, still between two players.
        val again = Robolectric.buildActivity(CarromActivity::class.java).setup().get()
        val resumed = again.window.decorView.descendants().filterIsInstance<CarromView>().single().game!!
        assertEquals(game.turn, resumed.turn)
        assertEquals(game.pieces.filter { it.kind != Carrom.Kind.STRIKER }.map { listOf(it.x, it.y, it.alive) },
            resumed.pieces.filter { it.kind != Carrom.Kind.STRIKER }.map { listOf(it.x, it.y, it.alive) })
        val side = again.getString(if (resumed.turn == Carrom.Side.WHITE) R.string.game_carrom_white else R.string.game_carrom_black)
        assertTrue(again.window.decorView.shows(again.getString(R.string.game_carrom_turn_of, side)))
    }

    @Test
    fun blackWinningATwoPlayerGameIsNamedAsTheWinner() {
        // Two players, Black to shoot, its last coin by the top-left pocket; the queen is in and covered.
        saveGame(3, "1|1|-1|2,50.0,50.0,0;1,6.0,6.0,1;0,50.0,60.0,1;0,60.0,60.0,1;3,50.0,12.0,1")
        val activity = Robolectric.buildActivity(CarromActivity::class.java).setup().get()
        val board = activity.window.decorView.descendants().filterIsInstance<CarromView>().single()
        val game = board.game!!
        game.moveStriker(20f)
        val striker = game.pieces.single { it.kind == Carrom.Kind.STRIKER }
        val contact = 6f + 0.7071f * (Carrom.COIN_R + Carrom.STRIKER_R)
        game.strike(atan2(contact - striker.y, contact - striker.x), 0.5f)
        board.playOut()

        assertEquals(Carrom.Side.BLACK, game.winner)
        val black = activity.getString(R.string.game_carrom_black)
        assertTrue(activity.window.decorView.shows(activity.getString(R.string.game_carrom_wins, black)))
    }

    @Test
    fun leavingWhileTheComputerAimsDoesNotFreezeTheGame() {
        // A saved game against the hard computer, Black (the computer) to shoot.
        saveGame(2, Carrom().apply { reset() }.serialize().replaceFirst("0|", "1|"))
        val controller = Robolectric.buildActivity(CarromActivity::class.java).create().start().resume()
        val activity = controller.get()
        val game = activity.window.decorView.descendants().filterIsInstance<CarromView>().single().game!!
        // Left at once, while the computer is still choosing its shot; that shot is dropped.
        controller.pause().stop()
        Thread.sleep(3000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // Back on the screen the computer chooses again and shoots.
        controller.restart().start().resume()
        val deadline = System.currentTimeMillis() + 30_000
        while (game.phase == Carrom.Phase.AIMING && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertEquals(Carrom.Phase.MOVING, game.phase)
    }

    @Test
    fun pocketingTheLastCoinAfterTheQueenIsCoveredWins() {
        // White's last coin sits by the bottom-left pocket; the queen is in and covered.
        val game = Carrom()
        // Each piece is kind (white, black, queen, striker), x, y, on the board.
        assertTrue(game.restore("0|1|-1|2,50.0,50.0,0;0,6.0,94.0,1;1,50.0,40.0,1;1,60.0,40.0,1;3,50.0,88.0,1"))
        game.moveStriker(20f)
        val striker = game.pieces.single { it.kind == Carrom.Kind.STRIKER }
        // Hit the coin full on along the line from the pocket through it.
        val contactX = 6f + 0.7071f * (Carrom.COIN_R + Carrom.STRIKER_R)
        val contactY = 94f - 0.7071f * (Carrom.COIN_R + Carrom.STRIKER_R)
        game.strike(atan2(contactY - striker.y, contactX - striker.x), 0.5f)
        assertEquals(1, game.coinsLeft(Carrom.Side.WHITE))
        while (game.advance(0.02f)) Unit
        assertEquals(0, game.coinsLeft(Carrom.Side.WHITE))
        assertEquals(Carrom.Phase.OVER, game.phase)
        assertEquals(Carrom.Side.WHITE, game.winner)

        assertFalse(game.restore("not a board"))
    }
}
