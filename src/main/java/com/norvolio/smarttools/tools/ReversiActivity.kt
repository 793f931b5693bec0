package com.norvolio.smarttools.tools

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.game.Reversi
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleSheet
import com.norvolio.smarttools.ui.sheetAction
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.ReversiView
import kotlin.concurrent.thread

/**
 * Reversi game.
 *
 * The human plays black against a computer opponent that picks its move on a
 * background thread, with flip animations, or two players share the board.
 * The four modes (easy/medium/hard computer + two players) are chosen from a
 * chip row; the mode and the game state are saved in shared preferences.
 */
class ReversiActivity : BaseToolActivity() {
    override val toolTitle: String get() = getString(R.string.game_rev_title)

    private val sp by lazy { getSharedPreferences("stp_games", Context.MODE_PRIVATE) }
    private val ui = Handler(Looper.getMainLooper())
    private val game = Reversi()

    /**
     * The saved mode is an index into this list, so reordering it changes what stored values mean.
     * Null stands for two players.
     */
    private val modes = listOf(Reversi.Level.EASY, Reversi.Level.MEDIUM, Reversi.Level.HARD, null)
    private var level: Reversi.Level? = Reversi.Level.MEDIUM   // null = 2 players
    private lateinit var status: TextView
    private lateinit var board: ReversiView
    private lateinit var score: TextView

    /**
     * In two-player mode every turn is a human turn. Otherwise only black (side 1) is the human's.
     */
    private val humanTurn: Boolean get() = level == null || game.turn == 1
    private var thinking = false
    /** Counts computer turns; a worker whose turn was called off (restart, leaving) plays nothing. */
    private var aiRun = 0

    override fun buildContent() {
        // The default of 1 selects MEDIUM. An out-of-range stored index also falls back to MEDIUM.
        val savedMode = sp.getInt(KEY_MODE, 1)
        level = if (savedMode in modes.indices) modes[savedMode] else Reversi.Level.MEDIUM
        // If the saved state is missing or cannot be restored, start a fresh game.
        if (!game.restore(sp.getString(KEY_STATE, null))) game.reset()

        val labels = modes.map { getString(modeLabel(it)) }
        addChipRow(labels, modes.indexOf(level).coerceAtLeast(0), 4).onChange { i ->
            val m = modes[i]
            if (m != level) {
                level = m
                sp.edit().putInt(KEY_MODE, i).apply()
                restart()
            }
        }

        status = TextView(this).apply {
            gravity = Gravity.CENTER; setTextColor(colorInt(R.color.st_sub))
            textSize = 13f
        }
        content.addView(status, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })

