package com.norvolio.smarttools.tools

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.game.Carrom
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleSheet
import com.norvolio.smarttools.ui.sheetAction
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.CarromRailView
import com.norvolio.smarttools.view.CarromTrayView
import com.norvolio.smarttools.view.CarromView

/**
 * Carrom against the computer or a second player. The rules and the computer's
 * shots come from [Carrom]; this activity shows the board, rail and tray and
 * decides when the computer's turn may begin.
 */
class CarromActivity : BaseToolActivity() {

    /**
     * Shared by the games; Carrom's keys start with carrom_.
     */
    private val sp by lazy { getSharedPreferences("stp_games", Context.MODE_PRIVATE) }
    private val ui = Handler(Looper.getMainLooper())

    private var level: Carrom.Level? = Carrom.Level.MEDIUM
    private val modes = listOf<Carrom.Level?>(
        Carrom.Level.EASY, Carrom.Level.MEDIUM, Carrom.Level.HARD, null
    )

    private val game = Carrom()
    private lateinit var board: CarromView
    private lateinit var rail: CarromRailView
    private lateinit var tray: CarromTrayView
    private lateinit var status: TextView
    private var thinking = false
    /** Counts computer turns; a worker whose turn was called off (restart, leaving) plays nothing. */
    private var aiRun = 0

    private fun modeLabel(l: Carrom.Level?) = when (l) {
        Carrom.Level.EASY -> R.string.game_carrom_easy
        Carrom.Level.MEDIUM -> R.string.game_carrom_medium
        Carrom.Level.HARD -> R.string.game_carrom_hard
        null -> R.string.game_carrom_two_player
    }

    /** Two-player carrom waits on whoever is at the table; vs AI it is White's. */
    private val humanTurn get() = level == null || game.turn == Carrom.Side.WHITE

    override fun buildContent() {
        // A missing key reads as index 1, MEDIUM, and so does an index out of range; index 3 is
        // two players.
        level = sp.getInt(KEY_MODE, 1).let { if (it in modes.indices) modes[it] else Carrom.Level.MEDIUM }
        // game.level takes no null, so two-player still gives it MEDIUM. maybeAiTurn never starts
        // a computer shot when level is null.
        game.level = level ?: Carrom.Level.MEDIUM
        if (!game.restore(sp.getString(KEY_STATE, null))) game.reset()

        addChipRow(modes.map { getString(modeLabel(it)) }, modes.indexOf(level).coerceAtLeast(0), 4)
            .onChange { i ->
                val picked = modes[i]
                // Tapping the chip already selected keeps the current game instead of restarting
                // it.
                if (picked == level) return@onChange
                level = picked
                game.level = picked ?: Carrom.Level.MEDIUM
                // Stores the chip index, not the level, matching how buildContent reads it back.
                sp.edit().putInt(KEY_MODE, i).apply()
                restart()
            }

        status = TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(colorInt(R.color.st_sub))
            textSize = 13f
            setLineSpacing(0f, 1.15f)
        }
        content.addView(status, LinearLayout.LayoutParams(-1, -2)
            .apply { topMargin = dp(10) })

        board = CarromView(this).apply {
            game = this@CarromActivity.game
            onShotSettled = { afterShot() }
            onAimChanged = { }
        }
        content.addView(board, LinearLayout.LayoutParams(-1, -2)
            .apply { topMargin = dp(8) })

        rail = CarromRailView(this).apply {
            // The striker position is read back from the game after moving, so rail and board
            // agree on it.
            onMove = {
                game.moveStriker(it)
                strikerX = game.strikerX
                board.invalidate()
            }
        }
        content.addView(rail, LinearLayout.LayoutParams(-1, dp(46))
            .apply { topMargin = dp(6) })

        tray = CarromTrayView(this)
        content.addView(tray, LinearLayout.LayoutParams(-1, dp(70))
            .apply { topMargin = dp(14) })

        addPrimaryButton(getString(R.string.game_new)).setOnClickListener { restart() }

