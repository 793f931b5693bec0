/*
 * Runs a Sudoku game whose state and best times live in the "stp_games" preferences. buildContent
 * restores the saved game, or starts an easy one when restore gives null. It then builds the
 * difficulty chips, status line, board, digit pad, notes, erase and undo keys, and the new-game
 * button. Every change goes through afterChange, which saves the game as JSON, refreshes the board
 * and re-renders the status and pad. A self-reposting tick on the main looper adds time while the
 * puzzle is unsolved; onResume starts it and onPause removes it and saves.
 */
package com.norvolio.smarttools.tools

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.game.Sudoku
import com.norvolio.smarttools.game.SudokuGame
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.SudokuBoardView

/**
 * Sudoku at four difficulties.
 *
 * A tap selects a cell and the digit pad fills it, or with notes on toggles a pencil mark; erase
 * and undo work on the selected cell and the last change. The clock runs while the screen is open
 * and the puzzle unsolved. The game and the best time per difficulty are kept in shared
 * preferences, so a puzzle left half-way resumes where it stood.
 */
class SudokuActivity : BaseToolActivity() {
    override val toolTitle: String get() = getString(R.string.game_sudoku_title)

    /**
     * Holds the game under KEY_STATE and one best time per difficulty under "sudoku_best_<name>",
     * where 0 means no record.
     */
    private val sp by lazy { getSharedPreferences("stp_games", Context.MODE_PRIVATE) }
    /**
     * A main-looper handler, so the tick runs on the UI thread and can update views.
     */
    private val ui = Handler(Looper.getMainLooper())
    private val difficulties = Sudoku.Difficulty.entries
    private lateinit var game: SudokuGame
    private lateinit var board: SudokuBoardView
    private lateinit var status: TextView
    private lateinit var notesButton: TextView
    private val digitButtons = ArrayList<TextView>()
    /**
     * Kept only in this field, not in the saved game, so a recreated screen starts in digit mode.
     */
    private var notesMode = false

    /** Adds a second to the clock every second until the puzzle is solved. */
    private val tick = object : Runnable {
        override fun run() {
            // A solved game is not timed, but the runnable still reposts itself, so the chain only
            // ends when onPause removes it.
            if (!game.isSolved) {
                // The clock grows by a fixed 1000 ms per tick rather than by measured time.
                game.elapsedMs += TICK_MS
                render()
            }
            ui.postDelayed(this, TICK_MS)
        }
    }

