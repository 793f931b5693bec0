/*
 * Runs a block puzzle game screen. It loads the best score and a saved board from private
 * preferences, and starts a fresh game when the saved board cannot be restored. It then builds a
 * score/best header, a hint line, the board view and a new-game button. The activity and the view
 * share one BlockPuzzle instance: after each placement the view calls back, and the activity
 * refreshes the labels, saves the board and shows the game-over sheet once the model reports
 * isOver. The board is saved on placement, restart and pause, and the best score is saved on game
 * over and pause.
 */
package com.norvolio.smarttools.tools

import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.game.BlockPuzzle
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleSheet
import com.norvolio.smarttools.ui.sheetAction
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.BlockPuzzleView

class BlockPuzzleActivity : BaseToolActivity() {

    private lateinit var board: BlockPuzzleView
    private lateinit var scoreValue: TextView
    private lateinit var bestValue: TextView

    /**
     * Lazy because field initializers run before the activity has a usable context, so the
     * preferences are only opened on first use.
     */
    private val sp by lazy { getSharedPreferences("stp_games", MODE_PRIVATE) }
    /**
     * The same instance is handed to the board view, so moves made there change the score and
     * isOver values read in this class.
     */
    private val game = BlockPuzzle()

    override val toolTitle get() = getString(R.string.game_block_title)

    override fun buildContent() {
        game.best = sp.getInt(KEY_BEST, 0)
        // A missing (null) or unreadable saved board makes restore return false, and a new game is
        // started instead.
        if (!game.restore(sp.getString(KEY_BOARD, null))) game.reset()

        content.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                val (sC, sV) = statCell(getString(R.string.game_score))
                val (bC, bV) = statCell(getString(R.string.game_best))
                // The value labels are kept so that render can update them later without searching
                // the layout.
                scoreValue = sV; bestValue = bV
                // A zero width with weight 1 splits the row evenly between the score cell and the
                // best cell.
                addView(sC, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(bC, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) },
        )
        content.addView(
            TextView(this).apply {
                text = getString(R.string.game_block_cta)
                gravity = Gravity.CENTER
                setTextColor(colorInt(R.color.st_sub))
                textSize = 12.5f
                setLineSpacing(0f, 1.15f)
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) },
        )
        board = BlockPuzzleView(this).apply {
            this.game = this@BlockPuzzleActivity.game
            // Called by the view after each placed piece so that the labels, storage and game-over
            // check follow every move.
            onPlaced = { afterPlace() }
        }
        content.addView(board, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })

        addPrimaryButton(getString(R.string.game_new)).setOnClickListener { confirmNew() }

        render()
        // A restored board may already be finished, so the game-over sheet can appear as soon as
        // the screen opens.
        if (game.isOver) showOver()
    }

    private fun afterPlace() {
        render()
        // The board is saved before the game-over check, so a finished board is also stored.
        persist()
        if (game.isOver) showOver()
    }

    private fun render() {
        scoreValue.text = game.score.toString()
        bestValue.text = game.best.toString()
    }

    private fun persist() {
        sp.edit().putString(KEY_BOARD, game.serialize()).apply()
    }

    // Asks for confirmation only when a running game with points would be lost.
    private fun confirmNew() {
        // With a score of 0, or a finished game, nothing would be lost, so the game restarts at
        // once. With a running score of 120, a sheet shows that score and asks first.
        if (game.score == 0 || game.isOver) {
            restart()
            return
        }
        moduleSheet(getString(R.string.game_new_title)) { col, sheet ->
            col.addView(
                TextView(this).apply {
                    text = getString(R.string.game_new_body, game.score)
                    setTextColor(colorInt(R.color.st_sub))
                    textSize = 14f
                    setLineSpacing(0f, 1.2f)
                },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
            )
            col.addView(
                sheetAction(getString(R.string.game_new), primary = true) {
                    sheet.dismiss()
                    restart()
                },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    topMargin = dp(18)
                },
            )
        }.show()
    }

    private fun restart() {
        game.reset()
        // reset changes the shared model, so the view is told to redraw explicitly.
        board.invalidate()
        render()
        persist()
    }

    private fun showOver() {
        // The best score is written immediately, so it is kept even if the sheet is dismissed
        // without restarting.
        sp.edit().putInt(KEY_BEST, game.best).apply()
        moduleSheet(getString(R.string.game_block_over_title)) { col, sheet ->
            col.addView(
                TextView(this).apply {
                    text = getString(R.string.game_block_over_body, game.score, game.best)
                    setTextColor(colorInt(R.color.st_sub))
                    textSize = 14f
                    setLineSpacing(0f, 1.2f)
                },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
            )
            col.addView(
                sheetAction(getString(R.string.game_block_again), primary = true) {
                    sheet.dismiss()
                    restart()
                },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    topMargin = dp(18)
                },
            )
        }.show()
    }

    /**
     * Builds a vertical cell with a small uppercased label above a large bold monospace value. It
     * returns both views so the caller can keep the value label.
     */
    private fun statCell(label: String): Pair<LinearLayout, TextView> {
        val value = TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(colorInt(R.color.st_text))
            textSize = 24f
            setTypeface(Typeface.create("monospace", Typeface.BOLD), Typeface.BOLD)
        }
        val cell = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(
                TextView(this@BlockPuzzleActivity).apply {
                    text = label.uppercase()
                    gravity = Gravity.CENTER
                    setTextColor(colorInt(R.color.st_sub))
                    textSize = 10.5f
                    letterSpacing = 0.14f
                    // typeface here is the label's own current typeface, made bold.
                    setTypeface(typeface, Typeface.BOLD)
                },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
            )
            addView(value, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(2) })
        }
        return cell to value
    }

    override fun onPause() {
        super.onPause()
        // Saving on pause keeps an unfinished board and the best score when the user leaves the
        // screen mid-game.
        persist()
        sp.edit().putInt(KEY_BEST, game.best).apply()
    }

    /**
     * Keys inside the stp_games preferences file.
     */
    private companion object {
        const val KEY_BOARD = "block_board"
        const val KEY_BEST = "block_best"
    }
}
