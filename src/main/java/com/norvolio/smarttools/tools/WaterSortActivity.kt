package com.norvolio.smarttools.tools

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.game.WaterSort
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.WaterSortView

/**
 * Water Sort at three levels: tap a tube, then the tube to pour its top colour into; the puzzle is
 * solved when every tube holds one colour. Moves can be undone; a dead end says so.
 *
 * The puzzle is kept in shared preferences after every move, so one left half-way resumes where it
 * stood, and so is the fewest moves each level was solved in.
 */
class WaterSortActivity : BaseToolActivity() {
    override val toolTitle: String get() = getString(R.string.game_ws_title)

    private val sp by lazy { getSharedPreferences("stp_games", Context.MODE_PRIVATE) }
    private val levels = WaterSort.Level.entries
    private lateinit var game: WaterSort
    private lateinit var board: WaterSortView
    private lateinit var movesValue: TextView
    private lateinit var bestValue: TextView
    private lateinit var status: TextView

    override fun buildContent() {
        game = WaterSort.restore(sp.getString(KEY_STATE, null))
            ?: WaterSort.create(levels.getOrNull(sp.getInt(KEY_LEVEL, 0)) ?: WaterSort.Level.EASY)

        addChipRow(levels.map { getString(levelLabel(it)) }, game.level.ordinal, 4).onChange { i ->
            sp.edit().putInt(KEY_LEVEL, i).apply()
            newPuzzle(levels[i])
        }

        movesValue = scoreText()
        bestValue = scoreText()
        status = addScoreRow(
            getString(R.string.game_ws_moves) to movesValue,
            getString(R.string.game_best) to bestValue,
            topDp = 8,
        )

        board = WaterSortView(this).apply {
            game = this@WaterSortActivity.game
            onTubeTapped = { tube -> onTap(tube) }
        }
        content.addView(board, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })

        addSecondaryButton(getString(R.string.game_ws_undo)) {
            board.selected = -1
            if (game.undo()) afterChange()
        }
        addPrimaryButton(getString(R.string.game_new)).setOnClickListener { newPuzzle(game.level) }
        render()
    }

    private fun levelLabel(level: WaterSort.Level) = when (level) {
        WaterSort.Level.EASY -> R.string.game_ws_easy
        WaterSort.Level.MEDIUM -> R.string.game_ws_medium
        WaterSort.Level.HARD -> R.string.game_ws_hard
    }

    /** First tap picks a tube to pour from; the second pours, or picks another tube if it can't. */
    private fun onTap(tube: Int) {
        if (game.isWon) return
        val from = board.selected
        when {
            from == tube -> board.selected = -1
            from >= 0 && game.pour(from, tube) -> {
                board.selected = -1
                afterChange()
                if (game.isWon) showSolved()
            }
            game.tubes[tube].isNotEmpty() -> board.selected = tube
            else -> board.selected = -1
        }
        render()
    }

    private fun afterChange() {
        sp.edit().putString(KEY_STATE, game.serialize()).apply()
        board.invalidate()
        render()
    }

    private fun best(level: WaterSort.Level) = sp.getInt(KEY_BEST + level.name, 0)

    private fun render() {
        movesValue.text = game.moves.toString()
        // No best until the level has been solved once.
        bestValue.text = best(game.level).takeIf { it > 0 }?.toString() ?: "–"
        status.text = getString(
            when {
                game.isWon -> R.string.game_ws_won_title
                game.isStuck() -> R.string.game_ws_stuck
                board.selected >= 0 -> R.string.game_ws_pick_target
                else -> R.string.game_ws_cta
            }
        )
    }

    private fun showSolved() {
        val best = best(game.level)
        if (best == 0 || game.moves < best) sp.edit().putInt(KEY_BEST + game.level.name, game.moves).apply()
        render()
        gameOverSheet(
            getString(R.string.game_ws_won_title), getString(R.string.game_ws_won_body, game.moves, best(game.level)),
            getString(R.string.game_ws_next)
        ) { newPuzzle(game.level) }
    }

    private fun newPuzzle(level: WaterSort.Level) {
        game = WaterSort.create(level)
        board.selected = -1
        board.game = game
        afterChange()
    }

    private companion object {
        const val KEY_STATE = "watersort_state"
        const val KEY_LEVEL = "watersort_level"
        /** Followed by the level's name: the fewest moves that level was solved in. */
        const val KEY_BEST = "watersort_best_"
    }
}