        render()
        // A restored game may be waiting on the computer's turn, so it resumes here.
        maybeAiTurn()
    }

    private fun afterShot() {
        render()
        persist()
        // The state is saved before the result sheet opens, so the finished game is kept even if
        // the sheet is left open.
        if (game.phase == Carrom.Phase.OVER) showResult() else maybeAiTurn()
    }

    /**
     * Starts the computer's shot when it is its turn. The shot is chosen on a
     * background thread and played no sooner than [MIN_THINK_MS] after starting;
     * the [thinking] flag keeps it to one shot at a time.
     */
    private fun maybeAiTurn() {
        // Runs only against the computer, while aiming, on Black's turn, and when no search is
        // already going.
        if (level == null || game.phase != Carrom.Phase.AIMING
            || game.turn == Carrom.Side.WHITE || thinking
        ) return
        // Set before render so the board and rail lock and the status shows the computer thinking
        // for the whole search.
        thinking = true
        render()
        val startedAt = System.currentTimeMillis()
        val run = ++aiRun
        Thread {
            // Only the shot search runs here; the board is touched back on the main thread.
            val (x, ax, ay) = game.chooseShot()
            // Pads the computer's turn to at least MIN_THINK_MS. A search taking 120 ms waits 380
            // ms more, and one taking 700 ms is played at once.
            val wait = (MIN_THINK_MS - (System.currentTimeMillis() - startedAt)).coerceAtLeast(0)
            ui.postDelayed({
                // The activity may have closed while the shot was queued, so the board is left
                // alone then.
                if (isFinishing || isDestroyed || run != aiRun) return@postDelayed
                thinking = false
                game.moveStriker(x)
                board.resetClock()
                game.strike(ax, ay)
                render()
                board.invalidate()
            }, wait)
        }.start()
    }

    private fun render() {
        // Controls stay locked on the computer's turn, during its search and after the game ends.
        val canPlay = humanTurn && !thinking && game.phase != Carrom.Phase.OVER
        board.interactive = canPlay
        rail.active = canPlay
        rail.strikerX = game.strikerX

        tray.set(
            game.coinsLeft(Carrom.Side.WHITE),
            game.coinsLeft(Carrom.Side.BLACK),
            game.queenPotted,
            getString(R.string.game_carrom_white),
            getString(R.string.game_carrom_black),
            if (game.phase == Carrom.Phase.OVER) null else (game.turn == Carrom.Side.WHITE)
        )

        val out = game.lastOutcome
        status.text = when {
            game.phase == Carrom.Phase.OVER -> resultHeading()
            thinking -> getString(R.string.game_carrom_thinking)
            // Fouls from the last shot are reported before whose turn it is.
            out != null && out.finishedBeforeQueen -> getString(R.string.game_carrom_queen_first)
            out != null && out.strikerPotted -> getString(R.string.game_carrom_foul)
            game.queenOwedBy != null && game.queenOwedBy == game.turn ->
                getString(R.string.game_carrom_queen)
            level == null -> getString(
                R.string.game_carrom_turn_of,
                getString(
                    if (game.turn == Carrom.Side.WHITE) R.string.game_carrom_white
                    else R.string.game_carrom_black
                )
            )
            humanTurn -> getString(R.string.game_carrom_cta)
            else -> getString(R.string.game_carrom_thinking)
        }
    }

    private fun restart() {
        // Drops a computer shot already posted so it cannot play on the fresh board.
        ui.removeCallbacksAndMessages(null)
        aiRun++
        thinking = false
        game.reset()
        board.game = game
        render()
        // Overwrites the saved state so the old game is not restored on the next launch.
        persist()
        maybeAiTurn()
    }

    /** With two players there is no "you", so the heading names the winning side. */
    private fun resultHeading(): String = if (level == null) {
        getString(
            R.string.game_carrom_wins,
            getString(
                if (game.winner == Carrom.Side.WHITE) R.string.game_carrom_white
                else R.string.game_carrom_black
            )
        )
    } else {
        getString(
            if (game.winner == Carrom.Side.WHITE) R.string.game_carrom_you_win
            else R.string.game_carrom_you_lose
        )
    }

    private fun showResult() {
        moduleSheet(resultHeading()) { col, sheet ->
            col.addView(TextView(this).apply {
                text = getString(
                    R.string.game_carrom_left,
                    game.coinsLeft(Carrom.Side.WHITE),
                    game.coinsLeft(Carrom.Side.BLACK)
                )
                setTextColor(colorInt(R.color.st_sub))
                textSize = 14f
            }, LinearLayout.LayoutParams(-1, -2))
            col.addView(sheetAction(getString(R.string.game_carrom_again), primary = true) {
                sheet.dismiss()
                restart()
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) })
        }.show()
    }

    private fun persist() {
        sp.edit().putString(KEY_STATE, game.serialize()).apply()
    }

    override fun onPause() {
        super.onPause()
        // Drops a computer shot that is still waiting to be played.
        ui.removeCallbacksAndMessages(null)
        // The dropped shot is chosen again on return, so the game doesn't wait on it forever.
        aiRun++
        thinking = false
        persist()
    }

    override fun onResume() {
        super.onResume()
        maybeAiTurn()
    }

    override val toolTitle get() = getString(R.string.game_carrom_title)

    private companion object {
        const val KEY_MODE = "carrom_mode"
        const val KEY_STATE = "carrom_state"
        /** Shortest time the computer's turn takes before its shot is played. */
        const val MIN_THINK_MS = 500L
    }
}
