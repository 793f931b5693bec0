package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.norvolio.smarttools.game.Carrom

/**
 * The slider under the carrom board that places the striker along the baseline. Its scale lines
 * up with the board above (same frame share, 100 units wide), so the knob sits right under the
 * striker. Dragging reports the board x through [onMove]; while [active] is false (the computer's
 * turn, a moving shot, a finished game) the rail is dimmed and ignores touches.
 */
class CarromRailView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /** Invoked with the board x (0..100) under the finger. */
    var onMove: ((Float) -> Unit)? = null

    var active = true
        set(value) { field = value; invalidate() }

    /** Where the knob is drawn, in board units. */
    var strikerX = Carrom.BOARD / 2f
        set(value) { field = value; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val pad get() = width * FRAME_SHARE
    private val unit get() = (width - 2f * pad) / Carrom.BOARD

    override fun onDraw(canvas: Canvas) {
        val cy = height / 2f
        val left = pad + (Carrom.BOARD / 2f - Carrom.BASELINE_HALF) * unit
        val right = pad + (Carrom.BOARD / 2f + Carrom.BASELINE_HALF) * unit
        paint.alpha = 255
        paint.color = TRACK
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = height * 0.14f
        canvas.drawLine(left, cy, right, cy, paint)
        paint.color = if (active) KNOB else KNOB_IDLE
        canvas.drawCircle(pad + strikerX * unit, cy, height * 0.36f, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!active) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Keeps a scrolling parent from taking the sideways drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                onMove?.invoke((event.x - pad) / unit)
            }
            MotionEvent.ACTION_UP -> performClick()
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private companion object {
        /** The board view's frame share, so the two scales line up. */
        const val FRAME_SHARE = 0.075f
        const val TRACK = 0xFF6E4423.toInt()
        const val KNOB = 0xFF2C3E63.toInt()
        const val KNOB_IDLE = 0xFF9AA3B5.toInt()
    }
}
