package com.norvolio.smarttools.tools

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.game.BrickBreaker
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.BrickBreakerView

/**
 * Brick Breaker: drag the paddle, tap to launch the ball and break every brick; a cleared field
 * brings the next level, faster and in another pattern. Three balls are lost and the game is over.
 *
 * The game is kept in shared preferences whenever a ball is lost, a level cleared, or the screen
 * left, so it resumes at the same level, score and bricks with the ball back on the paddle. The
 * best score is kept there too.
 */
class BrickBreakerActivity : BaseToolActivity() {
    override val toolTitle: String get() = getString(R.string.game_bb_title)

    private val sp by lazy { getSharedPreferences("stp_games", Context.MODE_PRIVATE) }
    private val ui = Handler(Looper.getMainLooper())
    private val game = BrickBreaker()
    private lateinit var board: BrickBreakerView
    private lateinit var scoreValue: TextView
    private lateinit var livesValue: TextView
    private lateinit var levelValue: TextView
    private lateinit var bestValue: TextView
    private lateinit var status: TextView
    private var lastFrame = 0L

    /** Advances the ball by the time since the last frame while it is in play. */
    private val frame = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            // A long gap (the main thread was busy) is cut short so the ball doesn't jump.
            game.step(((now - lastFrame) / 1000f).coerceIn(0f, MAX_FRAME_SECONDS))
            lastFrame = now
            board.invalidate()
            if (game.state == BrickBreaker.State.RUNNING) {
                if (game.lastHit >= 0) render()
                ui.postDelayed(this, FRAME_MS)
            } else afterRun()
        }
    }

    override fun buildContent() {
        game.best = sp.getInt(KEY_BEST, 0)
        if (!game.restore(sp.getString(KEY_STATE, null))) game.reset()

        scoreValue = scoreText(22f)
        livesValue = scoreText(22f)
        levelValue = scoreText(22f)
        bestValue = scoreText(22f)
        status = addScoreRow(
            getString(R.string.game_score) to scoreValue,
            getString(R.string.game_bb_lives) to livesValue,
            getString(R.string.game_bb_level) to levelValue,
            getString(R.string.game_best) to bestValue,
        )

        board = BrickBreakerView(this).apply {
            game = this@BrickBreakerActivity.game
            onTap = { onTapField() }
        }
        content.addView(board, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })

        addPrimaryButton(getString(R.string.game_new)).setOnClickListener { restart() }
        render()
    }

    private fun onTapField() {
        when (game.state) {
            BrickBreaker.State.READY -> {
                game.launch()
                lastFrame = SystemClock.uptimeMillis()
                ui.removeCallbacks(frame)
                ui.postDelayed(frame, FRAME_MS)
            }
            BrickBreaker.State.LIFE_LOST, BrickBreaker.State.CLEARED -> { game.proceed(); persist() }
            else -> {}
        }
        board.invalidate()
        render()
    }

    /** The ball has stopped: a life lost, a level cleared or the game over. */
    private fun afterRun() {
        persist()
        render()
        if (game.state == BrickBreaker.State.OVER) gameOverSheet(
            getString(R.string.game_bb_over_title), getString(R.string.game_block_over_body, game.score, game.best),
            getString(R.string.game_bb_again)
        ) { restart() }
    }

    private fun render() {
        scoreValue.text = game.score.toString()
        livesValue.text = game.lives.toString()
        levelValue.text = game.level.toString()
        bestValue.text = game.best.toString()
        status.text = getString(
            when (game.state) {
                BrickBreaker.State.READY -> R.string.game_bb_cta
                BrickBreaker.State.RUNNING -> R.string.game_bb_running
                BrickBreaker.State.LIFE_LOST -> R.string.game_bb_life_lost
                BrickBreaker.State.CLEARED -> R.string.game_bb_cleared
                BrickBreaker.State.OVER -> R.string.game_bb_over_title
            }
        )
    }

    private fun restart() {
        ui.removeCallbacks(frame)
        game.reset()
        persist()
        board.invalidate()
        render()
    }

    private fun persist() {
        sp.edit().putString(KEY_STATE, game.serialize()).putInt(KEY_BEST, game.best).apply()
    }

    override fun onPause() {
        super.onPause()
        // The ball stops here; the saved game comes back with it on the paddle.
        ui.removeCallbacks(frame)
        // A cleared field saved as it stands would come back with no bricks to break, so the
        // next level it leads to is saved instead.
        if (game.state == BrickBreaker.State.CLEARED) game.proceed()
        persist()
        if (game.state == BrickBreaker.State.RUNNING) game.restore(game.serialize())
        render()
    }

    private companion object {
        const val KEY_STATE = "brick_state"
        const val KEY_BEST = "brick_best"
        const val FRAME_MS = 16L
        const val MAX_FRAME_SECONDS = 0.05f
    }
}
