package com.norvolio.smarttools.tools

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.game.Minesweeper
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.MinesweeperBoardView

/**
 * Minesweeper at three levels.
 *
 * A tap opens a cell (or, on an opened number whose flags are all placed, clears around it); a
 * long press, or a tap while flag mode is on, plants a flag. The clock runs only while the screen
 * is open and the game is under way. The board and the best time per level are kept in shared
 * preferences, so a game left half-way resumes where it stood.
 */
class MinesweeperActivity : BaseToolActivity() {
    override val toolTitle: String get() = getString(R.string.game_ms_title)

    private val sp by lazy { getSharedPreferences("stp_games", Context.MODE_PRIVATE) }
    private val ui = Handler(Looper.getMainLooper())
    private val levels = Minesweeper.Level.entries
    private var level = Minesweeper.Level.BEGINNER
    private lateinit var game: Minesweeper
    private lateinit var board: MinesweeperBoardView
    private lateinit var minesValue: TextView
    private lateinit var timeValue: TextView
    private lateinit var bestValue: TextView
    private lateinit var status: TextView
    private var flagMode = false

    /** Adds a second to the clock every second while a started game is still being played. */
    private val tick = object : Runnable {
        override fun run() {
            if (game.started && game.state == Minesweeper.State.PLAYING) {
                game.elapsedMs += TICK_MS
                render()
            }
            ui.postDelayed(this, TICK_MS)
        }
    }

    override fun buildContent() {
        level = levels.getOrNull(sp.getInt(KEY_LEVEL, 0)) ?: Minesweeper.Level.BEGINNER
        // A saved board of another size than the saved level (never written so, but cheap to
        // guard) starts afresh instead.
        game = Minesweeper.restore(sp.getString(KEY_STATE, null))
            ?.takeIf { it.width == level.width && it.height == level.height }
            ?: Minesweeper.of(level)

        addChipRow(levels.map { getString(levelLabel(it)) }, level.ordinal, 4).onChange { i ->
            if (levels[i] != level) {
                level = levels[i]
                sp.edit().putInt(KEY_LEVEL, i).apply()
                restart()
            }
        }

        minesValue = scoreText(22f)
        timeValue = scoreText(22f)
        bestValue = scoreText(22f)
        status = addScoreRow(
            getString(R.string.game_ms_mines) to minesValue,
            getString(R.string.game_ms_time) to timeValue,
            getString(R.string.game_best) to bestValue,
            topDp = 8,
        )

        board = MinesweeperBoardView(this).apply {
            game = this@MinesweeperActivity.game
            onTap = { cell -> onCell(cell) }
            onLongPress = { cell -> if (game?.toggleFlag(cell) == true) afterMove() }
        }
        content.addView(board, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })

        addSwitchRow(getString(R.string.game_ms_flag_mode), flagMode).switch.setOnCheckedChangeListener { _, on ->
            flagMode = on
        }
        addPrimaryButton(getString(R.string.game_new)).setOnClickListener { restart() }
        render()
    }

    private fun levelLabel(level: Minesweeper.Level) = when (level) {
        Minesweeper.Level.BEGINNER -> R.string.game_ms_beginner
        Minesweeper.Level.INTERMEDIATE -> R.string.game_ms_intermediate
        Minesweeper.Level.EXPERT -> R.string.game_ms_expert
    }

    private fun onCell(cell: Int) {
        val changed = when {
            game.revealed[cell] -> game.chord(cell)
            flagMode -> game.toggleFlag(cell)
            else -> game.tap(cell)
        }
        if (changed) afterMove()
    }

    private fun afterMove() {
        // A win beats the stored time only when it is faster, or when there is none yet.
        if (game.state == Minesweeper.State.WON) {
            val best = sp.getLong(bestKey(), 0L)
            if (best == 0L || game.elapsedMs < best) sp.edit().putLong(bestKey(), game.elapsedMs).apply()
        }
        persist()
        board.refresh()
        render()
    }

    private fun restart() {
        game = Minesweeper.of(level)
        board.game = game
        // The grid's height follows its rows, so a new level needs a fresh measure.
        board.requestLayout()
        afterMove()
    }

    private fun render() {
        minesValue.text = game.minesRemaining.toString()
        timeValue.text = clock(game.elapsedMs)
        val best = sp.getLong(bestKey(), 0L)
        bestValue.text = if (best == 0L) "–" else clock(best)
        status.text = when (game.state) {
            Minesweeper.State.WON -> getString(R.string.game_ms_won, clock(game.elapsedMs))
            Minesweeper.State.LOST -> getString(R.string.game_ms_lost)
            Minesweeper.State.PLAYING -> getString(R.string.game_ms_cta)
        }
    }

    private fun clock(ms: Long): String {
        val seconds = ms / 1000
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }

    private fun bestKey() = "ms_best_" + level.name

    private fun persist() {
        sp.edit().putString(KEY_STATE, game.toJson()).apply()
    }

    override fun onResume() {
        super.onResume()
        ui.postDelayed(tick, TICK_MS)
    }

    override fun onPause() {
        super.onPause()
        // The clock stops while the screen is away, and the board is saved with its time.
        ui.removeCallbacks(tick)
        persist()
    }

    private companion object {
        const val KEY_STATE = "ms_state"
        const val KEY_LEVEL = "ms_level"
        const val TICK_MS = 1000L
    }
}
