package com.norvolio.smarttools.tools

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.game.TicTacToe
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.TicTacToeView

/**
 * Tic Tac Toe against the computer at three levels, or two players on one board.
 *
 * The person always plays X; rounds alternate who starts, so the computer opens every other
 * round. The board and the running tally are saved in shared preferences, so leaving the screen
 * and coming back resumes the same round.
 */
class TicTacToeActivity : BaseToolActivity() {
    override val toolTitle: String get() = getString(R.string.game_ttt_title)

    private val sp by lazy { getSharedPreferences("stp_games", Context.MODE_PRIVATE) }
    private val ui = Handler(Looper.getMainLooper())

    /** The chip index is the mode's ordinal, so the chips follow [TicTacToe.Mode]'s order. */
    private val modes = TicTacToe.Mode.entries
    private lateinit var game: TicTacToe
    private lateinit var status: TextView
    private lateinit var board: TicTacToeView
    private lateinit var tally: TextView

    /** True while the computer's move is queued; taps wait until it has landed. */
    private var thinking = false

    override fun buildContent() {
        // The mode is stored inside the saved game, so a restored game brings its own mode back.
        game = TicTacToe.restore(sp.getString(KEY_STATE, null)) ?: TicTacToe(TicTacToe.Mode.MEDIUM)

        addChipRow(modes.map { getString(modeLabel(it)) }, game.mode.ordinal, 4).onChange { i ->
            // A new mode starts a fresh series, since tallies against one level mean nothing at
            // another.
            if (modes[i] != game.mode) restart(TicTacToe(modes[i]))
        }

        status = TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(colorInt(R.color.st_sub))
            textSize = 14f
        }
        content.addView(status, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })

        board = TicTacToeView(this).apply {
            game = this@TicTacToeActivity.game
            onCellTapped = { cell -> onTap(cell) }
        }
        content.addView(board, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })

        tally = TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(colorInt(R.color.st_text))
            textSize = 15f
            setTypeface(Typeface.create("monospace", Typeface.BOLD), Typeface.BOLD)
        }
        content.addView(tally, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })

        addPrimaryButton(getString(R.string.game_ttt_next)).setOnClickListener {
            ui.removeCallbacksAndMessages(null)
            thinking = false
            game.nextRound()
            afterMove()
        }
        addSecondaryButton(getString(R.string.game_ttt_reset)) { restart(TicTacToe(game.mode)) }

        board.refresh()
        render()
    }

    private fun modeLabel(mode: TicTacToe.Mode) = when (mode) {
        TicTacToe.Mode.EASY -> R.string.game_ttt_easy
        TicTacToe.Mode.MEDIUM -> R.string.game_ttt_medium
        TicTacToe.Mode.HARD -> R.string.game_ttt_hard
        TicTacToe.Mode.TWO_PLAYER -> R.string.game_ttt_two_player
    }

    private fun restart(fresh: TicTacToe) {
        // A queued computer move belongs to the old board and must not land on the new one.
        ui.removeCallbacksAndMessages(null)
        thinking = false
        game = fresh
        board.game = fresh
        afterMove()
    }

    private fun onTap(cell: Int) {
        if (thinking || game.isAiTurn()) return
        // play refuses taken cells and finished rounds, so such taps change nothing.
        if (game.play(cell)) afterMove()
    }

    private fun afterMove() {
        board.refresh(animateWin = true)
        persist()
        maybeAiMove()
        render()
    }

    /** Queues the computer's move after a short pause, so its mark does not appear instantly. */
    private fun maybeAiMove() {
        if (thinking || game.isOver() || !game.isAiTurn()) return
        thinking = true
        ui.postDelayed({
            thinking = false
            game.play(game.aiMove())
            afterMove()
        }, AI_DELAY_MS)
    }

    private fun render() {
        val twoPlayers = game.mode == TicTacToe.Mode.TWO_PLAYER
        val x = getString(if (twoPlayers) R.string.game_ttt_x else R.string.game_ttt_you)
        val o = getString(if (twoPlayers) R.string.game_ttt_o else R.string.game_ttt_computer)
        tally.text = getString(R.string.game_ttt_tally, x, game.winsX, game.draws, o, game.winsO)
        status.text = when {
            game.isOver() -> when (game.winner()) {
                TicTacToe.X -> getString(R.string.game_ttt_wins, x)
                TicTacToe.O -> getString(R.string.game_ttt_wins, o)
                else -> getString(R.string.game_ttt_draw)
            }
            thinking -> getString(R.string.game_ttt_thinking)
            twoPlayers -> getString(R.string.game_ttt_turn_of, if (game.turn == TicTacToe.X) x else o)
            else -> getString(R.string.game_ttt_your_turn)
        }
    }

    private fun persist() {
        sp.edit().putString(KEY_STATE, game.toJson()).apply()
    }

    override fun onResume() {
        super.onResume()
        // A computer move dropped in onPause is queued again here, so the round never stalls on
        // the computer's turn.
        maybeAiMove()
        render()
    }

    override fun onPause() {
        super.onPause()
        ui.removeCallbacksAndMessages(null)
        thinking = false
        persist()
    }

    private companion object {
        const val KEY_STATE = "ttt_state"
        const val AI_DELAY_MS = 450L
    }
}
