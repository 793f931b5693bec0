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
 * A small trend line over a short series (the last days of an exchange rate), with a faint fill
 * under it and a dot on the newest value. It has no axes: it shows the direction, the numbers are
 * in the rows beside it.
 */
class SparklineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.dp(2f)
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePath = Path()
    private val fillPath = Path()

    private var values: List<Double> = emptyList()
    private var lineColor: Int = ContextCompat.getColor(context, R.color.st_accent)

    fun setData(values: List<Double>, color: Int) {
        this.values = values; lineColor = color
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Screens add it to a card without layout params, so it keeps its own 56 dp height
        // whatever the height spec asks for.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), context.dp(56))
    }

    override fun onDraw(canvas: Canvas) {
        // A line needs two points, and stepX divides by size - 1.
        if (values.size < 2) return
        // The padding keeps the end dot and the stroke inside the view.
        val pad = dp(6f)
        val w = width - pad * 2f
        val h = height - pad * 2f
        val minValue = values.min()
        val maxValue = values.max()
        // A flat series would divide by zero; it is drawn as a level line through the middle.
        val range = maxValue - minValue
        val stepX = w / (values.size - 1)

        fun x(i: Int) = pad + i * stepX
        fun y(v: Double): Float =
            if (range <= 0.0) pad + h / 2f else pad + ((1.0 - (v - minValue) / range) * h).toFloat()

        linePath.reset(); fillPath.reset()
        linePath.moveTo(x(0), y(values[0]))
        fillPath.moveTo(x(0), height.toFloat())
        fillPath.lineTo(x(0), y(values[0]))
        for (i in 1 until values.size) {
            linePath.lineTo(x(i), y(values[i]))
            fillPath.lineTo(x(i), y(values[i]))
        }
        fillPath.lineTo(x(values.size - 1), height.toFloat())
        fillPath.close()

        // The same hue at about 13% opacity, so the fill tints the card without hiding it.
        fill.color = (lineColor and 0xFFFFFF) or 0x22000000
        canvas.drawPath(fillPath, fill)
        line.color = lineColor
        canvas.drawPath(linePath, line)
        dot.color = lineColor
        canvas.drawCircle(x(values.size - 1), y(values.last()), dp(3.5f), dot)
    }
}
