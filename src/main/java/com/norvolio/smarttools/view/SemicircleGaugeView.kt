/*
 * Draws a half-circle gauge: a full track arc, a coloured arc whose sweep follows progress, a
 * large value string with an optional unit beside it, and an optional caption under the arc's
 * centre line. Each public setter stores its value and calls invalidate, so the next onDraw
 * repaints; progress is clamped to 0..1 first. onMeasure fixes the height from the width, and
 * onDraw derives centre and radius from the current size on every pass, reusing one RectF and
 * Paints built once.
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

/** A speedometer-style 180° gauge with a value + unit in the centre. */
class SemicircleGaugeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /** 0f..1f */
    var progress = 0f
        set(v) { field = v.coerceIn(0f, 1f); invalidate() }
    /**
     * Only stored here; onDraw copies it onto the arc paint before drawing.
     */
    var arcColor = ContextCompat.getColor(context, R.color.st_accent); set(v) { field = v; invalidate() }
    var valueText = ""; set(v) { field = v; invalidate() }
    var unitText = ""; set(v) { field = v; invalidate() }
    var caption = ""; set(v) { field = v; invalidate() }

    /**
     * Shared by track and arc, and half of it is subtracted when fitting the radius so the
     * round-capped stroke stays inside the view.
     */
    private val stroke = dp(context, 11).toFloat()
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = stroke; strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.st_track)
    }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = stroke; strokeCap = Paint.Cap.ROUND
    }
    private val bigPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_text); textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL); textSize = dp(context, 38).toFloat()
    }
    private val unitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_sub); textAlign = Paint.Align.LEFT
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); textSize = dp(context, 15).toFloat()
    }
    private val capPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_sub); textAlign = Paint.Align.CENTER
        textSize = dp(context, 13).toFloat()
    }
    private val oval = RectF()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // The height spec is ignored and height is always 60% of width, e.g. width 500 gives
        // height 300.
        val h = (w * 0.60f).toInt()
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        // The centre sits dp(this, 26) above the bottom edge, which leaves room for the caption
        // drawn below it.
        val cy = height.toFloat() - dp(this, 26)
        // Takes the smaller of the horizontal and vertical fits, each reduced by half the stroke
        // and a margin, so the arc fits in both directions.
        val r = (minOf(width / 2f - stroke / 2f - dp(this, 6), cy - stroke / 2f - dp(this, 4)))
        oval.set(cx - r, cy - r, cx + r, cy + r)
        // Canvas angles run clockwise from the positive x axis, so starting at 180° and sweeping
        // 180° traces the upper half from left to right.
        canvas.drawArc(oval, 180f, 180f, false, track)
        arc.color = arcColor
        // The sweep scales with progress, e.g. 0.5 gives 90° and the arc ends at the top.
        canvas.drawArc(oval, 180f, 180f * progress, false, arc)

        // big value and small unit inside the arc, caption below its centre line
        val baseline = cy - dp(this, 6)
        // Measured width of the value, used to place the unit against the value's right edge.
        val vw = bigPaint.measureText(valueText)
        // With a unit the value shifts left by dp(this, 8), so its right edge is cx + vw/2 - 8 and
        // the unit below starts at cx + vw/2 - 4, four units past it.
        canvas.drawText(valueText, cx - (if (unitText.isNotEmpty()) dp(this, 8) else 0), baseline, bigPaint)
        if (unitText.isNotEmpty()) {
            canvas.drawText(unitText, cx + vw / 2f - dp(this, 4), baseline, unitPaint)
        }
        if (caption.isNotEmpty()) {
            // The caption is centred dp(this, 16) below the arc's centre line, inside the space
            // reserved at the bottom.
            canvas.drawText(caption, cx, cy + dp(this, 16), capPaint)
        }
    }
}
