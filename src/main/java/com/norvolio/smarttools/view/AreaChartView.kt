package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.dp

/**
 * Two filled area series over the same points on one shared scale from zero, e.g. the amount
 * invested and the value it grows to, year by year. The second series is drawn first so that the
 * first, usually the smaller, stays visible in front of it.
 */
class AreaChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.dp(2f)
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val baseline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_track)
        strokeWidth = context.dp(1f)
    }
    private val linePath = Path()
    private val fillPath = Path()

    private var first: List<Double> = emptyList()
    private var second: List<Double> = emptyList()
    private var firstColor: Int = ContextCompat.getColor(context, R.color.st_sub)
    private var secondColor: Int = ContextCompat.getColor(context, R.color.st_accent)

    fun setSeries(first: List<Double>, second: List<Double>, firstColor: Int, secondColor: Int) {
        this.first = first; this.second = second
        this.firstColor = firstColor; this.secondColor = secondColor
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val pad = dp(4f)
        val bottom = height - pad
        canvas.drawLine(0f, bottom, width.toFloat(), bottom, baseline)
        // Both series share the top value, so their heights compare directly; an all-zero chart
        // keeps a scale of 1 rather than divide by zero.
        val top = (first + second).maxOrNull()?.takeIf { it > 0.0 } ?: 1.0
        drawArea(canvas, second, secondColor, top, pad, bottom)
        drawArea(canvas, first, firstColor, top, pad, bottom)
    }

    private fun drawArea(canvas: Canvas, values: List<Double>, color: Int, top: Double, pad: Float, bottom: Float) {
        // An area needs two points, and stepX divides by size - 1.
        if (values.size < 2) return
        val stepX = (width - pad * 2f) / (values.size - 1)
        fun x(i: Int) = pad + i * stepX
        // Negative values sit on the baseline: the chart starts at zero.
        fun y(v: Double) = bottom - (v.coerceAtLeast(0.0) / top * (bottom - pad)).toFloat()

        linePath.reset(); fillPath.reset()
        linePath.moveTo(x(0), y(values[0]))
        fillPath.moveTo(x(0), bottom)
        fillPath.lineTo(x(0), y(values[0]))
        for (i in 1 until values.size) {
            linePath.lineTo(x(i), y(values[i]))
            fillPath.lineTo(x(i), y(values[i]))
        }
        fillPath.lineTo(x(values.size - 1), bottom)
        fillPath.close()

        // About 20% opacity, so the back series still shows through the front one.
        fill.color = (color and 0xFFFFFF) or 0x33000000
        canvas.drawPath(fillPath, fill)
        line.color = color
        canvas.drawPath(linePath, line)
    }
}
