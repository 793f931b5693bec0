package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.norvolio.smarttools.game.BrickBreaker
import com.norvolio.smarttools.util.dp
import kotlin.math.abs

/**
 * Canvas-drawn Brick Breaker field, the game's 100×150 world scaled to the view's width: bricks
 * (hardened ones darker), the paddle and the ball. Dragging moves the paddle straight away; a tap
 * that barely moves is reported through [onTap] (launch, or go on after a lost ball or a cleared
 * level). The game itself runs in the screen's frame loop.
 */
class BrickBreakerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    var game: BrickBreaker? = null

    /** Invoked when a touch lifts close to where it went down. */
    var onTap: (() -> Unit)? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var downX = 0f
    private var downY = 0f

    private val scale get() = width / BrickBreaker.W

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, (width * BrickBreaker.H / BrickBreaker.W).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val g = game ?: return
        val s = scale
        canvas.drawColor(FIELD)
        val corner = dp(context, 3).toFloat()
        for (r in 0 until BrickBreaker.ROWS) for (c in 0 until BrickBreaker.COLS) {
            val hits = g.bricks[r * BrickBreaker.COLS + c]
            if (hits <= 0) continue
            paint.color = if (hits > 1) HARD_BRICK else ROW_COLOURS[r % ROW_COLOURS.size]
            rect.set(BrickBreaker.brickLeft(c) * s, BrickBreaker.brickTop(r) * s, BrickBreaker.brickRight(c) * s, BrickBreaker.brickBottom(r) * s)
            canvas.drawRoundRect(rect, corner, corner, paint)
        }
        paint.color = PADDLE
        val half = BrickBreaker.PADDLE_W / 2f
        rect.set((g.paddleX - half) * s, BrickBreaker.PADDLE_Y * s, (g.paddleX + half) * s, (BrickBreaker.PADDLE_Y + BrickBreaker.PADDLE_H) * s)
        canvas.drawRoundRect(rect, rect.height() / 2f, rect.height() / 2f, paint)
        paint.color = BALL
        canvas.drawCircle(g.ballX * s, g.ballY * s, BrickBreaker.BALL_R * s, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val g = game ?: return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y
                // Keeps a scrolling parent from taking the sideways drag.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                g.movePaddle(event.x / scale)
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                if (abs(event.x - downX) < dp(context, TAP_SLOP_DP) && abs(event.y - downY) < dp(context, TAP_SLOP_DP)) onTap?.invoke()
                else g.movePaddle(event.x / scale)
                invalidate()
                performClick()
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private companion object {
        const val TAP_SLOP_DP = 10
        const val FIELD = 0xFF15192A.toInt()
        const val PADDLE = 0xFFEDF2FA.toInt()
        const val BALL = 0xFFF2C81B.toInt()
        const val HARD_BRICK = 0xFF6B7385.toInt()
        val ROW_COLOURS = intArrayOf(
            0xFFE0453A.toInt(), 0xFFF28A1B.toInt(), 0xFFF2C81B.toInt(),
            0xFF49B54A.toInt(), 0xFF1BC4C9.toInt(), 0xFF3A7BE0.toInt(),
        )
    }
}
