package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.dp

/**
 * A history line over a fixed frame: each point is (x, y) in 0..1, x along the time span and y up
 * the value range, so the caller scales its own series (battery level, sound level) and this view
 * only draws it, with a faint fill beneath and a dot on the newest point.
 */
class BatteryChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private var points: List<PointF> = emptyList()

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.dp(2f)
        strokeJoin = Paint.Join.ROUND
        color = ContextCompat.getColor(context, R.color.st_accent)
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The accent at about 12 % opacity.
        color = (ContextCompat.getColor(context, R.color.st_accent) and 0x00FFFFFF) or 0x20000000
    }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = context.dp(1f)
        color = ContextCompat.getColor(context, R.color.st_track)
    }
    private val line = Path()
    private val fill = Path()

    fun setPoints(points: List<PointF>) {
        this.points = points
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Placed in a card without layout params, so it keeps its own 120 dp height.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), context.dp(120))
    }

    override fun onDraw(canvas: Canvas) {
        val pad = dp(6f)
        val w = width - pad * 2f
        val h = height - pad * 2f
        // Quarter lines give the eye a scale even before there is any data.
        for (i in 0..4) canvas.drawLine(pad, pad + h * i / 4f, pad + w, pad + h * i / 4f, gridPaint)
        if (points.isEmpty()) return
        fun x(p: PointF) = pad + p.x.coerceIn(0f, 1f) * w
        fun y(p: PointF) = pad + (1f - p.y.coerceIn(0f, 1f)) * h
        line.reset(); fill.reset()
        points.forEachIndexed { i, p -> if (i == 0) line.moveTo(x(p), y(p)) else line.lineTo(x(p), y(p)) }
        fill.addPath(line)
        fill.lineTo(x(points.last()), pad + h); fill.lineTo(x(points.first()), pad + h); fill.close()
        canvas.drawPath(fill, fillPaint)
        canvas.drawPath(line, linePaint)
        canvas.drawCircle(x(points.last()), y(points.last()), dp(3.5f), linePaint.also { it.style = Paint.Style.FILL })
        linePaint.style = Paint.Style.STROKE
    }
}
