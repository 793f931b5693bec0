package com.norvolio.smarttools.tools

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.game.Game2048
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.Game2048BoardView

/**
 * 2048: swipes slide every tile that way and equal tiles merge. One move can be undone; reaching
 * 2048 is announced once and play may go on. The board and the best score are kept in shared
 * preferences, so a game left half-way resumes where it stood.
 */
class Game2048Activity : BaseToolActivity() {
    override val toolTitle: String get() = getString(R.string.game_2048_title)

    private val sp by lazy { getSharedPreferences("stp_games", Context.MODE_PRIVATE) }
    private val game = Game2048()
    private lateinit var board: Game2048BoardView
    private lateinit var scoreValue: TextView
    private lateinit var bestValue: TextView
    private lateinit var status: TextView

    override fun buildContent() {
        game.best = sp.getInt(KEY_BEST, 0)
        if (!game.restore(sp.getString(KEY_STATE, null))) game.reset()

        scoreValue = scoreText()
        bestValue = scoreText()
        status = addScoreRow(
            getString(R.string.game_score) to scoreValue,
            getString(R.string.game_best) to bestValue,
        )

        board = Game2048BoardView(this).apply {
            game = this@Game2048Activity.game
            onSwipe = { dir -> onMove(dir) }
        }
        content.addView(board, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })

        addSecondaryButton(getString(R.string.game_2048_undo)) { if (game.undo()) afterChange() }
        addPrimaryButton(getString(R.string.game_new)).setOnClickListener { game.reset(); afterChange() }
        render()
    }

    private fun onMove(dir: Game2048.Dir) {
        if (game.isGameOver() || !game.move(dir)) return
        afterChange()
        if (game.consumeWin()) showEnd(getString(R.string.game_2048_won_title), getString(R.string.game_2048_keep_going)) {}
        else if (game.isGameOver()) showEnd(getString(R.string.game_2048_over_title), getString(R.string.game_2048_again)) {
            game.reset(); afterChange()
        }
    }

    private fun afterChange() {
        // The game leaves its best to the screen, which raises it as the score passes it.
        if (game.score > game.best) game.best = game.score
        sp.edit().putString(KEY_STATE, game.toJson()).putInt(KEY_BEST, game.best).apply()
        board.invalidate()
        render()
    }

    private fun render() {
        scoreValue.text = game.score.toString()
        bestValue.text = game.best.toString()
        status.text = getString(if (game.isGameOver()) R.string.game_2048_over_title else R.string.game_2048_cta)
    }

    private fun showEnd(title: String, action: String, onAction: () -> Unit) =
        gameOverSheet(title, getString(R.string.game_block_over_body, game.score, game.best), action, onAction)

    private companion object {
        const val KEY_STATE = "g2048_state"
        const val KEY_BEST = "g2048_best"
    }
}
