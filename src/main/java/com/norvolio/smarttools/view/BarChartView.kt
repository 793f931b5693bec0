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
import kotlin.math.roundToInt

/**
 * Vertical bars on a scale from zero to a fixed top, each in its own colour with its label under
 * it and, when asked, its value above it: hours slept per weekday, UV index per hour.
 */
class BarChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /** One bar: its [value] on the chart's scale, its fill [color] (a colour value) and its [label]. */
    data class Bar(val value: Float, val color: Int, val label: String)

    private var bars: List<Bar> = emptyList()
    private var top = 1f
    private var showValues = false
    private var heightDp = 140

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.st_track)
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_sub)
        textAlign = Paint.Align.CENTER
        textSize = context.dp(11f)
    }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_text)
        textAlign = Paint.Align.CENTER
        textSize = context.dp(10f)
    }
    private val rect = RectF()

    /**
     * Shows [bars] against a scale whose top is [max]; a bar above it is drawn full height.
     * [showValues] writes each value over its bar, and [heightDp] is the chart's height.
     */
    fun setData(bars: List<Bar>, max: Float, showValues: Boolean, heightDp: Int) {
        this.bars = bars
        // A zero or negative top would divide by zero below; such a chart draws every bar empty.
        top = if (max > 0f) max else 1f
        this.showValues = showValues
        this.heightDp = heightDp
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(dp(heightDp), heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (bars.isEmpty()) return
        // Room under the bars for the labels, and over them for the values.
        val labelBand = dp(18f)
        val valueBand = if (showValues) dp(16f) else dp(2f)
        val chartBottom = height - labelBand
        val chartHeight = chartBottom - valueBand
        val slot = width.toFloat() / bars.size
        // Bars take 55% of their slot, at most 28 dp, so a few bars do not turn into blocks.
        val barWidth = (slot * 0.55f).coerceAtMost(dp(28f))
        val radius = dp(4f)
        bars.forEachIndexed { i, bar ->
            val cx = slot * i + slot / 2f
            rect.set(cx - barWidth / 2f, valueBand, cx + barWidth / 2f, chartBottom)
            canvas.drawRoundRect(rect, radius, radius, track)
            val share = (bar.value / top).coerceIn(0f, 1f)
            val barTop = chartBottom - chartHeight * share
            if (share > 0f) {
                fill.color = bar.color
                rect.set(cx - barWidth / 2f, barTop, cx + barWidth / 2f, chartBottom)
                canvas.drawRoundRect(rect, radius, radius, fill)
            }
            canvas.drawText(bar.label, cx, height - dp(4f), labelPaint)
            if (showValues && bar.value > 0f) canvas.drawText(valueText(bar.value), cx, barTop - dp(4f), valuePaint)
        }
    }

    /** One decimal at most, and none for whole numbers: 7.5, 8. */
    private fun valueText(value: Float): String {
        val tenths = (value * 10f).roundToInt()
        return if (tenths % 10 == 0) (tenths / 10).toString() else "%.1f".format(value)
    }
}
