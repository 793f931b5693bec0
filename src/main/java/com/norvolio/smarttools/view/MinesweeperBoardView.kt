package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.game.Minesweeper
import com.norvolio.smarttools.util.dp

/**
 * Draws a [Minesweeper] board and turns touches into cells.
 *
 * The view itself is dumb — it reads the game's state and reports taps and
 * long-presses via callbacks; redrawing happens on [refresh].
 */
class MinesweeperBoardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    var game: Minesweeper? = null

    /** Called with the index of a tapped cell. */
    var onTap: ((Int) -> Unit)? = null

    /** Called with the index of a long-pressed cell. */
    var onLongPress: ((Int) -> Unit)? = null

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
    private val rect = RectF()

    /** Number colour resources, 1..8, like real Minesweeper. */
    private val numberColors = intArrayOf(
        0,
        R.color.ms_n1, R.color.ms_n2,
        R.color.ms_n3, R.color.ms_n4,
        R.color.ms_n5, R.color.ms_n6,
        R.color.ms_n7, R.color.ms_n8
    )

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Without claiming ACTION_DOWN the detector gets no later events, so neither tap nor
        // long-press would fire.
        override fun onDown(e: MotionEvent) = true   // claim the stream
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            posAt(e)?.let { onTap?.invoke(it) }
            performClick()
            return true
        }
        // Once a long-press has fired, GestureDetector delivers no onSingleTapUp for the same
        // gesture, so one press never counts as both.
        override fun onLongPress(e: MotionEvent) {
            posAt(e)?.let { onLongPress?.invoke(it) }
        }
    })

    /** A square grid, so the cell size is just width / columns. */
    private fun cellSize(): Float {
        val g = game ?: return 0f
        // Rows use this same size, which matches the height that onMeasure derived from the grid.
        return width.toFloat() / g.width
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val g = game
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Height follows from the aspect ratio of the grid.
        val h = if (g == null) w else (w.toFloat() / g.width * g.height).toInt()
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        val g = game ?: return
        val cell = cellSize()
        // Insetting 1dp on every side leaves a 2dp gap between neighbouring cells.
        val pad = dp(context, 1)          // small gap so cells read as separate
        val corner = dp(context, 3).toFloat()

        for (i in 0 until g.cells) {
            val x = (i % g.width) * cell
            val y = (i / g.width) * cell
            rect.set(x + pad, y + pad, x + cell - pad, y + cell - pad)

            val revealed = g.revealed[i]
            fill.color = ContextCompat.getColor(context, when {
                // The exploded mine gets its own background, apart from the other revealed mines.
                revealed && g.mines[i] -> if (i == g.explodedAt) R.color.ms_exploded else R.color.ms_mine_bg
                revealed -> R.color.ms_open
                (i % g.width + i / g.width) % 2 == 0 -> R.color.ms_closed
                else -> R.color.ms_closed_alt
            })
            canvas.drawRoundRect(rect, corner, corner, fill)

            when {
                // Flag on a hidden cell.
                !revealed && g.flagged[i] ->
                    drawGlyph(canvas, "⚑", x, y, cell, R.color.ms_flag)

                // Revealed mine.
                revealed && g.mines[i] ->
                    drawGlyph(canvas, "✱", x, y, cell, R.color.ms_mine)

                // Number of neighbouring mines.
                revealed && g.adjacent[i] > 0 ->
                    drawGlyph(canvas, g.adjacent[i].toString(), x, y, cell,
                        numberColors[g.adjacent[i]])
            }
        }
    }

    private fun drawGlyph(canvas: Canvas, s: String, x: Float, y: Float, cell: Float, colorRes: Int) {
        text.color = ContextCompat.getColor(context, colorRes)
        text.textSize = cell * 0.56f
        val cy = y + cell / 2f - (text.descent() + text.ascent()) / 2f
        canvas.drawText(s, x + cell / 2f, cy, text)
    }

    private fun posAt(e: MotionEvent): Int? {
        val g = game ?: return null
        val cell = cellSize()
        if (cell <= 0f) return null
        val col = (e.x / cell).toInt()
        val row = (e.y / cell).toInt()
        if (col !in 0 until g.width || row !in 0 until g.height) return null
        // Row-major index, the same layout onDraw uses with i % width and i / width.
        return row * g.width + col
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = detector.onTouchEvent(event)

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /** Call after anything changes so the view repaints. */
    fun refresh() = invalidate()
}
