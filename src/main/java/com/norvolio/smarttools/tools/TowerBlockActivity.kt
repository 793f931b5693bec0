package com.norvolio.smarttools.tools

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.game.TowerBlock
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.TowerBlockView

/**
 * Tower Block: a block slides to and fro above the tower and a tap drops it; whatever hangs over
 * the level below is cut off, and a full miss ends the game.
 *
 * The running tower lives only while the screen is open (the view's frame loop pauses with the
 * screen and picks up again on return); the best height is kept in shared preferences.
 */
class TowerBlockActivity : BaseToolActivity() {
    override val toolTitle: String get() = getString(R.string.game_tower_title)

    private val sp by lazy { getSharedPreferences("stp_games", Context.MODE_PRIVATE) }
    private val game = TowerBlock()
    private lateinit var board: TowerBlockView
    private lateinit var heightValue: TextView
    private lateinit var bestValue: TextView
    private lateinit var status: TextView

    override fun buildContent() {
        game.best = sp.getInt(KEY_BEST, 0)
        game.reset()

        heightValue = scoreText()
        bestValue = scoreText()
        status = addScoreRow(
            getString(R.string.game_tower_height) to heightValue,
            getString(R.string.game_best) to bestValue,
        )

        board = TowerBlockView(this).apply {
            game = this@TowerBlockActivity.game
            onDropped = { stacked -> afterDrop(stacked) }
        }
        // The view has no size of its own; a fixed height gives it room for its seven rows.
        content.addView(board, LinearLayout.LayoutParams(-1, dp(440)).apply { topMargin = dp(10) })

        addPrimaryButton(getString(R.string.game_new)).setOnClickListener { restart() }
        render()
    }

    private fun afterDrop(stacked: Boolean) {
        render()
        if (game.lastWasPerfect && stacked) status.text = getString(R.string.game_tower_perfect)
        if (!stacked) {
            sp.edit().putInt(KEY_BEST, game.best).apply()
            showOver()
        }
    }

    private fun render() {
        heightValue.text = game.height.toString()
        bestValue.text = game.best.toString()
        status.text = getString(if (game.over) R.string.game_tower_over_title else R.string.game_tower_cta)
    }

    private fun restart() {
        game.reset()
        board.resetCamera()
        render()
    }

    private fun showOver() = gameOverSheet(
        getString(R.string.game_tower_over_title), getString(R.string.game_tower_over_body, game.height, game.best),
        getString(R.string.game_tower_again)
    ) { restart() }

    override fun onResume() {
        super.onResume()
        board.start()
    }

    override fun onPause() {
        super.onPause()
        // Stopping the frame loop freezes the block where it is until the screen comes back.
        board.stop()
        sp.edit().putInt(KEY_BEST, game.best).apply()
    }

    private companion object {
        const val KEY_BEST = "tower_best"
    }
}
