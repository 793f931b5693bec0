package com.norvolio.smarttools.tools

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.game.Snake
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.SnakeBoardView

/**
 * Snake: a swipe starts the snake and steers it; each food grows it and speeds it up. Hitting a
 * wall or its own body ends the game, unless "wrap at edges" is on, when the walls lead round to
 * the other side.
 *
 * The running game lives only while the screen is open: leaving it holds the snake where it is
 * and the next swipe goes on. The best score and the wrap choice are kept in shared preferences.
 */
class SnakeActivity : BaseToolActivity() {
    override val toolTitle: String get() = getString(R.string.game_snake_title)

    private val sp by lazy { getSharedPreferences("stp_games", Context.MODE_PRIVATE) }
    private val ui = Handler(Looper.getMainLooper())
    private val game = Snake()
    private lateinit var board: SnakeBoardView
    private lateinit var scoreValue: TextView
    private lateinit var bestValue: TextView
    private lateinit var status: TextView
    private var ticking = false
    /** Whether this game has had its first swipe, so a held snake can be told from a fresh one. */
    private var started = false

    /** Moves the snake one cell, then waits the game's current tick, which shortens as it eats. */
    private val tick = object : Runnable {
        override fun run() {
            game.step()
            board.invalidate()
            render()
            if (game.state == Snake.State.RUNNING) ui.postDelayed(this, (game.tickSeconds * 1000).toLong())
            else {
                ticking = false
                if (game.state == Snake.State.OVER || game.state == Snake.State.WON) showOver()
            }
        }
    }

    override fun buildContent() {
        game.best = sp.getInt(KEY_BEST, 0)
        game.wrap = sp.getBoolean(KEY_WRAP, false)
        game.reset()

        scoreValue = scoreText()
        bestValue = scoreText()
        status = addScoreRow(
            getString(R.string.game_score) to scoreValue,
            getString(R.string.game_best) to bestValue,
        )

        board = SnakeBoardView(this).apply {
            game = this@SnakeActivity.game
            onSwipe = { dir -> onTurn(dir) }
        }
        content.addView(board, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })

        // The engine allows wrap to change mid-game, so the switch takes effect at once.
        addSwitchRow(getString(R.string.game_snake_wrap), game.wrap).switch.setOnCheckedChangeListener { _, on ->
            game.wrap = on
            sp.edit().putBoolean(KEY_WRAP, on).apply()
        }
        addPrimaryButton(getString(R.string.game_new)).setOnClickListener { restart() }
        render()
    }

    private fun onTurn(dir: Snake.Dir) {
        game.turn(dir)
        started = true
        // The first swipe of a game (or after a pause) sets the snake running; the loop starts then.
        if (game.state == Snake.State.RUNNING && !ticking) {
            ticking = true
            ui.postDelayed(tick, (game.tickSeconds * 1000).toLong())
        }
        render()
    }

    private fun render() {
        scoreValue.text = game.score.toString()
        bestValue.text = game.best.toString()
        status.text = getString(
            when (game.state) {
                Snake.State.READY -> if (started) R.string.game_snake_paused else R.string.game_snake_cta
                Snake.State.RUNNING -> R.string.game_snake_speed
                Snake.State.OVER -> R.string.game_snake_over_title
                Snake.State.WON -> R.string.game_snake_won_title
            }, game.speedLevel
        )
    }

    private fun restart() {
        ui.removeCallbacks(tick)
        ticking = false
        started = false
        game.reset()
        board.invalidate()
        render()
    }

    private fun showOver() {
        sp.edit().putInt(KEY_BEST, game.best).apply()
        gameOverSheet(
            getString(if (game.state == Snake.State.WON) R.string.game_snake_won_title else R.string.game_snake_over_title),
            getString(R.string.game_block_over_body, game.score, game.best),
            getString(R.string.game_snake_again)
        ) { restart() }
    }

    override fun onPause() {
        super.onPause()
        // Holding the snake stops it mid-field; the next swipe sets it going again.
        ui.removeCallbacks(tick)
        ticking = false
        game.hold()
        render()
        sp.edit().putInt(KEY_BEST, game.best).apply()
    }

    private companion object {
        const val KEY_BEST = "snake_best"
        const val KEY_WRAP = "snake_wrap"
    }
}