        board = ReversiView(this).apply {
            game = this@ReversiActivity.game
            onTapped = { cell -> onTap(cell) }
        }
        content.addView(board, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })

        score = TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(colorInt(R.color.st_text))
            textSize = 15f
            setTypeface(Typeface.create("monospace", Typeface.BOLD), Typeface.BOLD)
        }
        content.addView(score, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })

        addPrimaryButton(getString(R.string.game_new)).setOnClickListener { restart() }

        render()
        maybeAiMove()
    }

    private fun modeLabel(m: Reversi.Level?) = when (m) {
        Reversi.Level.EASY -> R.string.game_rev_easy
        Reversi.Level.MEDIUM -> R.string.game_rev_medium
        Reversi.Level.HARD -> R.string.game_rev_hard
        null -> R.string.game_rev_two_player
    }

    private fun restart() {
        // This drops any queued computer move so it cannot land on the new board. Clearing
        // thinking lets maybeAiMove start again.
        ui.removeCallbacksAndMessages(null)
        aiRun++
        thinking = false
        game.reset()
        board.showHints = true
        board.game = game
        render(); persist()
        maybeAiMove()
    }

    private fun onTap(cell: Int) {
        // This blocks taps while a computer move is pending, so the board stays as it was when the
        // worker started.
        if (thinking || game.isOver || !humanTurn) return
        val side = game.turn
        // Flips must be read before play(), which changes the board they are computed from. An
        // empty list means the cell is not a legal move, so the tap is ignored.
        val flips = game.flipsFor(cell, side)
        if (flips.isEmpty()) return
        game.play(cell)
        board.animateFlips(flips, side)
        afterMove()
    }

    private fun afterMove() {
        render(); persist()
        if (game.isOver) showResult() else maybeAiMove()
    }

    /** If it's the computer's turn, think on a worker thread then play + animate. */
    private fun maybeAiMove() {
        val lvl = level
        // The thinking flag keeps a second worker thread from starting while one is running.
        if (lvl == null || game.isOver || game.turn == 1 || thinking) return
        thinking = true
        board.showHints = false   // hide move hints while the computer decides
        render()
        val start = System.currentTimeMillis()
        val run = ++aiRun
        // The worker searches its own copy, so the main thread can reset or play meanwhile.
        val snap = Reversi().apply { restore(game.serialize()) }
        thread {
            val move = snap.aiMove(lvl)
            // Wait out the rest of the minimum think time before playing.
            val wait = (MIN_THINK_MS - (System.currentTimeMillis() - start)).coerceAtLeast(0)
            ui.postDelayed({
                // The activity may have been closed during the delay, so touching views would be
                // wrong.
                if (isFinishing || isDestroyed || run != aiRun) return@postDelayed
                thinking = false
                board.showHints = true
                // A negative result plays nothing. afterMove still runs, so the status, the saved
                // state and the game-over check are refreshed.
                if (move >= 0) {
                    val side = game.turn
                    val flips = game.flipsFor(move, side)
                    game.play(move)
                    board.animateFlips(flips, side)
                }
                afterMove()
            }, wait)
        }
    }

    private fun render() {
        val black = game.count(1)
        val white = game.count(2)
        score.text = if (level == null) getString(R.string.game_rev_score_2p, black, white)
        else getString(R.string.game_rev_score, black, white)
        status.text = when {
            game.isOver -> resultText(black, white)
            thinking -> getString(R.string.game_rev_thinking)
            game.lastWasPass -> getString(R.string.game_rev_passed)
            level == null -> getString(
                R.string.game_rev_turn_of,
                getString(if (game.turn == 1) R.string.game_rev_black else R.string.game_rev_white)
            )
            else -> getString(R.string.game_rev_your_turn)
        }
        board.invalidate()
    }

    private fun resultText(black: Int, white: Int): String = when {
        black == white -> getString(R.string.game_rev_draw)
        // Two-player results reuse the turn label with the winning colour.
        level == null -> getString(
            R.string.game_rev_turn_of,
            getString(if (black > white) R.string.game_rev_black else R.string.game_rev_white)
        )
        black > white -> getString(R.string.game_rev_you_win)
        else -> getString(R.string.game_rev_you_lose)
    }

    private fun showResult() {
        val black = game.count(1)
        val white = game.count(2)
        moduleSheet(resultText(black, white)) { col, sheet ->
            col.addView(TextView(this).apply {
                text = if (level == null) getString(R.string.game_rev_score_2p, black, white)
                else getString(R.string.game_rev_score, black, white)
                setTextColor(colorInt(R.color.st_sub)); textSize = 14f
            }, LinearLayout.LayoutParams(-1, -2))
            col.addView(
                sheetAction(getString(R.string.game_rev_again), true) { sheet.dismiss(); restart() },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) })
        }.show()
    }

    private fun persist() {
        sp.edit().putString(KEY_STATE, game.serialize()).apply()
    }

    override fun onPause() {
        super.onPause()
        ui.removeCallbacksAndMessages(null)   // drop pending computer moves while paused
        // The dropped move is thought out again on return, so the game doesn't wait on it forever.
        aiRun++
        thinking = false
        // Saving here lets buildContent resume this game later.
        persist()
    }

    override fun onResume() {
        super.onResume()
        maybeAiMove()
    }

    private companion object {
        private const val KEY_MODE = "reversi_mode"
        private const val KEY_STATE = "reversi_state"
        /** The computer holds the board at least this long before playing its move. */
        private const val MIN_THINK_MS = 420L
    }
}
