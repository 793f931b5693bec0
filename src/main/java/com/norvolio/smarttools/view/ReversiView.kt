package com.norvolio.smarttools.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.norvolio.smarttools.game.Reversi
import kotlin.math.abs

/**
 * Canvas-drawn Reversi board: a green felt grid with black and white discs, small dots on the
 * squares where the side to move may play, and a short turn-over animation for captured discs.
 * The view holds no game state beyond presentation — [game] owns it.
 */
class ReversiView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    var game: Reversi? = null
        set(value) { field = value; flipping = emptySet(); invalidate() }

    /** Invoked with the tapped square (row * 8 + column). */
    var onTapped: ((Int) -> Unit)? = null

    /** Whether the legal squares of the side to move are marked; off while the computer decides. */
    var showHints = true
        set(value) { field = value; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var flipping: Set<Int> = emptySet()
    private var flipSide = Reversi.BLACK
    private var flipProgress = 1f
    private var animator: ValueAnimator? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        val g = game ?: return
        val cell = width / Reversi.N.toFloat()
        canvas.drawColor(FELT)
        paint.color = GRID
        paint.strokeWidth = cell * 0.03f
        for (i in 0..Reversi.N) {
            canvas.drawLine(i * cell, 0f, i * cell, height.toFloat(), paint)
            canvas.drawLine(0f, i * cell, width.toFloat(), i * cell, paint)
        }
        val hints = if (showHints && !g.isOver) g.legalMoves(g.turn).keys else emptySet()
        for (i in 0 until Reversi.CELLS) {
            val cx = (i % Reversi.N + 0.5f) * cell
            val cy = (i / Reversi.N + 0.5f) * cell
            val side = g.cells[i]
            if (side == Reversi.EMPTY) {
                if (i in hints) {
                    paint.color = HINT
                    canvas.drawCircle(cx, cy, cell * 0.1f, paint)
                }
                continue
            }
            // A captured disc shrinks to an edge in its old colour, then opens in the new one.
            var widthShare = 1f
            var colour = side
            if (i in flipping && flipProgress < 1f) {
                widthShare = abs(1f - 2f * flipProgress)
                if (flipProgress < 0.5f) colour = if (flipSide == Reversi.BLACK) Reversi.WHITE else Reversi.BLACK
            }
            paint.color = if (colour == Reversi.BLACK) DISC_BLACK else DISC_WHITE
            val radius = cell * 0.4f
            canvas.drawOval(cx - radius * widthShare, cy - radius, cx + radius * widthShare, cy + radius, paint)
            if (i == g.lastMove) {
                paint.color = LAST_MOVE
                canvas.drawCircle(cx, cy, cell * 0.07f, paint)
            }
        }
    }

    /** Turns the [flips] discs over to [side]'s colour in a short animation. */
    fun animateFlips(flips: List<Int>, side: Int) {
        animator?.cancel()
        flipping = flips.toSet()
        flipSide = side
        flipProgress = 0f
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = FLIP_MS
            addUpdateListener { flipProgress = it.animatedValue as Float; invalidate() }
            start()
        }
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            val cell = width / Reversi.N.toFloat()
            // A tap on the far edge still falls in the last row or column.
            val c = (event.x / cell).toInt().coerceIn(0, Reversi.N - 1)
            val r = (event.y / cell).toInt().coerceIn(0, Reversi.N - 1)
            onTapped?.invoke(r * Reversi.N + c)
            performClick()
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val FLIP_MS = 260L
        val FELT = Color.rgb(34, 120, 76)
        val GRID = Color.rgb(22, 88, 54)
        val HINT = Color.argb(110, 255, 255, 255)
        val DISC_BLACK = Color.rgb(28, 28, 32)
        val DISC_WHITE = Color.rgb(244, 244, 240)
        val LAST_MOVE = Color.rgb(230, 74, 60)
    }
}
