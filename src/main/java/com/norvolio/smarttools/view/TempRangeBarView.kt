/*
 * Draws a fixed 6 dp high bar: a rounded track across the full width, with a rounded gradient
 * segment on top between two fractions of that width. setRange stores the fractions and asks for a
 * redraw, onSizeChanged rebuilds the gradient for the current width, and onDraw turns the
 * fractions into pixel positions. The height spec is ignored.
 */
package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.dp

/**
 * Slim horizontal bar showing a filled segment between a low and high fraction
 * (0..1) of the view's width.
 */
class TempRangeBarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private var loFrac = 0f
    private var hiFrac = 1f

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_field)
    }
    private val seg = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    fun setRange(lo: Float, hi: Float) {
        loFrac = lo.coerceIn(0f, 1f)
        // Clamping hi to at least lo keeps the segment from being inverted, so setRange(0.7f,
        // 0.3f) stores lo 0.7 and hi 0.7.
        hiFrac = hi.coerceIn(loFrac, 1f)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(w, dp(context, 6))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The gradient spans the whole view, not the segment, so a segment's colours depend on
        // where it sits along the bar.
        seg.shader = LinearGradient(
            0f, 0f, w.toFloat(), 0f,
            ContextCompat.getColor(context, R.color.st_accent),
            ContextCompat.getColor(context, R.color.st_warn),
            Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        val r = height / 2f
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, r, r, track)

        val x1 = loFrac * width
        // The segment is at least as wide as the bar is high, so an empty range still shows a
        // round dot: width 300, height 18, lo = hi = 0.5 gives x1 150 and x2 168.
        val x2 = (hiFrac * width).coerceAtLeast(x1 + height)
        rect.set(x1, 0f, x2, height.toFloat())
        canvas.drawRoundRect(rect, r, r, seg)
    }
}
