/*
 * Renders a 9x9 Sudoku from a SudokuGame and turns taps into cell indices numbered 0..80 row by
 * row (index = row × 9 + col). A touch-down picks the cell under the finger, stores it in
 * selected, which redraws, and reports the index through onCellTapped. Conflicts are cached only
 * by refresh, so refresh has to run after the game changes for onDraw to show them. onDraw paints
 * cell backgrounds ranked against the selection, then digits or notes, and draws the grid lines
 * last so they sit on top.
 */
package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.game.Sudoku
import com.norvolio.smarttools.game.SudokuGame
import com.norvolio.smarttools.util.dp

/** Sudoku board with cell highlighting, digits and pencil notes. */
class SudokuBoardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * While null, nothing is drawn and taps are ignored.
     */
    var game: SudokuGame? = null
    /**
     * -1 means no selection; any assignment, even of the same index, triggers a redraw.
     */
    var selected: Int = -1
        set(value) { field = value; invalidate() }

    var onCellTapped: ((Int) -> Unit)? = null

    /**
     * Cell indices from game.conflicts(), refreshed only in refresh.
     */
    private var conflicts: Set<Int> = emptySet()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val digit = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val note = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val rect = RectF()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // The height copies the width, so every cell is width / 9 on both axes.
        setMeasuredDimension(w, w) // square board
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only the initial touch-down selects a cell; returning true for every action keeps the
        // rest of the gesture coming to this view.
        if (event.actionMasked != MotionEvent.ACTION_DOWN) return true
        if (game == null) return true
        val cell = width / 9f
        // The clamp keeps edge or out-of-bounds touches on the board; on a 900 px board, x = 450
        // and y = 120 give col 4, row 1, index 13.
        val col = (event.x / cell).toInt().coerceIn(0, 8)
        val row = (event.y / cell).toInt().coerceIn(0, 8)
        val idx = row * 9 + col
        selected = idx
        onCellTapped?.invoke(idx)
        performClick()
        return true
    }

    /**
     * Calls the base implementation and reports the click as handled whatever it returns.
     */
    override fun performClick(): Boolean { super.performClick(); return true }

    fun refresh() {
        conflicts = game?.conflicts() ?: emptySet()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val g = game ?: return
        val cell = width / 9f
        val sel = selected
        // A cell value of 0 is treated as empty, so an empty selected cell tints no matching
        // digits.
        val selVal = if (sel >= 0) g.valueAt(sel) else 0
        val selRow = if (sel >= 0) sel / 9 else -1
        val selCol = if (sel >= 0) sel % 9 else -1

        // Background
        fill.color = ContextCompat.getColor(context, R.color.sk_bg)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fill)

        for (i in 0 until 81) {
            val r = i / 9; val c = i % 9
            val x = c * cell; val y = r * cell
            rect.set(x, y, x + cell, y + cell)

            // Backgrounds by priority: the selected cell, then cells sharing its nonzero value,
            // then cells in its row, column or 3x3 box, otherwise plain. With no selection, selRow
            // and selCol are -1, so no peer test matches.
            val bg = when {
                i == sel -> R.color.sk_sel
                selVal != 0 && g.valueAt(i) == selVal -> R.color.sk_same
                selRow == r || selCol == c ||
                    (selRow >= 0 && Sudoku.boxOf(r, c) == Sudoku.boxOf(selRow, selCol)) -> R.color.sk_peer
                else -> R.color.sk_cell
            }
            fill.color = ContextCompat.getColor(context, bg)
            canvas.drawRect(rect, fill)

            val v = g.valueAt(i)
            if (v != 0) {
                digit.textSize = cell * 0.56f
                digit.typeface = if (g.isGiven(i)) Typeface.create("sans-serif", Typeface.BOLD)
                                 else Typeface.create("sans-serif", Typeface.NORMAL)
                // A digit gets the conflict color only when the player entered it; givens keep
                // their own color even when they clash.
                digit.color = ContextCompat.getColor(context,
                    if (i in conflicts && !g.isGiven(i)) R.color.sk_conflict
                    else if (g.isGiven(i)) R.color.sk_given else R.color.sk_entry)
                // Subtracting the average of descent and ascent centres the glyph vertically on
                // the cell's middle, since text is drawn from its baseline.
                val ty = y + cell / 2f - (digit.descent() + digit.ascent()) / 2f
                canvas.drawText(v.toString(), x + cell / 2f, ty, digit)
            } else if (g.notes[i] != 0) {
                note.textSize = cell * 0.20f
                note.color = ContextCompat.getColor(context, R.color.sk_note)
                val sub = cell / 3f
                for (n in 1..9) if (g.hasNote(i, n)) {
                    // Each note n gets its own spot in a 3x3 sub-grid: 1 goes top left, 5 in the
                    // middle and 9 bottom right.
                    val sx = x + (n - 1) % 3 * sub + sub / 2f
                    val sy = y + (n - 1) / 3 * sub + sub / 2f -
                        (note.descent() + note.ascent()) / 2f
                    canvas.drawText(n.toString(), sx, sy, note)
                }
            }
        }

        // Grid lines: thin between cells, bold every 3 (box borders)
        for (k in 0..9) {
            // k = 0, 3, 6 and 9 are box borders and are drawn bold.
            val bold = k % 3 == 0
            line.color = ContextCompat.getColor(context, if (bold) R.color.sk_line_bold else R.color.sk_line)
            line.strokeWidth = (if (bold) dp(context, 2) else dp(context, 1)).toFloat()
            // At k = 9 the line would sit exactly on the right and bottom edges and be half
            // clipped, so its position is capped at width minus half the stroke.
            val p = (k * cell).coerceAtMost(width - line.strokeWidth / 2f)
            canvas.drawLine(p, 0f, p, height.toFloat(), line)
            canvas.drawLine(0f, p, width.toFloat(), p, line)
        }
    }
}
