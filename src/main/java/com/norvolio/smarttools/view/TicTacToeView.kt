/*
 * Renders the board from the game's cells array on each draw and reports taps as cell indices
 * through onCellTapped; the view never changes the game itself. After changing the game, the
 * caller should call refresh. refresh sets strikeProgress, directly or through an animator, and
 * onDraw reads it to decide how much of the win strike to draw.
 */
package com.norvolio.smarttools.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.norvolio.smarttools.R
import com.norvolio.smarttools.game.TicTacToe
import com.norvolio.smarttools.util.dp

/**
 * Canvas-drawn Tic Tac Toe board: grid, rounded X/O strokes and a sweeping
 * win strike. The view holds no game state beyond presentation — [game] owns it.
 */
class TicTacToeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * While this is null, onDraw returns before drawing anything, even the grid.
     */
    var game: TicTacToe? = null

    /** Invoked with the cell index (0..8) for the raw tap. */
    var onCellTapped: ((Int) -> Unit)? = null

    private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val strike = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val oval = RectF()
    private var strikeProgress = 0f
    private var animator: ValueAnimator? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = MeasureSpec.getSize(widthMeasureSpec)
        // The board is made square from the width spec alone, and the height spec is ignored.
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        val g = game ?: return
        val cell = width / 3f
        // Marks are inset 22% of a cell from each cell edge.
        val pad = cell * 0.22f

        // Grid: two inner vertical and two inner horizontal lines.
        grid.color = ContextCompat.getColor(context, R.color.ttt_grid)
        grid.strokeWidth = dp(context, 3).toFloat()
        for (i in 1..2) {
            val p = cell * i
            // Grid lines stop 6% of a cell short of the board edges.
            canvas.drawLine(p, cell * 0.06f, p, width - cell * 0.06f, grid)
            canvas.drawLine(cell * 0.06f, p, width - cell * 0.06f, p, grid)
        }

        // Marks: 1 is X, 2 is O.
        mark.strokeWidth = dp(context, 9).toFloat()
        for (i in 0..8) {
            val r = i / 3
            val c = i % 3
            val left = cell * c
            val top = cell * r
            // Any value other than 1 or 2, such as an empty cell, draws nothing.
            when (g.cells[i]) {
                1 -> {
                    mark.color = ContextCompat.getColor(context, R.color.ttt_x)
                    canvas.drawLine(left + pad, top + pad, left + cell - pad, top + cell - pad, mark)
                    canvas.drawLine(left + cell - pad, top + pad, left + pad, top + cell - pad, mark)
                }
                2 -> {
                    mark.color = ContextCompat.getColor(context, R.color.ttt_o)
                    oval.set(left + pad, top + pad, left + cell - pad, top + cell - pad)
                    canvas.drawOval(oval, mark)
                }
            }
        }

        // Win strike — sweeps across the winning line, driven by [strikeProgress].
        val line = g.winningLine()
        if (line != null) {
            // Only the first and third entries of the winning line are used, as the strike's two
            // ends.
            val a = center(line[0], cell)
            val b = center(line[2], cell)
            strike.color = ContextCompat.getColor(context, R.color.ttt_strike)
            strike.strokeWidth = dp(context, 6).toFloat()
            // Each end coordinate is interpolated by progress: from (50,50) to (250,250) at 0.5,
            // the end is (150,150).
            val endX = a.first + (b.first - a.first) * strikeProgress
            val endY = a.second + (b.second - a.second) * strikeProgress
            canvas.drawLine(a.first, a.second, endX, endY, strike)
        }
    }

    /**
     * Maps a cell index to its centre: cell 5 with size 100 gives column 2, row 1, and so
     * (250,150).
     */
    private fun center(cell: Int, size: Float): Pair<Float, Float> {
        val c = cell % 3
        val r = cell / 3
        return (c * size + size / 2f) to (r * size + size / 2f)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            val cell = width / 3f
            // Clamping keeps touches on or beyond the edge in range: with width 300, x = 300 gives
            // 3, which is clamped to 2.
            val c = (event.x / cell).toInt().coerceIn(0, 2)
            val r = (event.y / cell).toInt().coerceIn(0, 2)
            onCellTapped?.invoke(r * 3 + c)
            performClick()
        }
        // Returning true for every event keeps the gesture coming to this view, but only
        // ACTION_DOWN reports a cell.
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /** Redraws, optionally animating the win-strike reveal. */
    fun refresh(animateWin: Boolean = false) {
        val won = game?.winningLine() != null
        if (animateWin && won) {
            // The previous animator is cancelled first, so two animators never write
            // strikeProgress at once.
            animator?.cancel()
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 260
                addUpdateListener { strikeProgress = it.animatedValue as Float; invalidate() }
                start()
            }
        } else {
            animator?.cancel()
            // Without animation the strike jumps to full when won, or is cleared otherwise, for
            // example after a reset.
            strikeProgress = if (won) 1f else 0f
        }
        invalidate()
    }
}
