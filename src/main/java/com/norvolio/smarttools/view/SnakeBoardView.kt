package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.norvolio.smarttools.game.Snake
import com.norvolio.smarttools.util.dp
import kotlin.math.abs

/**
 * Canvas-drawn Snake field: a checkered grid, the snake with a brighter head and the food. A swipe
 * in any direction is reported through [onSwipe]; the view holds no game state beyond presentation.
 */
class SnakeBoardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    var game: Snake? = null

    /** Invoked with the swipe's main direction once the finger has moved far enough. */
    var onSwipe: ((Snake.Dir) -> Unit)? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var downX = 0f
    private var downY = 0f
    private var swiped = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val g = game
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Square cells: the field is as tall as its rows need at the given width.
        setMeasuredDimension(width, if (g == null) width else width * g.rows / g.cols)
    }

    override fun onDraw(canvas: Canvas) {
        val g = game ?: return
        val cell = width / g.cols.toFloat()
        for (i in 0 until g.cols * g.rows) {
            paint.color = if ((i % g.cols + i / g.cols) % 2 == 0) FIELD else FIELD_ALT
            cellRect(i, g, cell, 0f)
            canvas.drawRect(rect, paint)
        }
        if (g.food >= 0) {
            paint.color = FOOD
            cellRect(g.food, g, cell, cell * 0.18f)
            canvas.drawOval(rect, paint)
        }
        val corner = dp(context, 4).toFloat()
        g.body.forEachIndexed { index, part ->
            paint.color = when {
                g.state == Snake.State.OVER && index == 0 -> DEAD
                index == 0 -> HEAD
                else -> BODY
            }
            cellRect(part, g, cell, cell * 0.06f)
            canvas.drawRoundRect(rect, corner, corner, paint)
        }
    }

    private fun cellRect(index: Int, g: Snake, cell: Float, inset: Float) {
        val x = index % g.cols * cell
        val y = index / g.cols * cell
        rect.set(x + inset, y + inset, x + cell - inset, y + cell - inset)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y; swiped = false
                // Keeps a scrolling parent from taking the swipe.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // The turn is taken as soon as the finger has travelled far enough, not at lift,
                // so a fast snake answers quickly; one swipe gives one turn.
                val dx = event.x - downX
                val dy = event.y - downY
                if (!swiped && maxOf(abs(dx), abs(dy)) >= dp(context, SWIPE_DP)) {
                    swiped = true
                    onSwipe?.invoke(
                        if (abs(dx) > abs(dy)) (if (dx > 0) Snake.Dir.RIGHT else Snake.Dir.LEFT)
                        else (if (dy > 0) Snake.Dir.DOWN else Snake.Dir.UP)
                    )
                }
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private companion object {
        const val SWIPE_DP = 24
        const val FIELD = 0xFF1F2A1F.toInt()
        const val FIELD_ALT = 0xFF243124.toInt()
        const val FOOD = 0xFFE0453A.toInt()
        const val HEAD = 0xFF8BE36B.toInt()
        const val BODY = 0xFF49B54A.toInt()
        const val DEAD = 0xFF9AA3B5.toInt()
    }
}
