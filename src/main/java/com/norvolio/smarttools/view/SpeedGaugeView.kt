/*
 * Draws a gauge as a thick stroked arc that starts at 145 degrees and sweeps 250 degrees, fills
 * sweep × progress of it in arcColor on top, and puts a dot at the arc's start. Setting progress
 * or arcColor stores the value and calls invalidate, so the next onDraw repaints with it. Both
 * stroke paints are set up once in init, and only their colors change per draw. onMeasure ignores
 * the parent's specs and always asks for the same fixed square, which keeps the oval a circle.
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
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceIn

/** Circular speedometer gauge. */
class SpeedGaugeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Canvas angles run clockwise from 3 o'clock, so 145 is lower left and 145 + 250 = 395, i.e.
     * 35, lower right, leaving the gap at the bottom.
     */
    private val startAngle = 145f
    private val sweep = 250f
    private val trackPaint: Paint
    private val valuePaint: Paint
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val oval = RectF()
    private val strokeW: Float = dp(context, 15).toFloat()

    init {
        trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = strokeW
            strokeCap = Paint.Cap.ROUND
            color = ContextCompat.getColor(context, R.color.st_track)
        }
        valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = strokeW
            strokeCap = Paint.Cap.ROUND
        }
    }

    /**
     * The setter clamps into 0..1, so 1.4 becomes 1 and -0.2 becomes 0.
     */
    var progress: Float = 0f // 0..1
        set(v) {
            field = v.coerceIn(0f, 1f)
            invalidate()
        }

    var arcColor: Int = ContextCompat.getColor(context, R.color.st_accent)
        set(v) {
            field = v
            invalidate()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = dp(context, 230)
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        // Inset by half the stroke width plus a margin so the outer half of the stroke and its
        // round caps stay inside the view.
        val pad = strokeW / 2f + dp(this, 4)
        oval.set(pad, pad, width - pad, height - pad)

        canvas.drawArc(oval, startAngle, sweep, false, trackPaint)
        valuePaint.color = arcColor
        if (progress > 0f) {
            // At progress 0.5 this sweeps 125 degrees and ends at 270, straight up.
            canvas.drawArc(oval, startAngle, sweep * progress, false, valuePaint)
        }

        // Dot marking the start of the arc
        val cx = width / 2f
        val cy = height / 2f
        // Equals the oval's horizontal half-width, so the dot lands on the arc only while the view
        // stays square.
        val r = (width - pad * 2) / 2f
        val tip = Math.toRadians((startAngle).toDouble())
        val px = cx + (r * cos(tip)).toFloat()
        val py = cy + (r * sin(tip)).toFloat()
        dotPaint.color = arcColor
        canvas.drawCircle(px, py, dp(this, 5).toFloat(), dotPaint)
    }
}