    override fun buildContent() {
        game = SudokuGame.restore(sp.getString(KEY_STATE, null))
            ?: SudokuGame.from(Sudoku.generate(Sudoku.Difficulty.EASY), Sudoku.Difficulty.EASY)

        // The selected index is the difficulty's ordinal, which matches its position in entries.
        // Picking the current difficulty again does nothing.
        addChipRow(difficulties.map { getString(difficultyLabel(it)) }, game.difficulty.ordinal, 4).onChange { i ->
            if (difficulties[i] != game.difficulty) restart(difficulties[i])
        }

        status = TextView(this).apply {
            gravity = Gravity.CENTER
            setTextColor(colorInt(R.color.st_text))
            textSize = 15f
            setTypeface(Typeface.create("monospace", Typeface.BOLD), Typeface.BOLD)
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        content.addView(status, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })

        board = SudokuBoardView(this).apply {
            // The board and the activity share one game object, so restart has to hand the new
            // game to the board as well.
            game = this@SudokuActivity.game
            // A tap only changes the selection, so a status render is enough; nothing needs
            // saving.
            onCellTapped = { render() }
        }
        content.addView(board, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })

        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            for (digit in 1..9) {
                // Each button captures its own digit, 1 to 9, in pad order.
                val button = padButton(digit.toString()) { onDigit(digit) }
                digitButtons += button
                addView(button, LinearLayout.LayoutParams(0, dp(48), 1f))
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })

        notesButton = padButton(getString(R.string.game_sudoku_notes)) {
            notesMode = !notesMode
            render()
        }
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(notesButton, LinearLayout.LayoutParams(0, dp(44), 1f))
            addView(padButton(getString(R.string.game_sudoku_erase)) {
                // A selected value of -1 means no cell is selected, so erase does nothing.
                if (board.selected >= 0) { game.clear(board.selected); afterChange() }
            }, LinearLayout.LayoutParams(0, dp(44), 1f))
            addView(padButton(getString(R.string.game_sudoku_undo)) {
                // undo gives the position it reverted, or null when there is nothing to undo. The
                // selection moves to that cell before saving and redrawing.
                game.undo()?.let { board.selected = it; afterChange() }
            }, LinearLayout.LayoutParams(0, dp(44), 1f))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })

        addPrimaryButton(getString(R.string.game_new)).setOnClickListener { restart(game.difficulty) }
        // The board is refreshed before the first render, so it shows the restored state.
        board.refresh()
        render()
    }

    private fun difficultyLabel(difficulty: Sudoku.Difficulty) = when (difficulty) {
        Sudoku.Difficulty.EASY -> R.string.game_sudoku_easy
        Sudoku.Difficulty.MEDIUM -> R.string.game_sudoku_medium
        Sudoku.Difficulty.HARD -> R.string.game_sudoku_hard
        Sudoku.Difficulty.EXPERT -> R.string.game_sudoku_expert
    }

    private fun onDigit(digit: Int) {
        val pos = board.selected
        // A solved puzzle is left as it is; givens are refused by the game itself.
        if (pos < 0 || game.isSolved) return
        if (notesMode) game.toggleNote(pos, digit) else game.setDigit(pos, digit)
        afterChange()
        if (game.isSolved) {
            val best = sp.getLong(bestKey(), 0L)
            // A lower time wins, and 0 means no record yet. For example, a best of 312000 ms and a
            // solve at 290000 ms stores 290000.
            if (best == 0L || game.elapsedMs < best) sp.edit().putLong(bestKey(), game.elapsedMs).apply()
            // afterChange has already rendered once before the record was written, so the status
            // is rendered again after it.
            render()
        }
    }

    private fun afterChange() {
        // The game is saved on every change, so a killed process resumes at the last move.
        persist()
        board.refresh()
        render()
    }

    private fun restart(difficulty: Sudoku.Difficulty) {
        game = SudokuGame.from(Sudoku.generate(difficulty), difficulty)
        board.game = game
        // The selection is cleared so the old index does not carry over into the new puzzle.
        board.selected = -1
        afterChange()
    }

    private fun render() {
        val best = sp.getLong(bestKey(), 0L)
        // A dash stands in the best-time slot while this difficulty has no record.
        status.text = if (game.isSolved) getString(R.string.game_sudoku_solved, clock(game.elapsedMs))
        else getString(R.string.game_sudoku_clock, clock(game.elapsedMs), if (best == 0L) "–" else clock(best))
        notesButton.setTextColor(colorInt(if (notesMode) R.color.st_accent else R.color.st_sub))
        // A digit placed nine times is finished, so its key dims.
        digitButtons.forEachIndexed { i, button -> button.alpha = if (game.countOf(i + 1) >= 9) 0.35f else 1f }
    }

    private fun clock(ms: Long): String {
        val seconds = ms / 1000
        // For example, 125000 ms is 125 s, which shows as "2:05". Minutes are not wrapped into
        // hours, so 3725 s shows as "62:05".
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }

    /**
     * The key follows the current game's difficulty, so switching difficulty switches which record
     * is read and written.
     */
    private fun bestKey() = "sudoku_best_" + game.difficulty.name

    private fun persist() {
        sp.edit().putString(KEY_STATE, game.toJson()).apply()
    }

    private fun padButton(label: String, onClick: () -> Unit) = TextView(this).apply {
        text = label
        gravity = Gravity.CENTER
        textSize = 18f
        setTextColor(colorInt(R.color.st_accent))
        setTypeface(typeface, Typeface.BOLD)
        setOnClickListener { onClick() }
    }

    override fun onResume() {
        super.onResume()
        // The first tick comes one second after resuming. The matching removeCallbacks in onPause
        // keeps only one chain running.
        ui.postDelayed(tick, TICK_MS)
    }

    override fun onPause() {
        super.onPause()
        // The clock stops while the screen is away, and the puzzle is saved with its time.
        ui.removeCallbacks(tick)
        persist()
    }

    private companion object {
        const val KEY_STATE = "sudoku_state"
        const val TICK_MS = 1000L
    }
}
