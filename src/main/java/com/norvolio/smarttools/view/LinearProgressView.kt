/*
 * Draws a pill-shaped bar: a full-width track, then either proportional coloured segments laid end
 * to end or one fill covering a fraction of the width. A non-empty segment list always takes
 * priority, so progress and fillColor are ignored while segments are set. Every setter invalidates
 * so changes repaint; barHeightDp also requests layout because it drives the measured height.
 */
package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.dp

/**
 * A self-drawn rounded linear progress bar.
 *
 * Two modes:
 *  - single determinate bar  — set [progress] (0..1) and [fillColor]
 *  - multi-segment stacked   — call [setSegments]
 */
class LinearProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /** One piece of a stacked bar: fills [value] of the track in [color]. */
    data class Segment(val value: Float, val color: Int)

    var progress: Float = 0f
        set(value) {
            // Out-of-range input is clamped, e.g. 1.4 draws as a full bar and -0.2 as none.
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    var fillColor: Int = ContextCompat.getColor(context, R.color.st_accent)
        set(value) { field = value; invalidate() }

    /** Bar height in dp. */
    var barHeightDp: Int = 8
        set(value) { field = value; requestLayout(); invalidate() }

    private var segments: List<Segment> = emptyList()

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_track)
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = dp(context, barHeightDp)
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        val w = width.toFloat()
        if (w <= 0f || h <= 0f) return
        // Half the height as corner radius makes both ends fully round.
        val radius = h / 2f

        // Track.
        rect.set(0f, 0f, w, h)
        canvas.drawRoundRect(rect, radius, radius, trackPaint)

        if (segments.isNotEmpty()) {
            val total = segments.sumOf { it.value.toDouble() }.toFloat()
            if (total <= 0f) return
            val gap = dp(context, 2).toFloat()
            var cursor = 0f
            segments.forEachIndexed { index, segment ->
                val fraction = segment.value / total
                // Each segment except the last gives up one gap of width, so the row still ends at
                // w; e.g. w=300 with values 1 and 3 gives 75 minus gap, then 225 starting at 75.
                val segWidth = (w * fraction) - (if (index < segments.size - 1) gap else 0f)
                if (segWidth > 0f) {
                    fillPaint.color = segment.color
                    rect.set(cursor, 0f, cursor + segWidth, h)
                    canvas.drawRoundRect(rect, radius, radius, fillPaint)
                }
                cursor += segWidth + gap
            }
        } else if (progress > 0f) {
            fillPaint.color = fillColor
            // A minimum width of h keeps tiny progress visible as a round dot; e.g. h=8, w=200,
            // progress 0.01 draws 8 px, not 2.
            rect.set(0f, 0f, (w * progress).coerceAtLeast(h), h)
            canvas.drawRoundRect(rect, radius, radius, fillPaint)
        }
    }

    /** Show several proportions side by side. Empty slots are skipped. */
    fun setSegments(list: List<Segment>) {
        // Zero and negative values are dropped so they neither draw nor count toward the total; an
        // empty result returns to single-bar mode.
        segments = list.filter { it.value > 0f }
        invalidate()
    }
}
