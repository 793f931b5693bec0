/*
 * Draws a square ring chart. setSegments keeps only positive values and redraws; onDraw then
 * paints a full track circle and draws each segment as an arc proportional to its share of the
 * total, clockwise from the top, with a small gap between neighbours. centerText and subText
 * redraw when set and sit centered inside the ring.
 */
package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.dp

/** Donut ring chart with a small gap between segments. */
class DonutView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    data class Segment(val value: Double, val color: Int)

    private var segments: List<Segment> = emptyList()
    var centerText = ""; set(v) { field = v; invalidate() }
    var subText = ""; set(v) { field = v; invalidate() }

    private val strokeW = dp(context, 16).toFloat()
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = strokeW; strokeCap = Paint.Cap.BUTT
    }
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = strokeW
        color = ContextCompat.getColor(context, R.color.st_track)
    }
    private val bigPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_text)
        textAlign = Paint.Align.CENTER
        textSize = dp(context, 26).toFloat()
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
    }
    private val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_sub)
        textAlign = Paint.Align.CENTER
        textSize = dp(context, 12).toFloat()
    }

    /**
     * Dropping zero and negative values keeps the total and every sweep non-negative.
     */
    fun setSegments(list: List<Segment>) { segments = list.filter { it.value > 0 }; invalidate() }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = dp(context, 168)
        fun resolve(spec: Int): Int {
            val mode = MeasureSpec.getMode(spec); val v = MeasureSpec.getSize(spec)
            // EXACTLY takes the parent's size, AT_MOST caps the preferred size at that limit, and
            // UNSPECIFIED uses the preferred size unchanged.
            return when (mode) { MeasureSpec.EXACTLY -> v; MeasureSpec.AT_MOST -> minOf(v, size); else -> size }
        }
        val w = resolve(widthMeasureSpec); val h = resolve(heightMeasureSpec)
        val d = minOf(w, h)
        // Both sides take the smaller result so the ring is drawn as a circle, not an oval.
        setMeasuredDimension(d, d)
    }

    private val oval = RectF()
    override fun onDraw(canvas: Canvas) {
        // Half the stroke plus a pad keeps the thick stroke inside the bounds.
        val inset = strokeW / 2f + dp(this, 2)
        oval.set(inset, inset, width - inset, height - inset)
        canvas.drawArc(oval, 0f, 360f, false, trackPaint)

        val total = segments.sumOf { it.value }
        // With no segments the total is 0, so only the empty track is drawn and no division by
        // zero occurs.
        if (total > 0) {
            var start = -90f
            val gap = 2f
            for (s in segments) {
                val sweep = (s.value / total * 360.0).toFloat()
                arcPaint.color = s.color
                // Each arc is shifted forward by half the gap and shortened by the whole gap,
                // while start still advances by the full sweep. Values 3 and 1 give sweeps of 270°
                // and 90°, drawn from −89° for 268° and from 181° for 88°. Sweeps under 2.5° still
                // draw at least 0.5°.
                canvas.drawArc(oval, start + gap / 2f, (sweep - gap).coerceAtLeast(0.5f), false, arcPaint)
                start += sweep
            }
        }
        val cx = width / 2f; val cy = height / 2f
        canvas.drawText(centerText, cx, cy + dp(this, 4), bigPaint)
        if (subText.isNotEmpty()) canvas.drawText(subText, cx, cy + dp(this, 22), subPaint)
    }
}
