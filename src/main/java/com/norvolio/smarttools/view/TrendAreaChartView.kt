/*
 * Draws a line chart of a float series with a gradient-filled area under it and a dot on the last
 * point, scaled so the series minimum and maximum touch the padded bottom and top. setData stores
 * the values and rebuilds the fill gradient. onSizeChanged rebuilds it as well, because the
 * gradient spans the view height.
 */
package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.dp

/** Filled area + line chart with a soft gradient under the curve. */
class TrendAreaChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.dp(2.6f)
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val baseline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_track)
        strokeWidth = context.dp(1).toFloat()
    }
    private val linePath = Path()
    private val fillPath = Path()

    private var data: FloatArray = floatArrayOf()
    private var lineColor: Int = ContextCompat.getColor(context, R.color.st_accent)

    fun setData(values: FloatArray, lineColor: Int = this.lineColor) {
        data = values; this.lineColor = lineColor
        buildShader(); invalidate()
    }

    private fun buildShader() {
        // Before the first layout the height is zero, so the gradient waits for onSizeChanged.
        if (height == 0) return
        fill.shader = LinearGradient(
            0f, dp(6f), 0f, height.toFloat(),
            (lineColor and 0xFFFFFF) or 0x42000000, 0x00000000, Shader.TileMode.CLAMP
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = buildShader()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // The height ignores the parent's spec and is always 128 dp, while the width takes the
        // spec size.
        val h = context.dp(128)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        // With fewer than two points nothing is drawn, which also keeps stepX from dividing by
        // zero.
        if (data.size < 2) return
        val pad = dp(10)
        val w = width.toFloat()
        val h = height.toFloat()
        val minV = data.min()
        val maxV = data.max()
        // For a flat series the range falls back to 1, so every point maps to y = h - pad and sits
        // on the baseline.
        val range = (maxV - minV).takeIf { it > 0.0001f } ?: 1f
        val stepX = w / (data.size - 1)

        fun x(i: Int) = i * stepX
        // For example, with h = 128, pad = 10, min 0 and max 4, the value 2 maps to 10 + 0.5 × 108
        // = 64.
        fun y(v: Float): Float = pad + (1f - (v - minV) / range) * (h - pad * 2f)

        // baseline
        canvas.drawLine(0f, h - pad, w, h - pad, baseline)

        linePath.reset(); fillPath.reset()
        linePath.moveTo(x(0), y(data[0]))
        // The fill starts and ends at the view's bottom edge rather than the baseline, so the
        // shaded area reaches the bottom.
        fillPath.moveTo(x(0), h)
        fillPath.lineTo(x(0), y(data[0]))
        for (i in 1 until data.size) {
            linePath.lineTo(x(i), y(data[i]))                // straight segments
            fillPath.lineTo(x(i), y(data[i]))
        }
        fillPath.lineTo(x(data.size - 1), h)
        fillPath.close()

        canvas.drawPath(fillPath, fill)
        line.color = lineColor
        canvas.drawPath(linePath, line)

        // last-point highlight
        dot.color = lineColor
        canvas.drawCircle(x(data.size - 1), y(data.last()), dp(4.5f), dot)
    }
}
