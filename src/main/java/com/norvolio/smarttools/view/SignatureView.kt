/*
 * Records touch input as Paths and draws them. ACTION_DOWN starts the current path, ACTION_MOVE
 * extends it with smoothed curves, and ACTION_UP or ACTION_CANCEL closes it and appends it to
 * strokes with the ink colour and width at that moment. onChanged fires when a stroke ends, on
 * clear, and on a successful undo. drawStrokes serves both onDraw and render, so the exported
 * bitmap holds what the view shows.
 */
package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A finger/stylus signature canvas. Records ink strokes and can render itself
 * to a transparent-background [Bitmap].
 */
class SignatureView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Keeps the colour and width in force when the stroke ended, so later changes to inkColor or
     * inkWidth leave finished strokes as they were.
     */
    private class Stroke(val path: Path, val color: Int, val width: Float)

    private val strokes = mutableListOf<Stroke>()
    /**
     * The stroke being drawn; null between gestures.
     */
    private var current: Path? = null
    private var lastX = 0f
    private var lastY = 0f

    /**
     * No invalidate here; a new value shows on the in-progress path at its next draw and is stored
     * with the stroke when the finger lifts.
     */
    var inkColor: Int = 0xFF14141E.toInt()
    var inkWidth: Float = 6f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }

    var onChanged: (() -> Unit)? = null

    /**
     * A stroke still in progress counts as content.
     */
    fun isEmpty(): Boolean = strokes.isEmpty() && current == null

    fun clear() {
        strokes.clear(); current = null
        invalidate(); onChanged?.invoke()
    }

    private fun drawStrokes(canvas: Canvas) {
        for (s in strokes) {
            paint.color = s.color; paint.strokeWidth = s.width
            canvas.drawPath(s.path, paint)
        }
        // The open stroke uses the live ink settings and is drawn last, above finished strokes.
        current?.let {
            paint.color = inkColor; paint.strokeWidth = inkWidth
            canvas.drawPath(it, paint)
        }
    }

    override fun onDraw(canvas: Canvas) {
        drawStrokes(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x; val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops an ancestor from taking over the gesture, for example to scroll, while a
                // stroke is drawn.
                parent?.requestDisallowInterceptTouchEvent(true)
                current = Path().apply { moveTo(x, y) }
                lastX = x; lastY = y
            }
            MotionEvent.ACTION_MOVE -> {
                // The previous point is the control point and the midpoint is the end, e.g. last
                // (0,0) and new (10,4) end the curve at (5,2), which gives smooth joins.
                current?.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f)
                lastX = x; lastY = y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Closes the gap between the last midpoint and the lift point.
                current?.lineTo(x, y)
                current?.let { strokes.add(Stroke(it, inkColor, inkWidth)) }
                current = null
                onChanged?.invoke()
                performClick()
            }
            else -> {}
        }
        invalidate()
        // Returning true for every event keeps the following MOVE and UP events of the gesture
        // coming to this view.
        return true
    }

    override fun performClick(): Boolean { super.performClick(); return true }

    /** Renders the strokes onto a transparent bitmap. */
    fun render(): Bitmap {
        // Sizes are raised to at least 1 because a zero-size bitmap cannot be created, as before
        // layout; a fresh ARGB_8888 bitmap starts fully transparent.
        val b = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        drawStrokes(Canvas(b))
        return b
    }

    /** Undo the last stroke. */
    fun undo() {
        // Only finished strokes can be undone; with none, nothing is redrawn and onChanged is not
        // called.
        if (strokes.isNotEmpty()) {
            strokes.removeAt(strokes.size - 1)
            invalidate(); onChanged?.invoke()
        }
    }
}
