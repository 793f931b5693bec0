/*
 * Draws a horizontal compass tape whose degree marks shift with the heading passed to setHeading,
 * under a fixed red pointer at the horizontal center. Each redraw walks every whole degree within
 * half the width on either side of the heading. It places each degree at its pixel offset from the
 * center and picks its mark from the value modulo 360: a cardinal tick with a label, a numbered
 * tick, or a short tick.
 */
package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.dp
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Horizontal compass strip: a fixed center pointer over a tape of degree ticks
 * and cardinal labels that scrolls with the current heading.
 */
class LinearCompassView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private var heading = 0f
    private val pxPerDeg = dp(context, 4.4f)

    private val cyan = ContextCompat.getColor(context, R.color.gps_cyan)
    private val cyanDim = ContextCompat.getColor(context, R.color.gps_cyan_dim)
    private val red = ContextCompat.getColor(context, R.color.gps_red)

    private val minorTick = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Keeps cyan's RGB but replaces its alpha with 0x55 to make the tick faint.
        color = (cyan and 0x00FFFFFF) or 0x55000000; strokeWidth = dp(context, 1f)
    }
    private val majorTick = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = cyan; strokeWidth = dp(context, 1.7f); strokeCap = Paint.Cap.ROUND
    }
    private val numPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = cyanDim; textAlign = Paint.Align.CENTER
        textSize = dp(context, 10f)
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
    }
    private val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = cyan; textAlign = Paint.Align.CENTER
        textSize = dp(context, 13f)
        typeface = Typeface.create("sans-serif-condensed-medium", Typeface.BOLD)
    }
    private val pointer = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = red }
    private val path = Path()
    private val cards = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

    fun setHeading(deg: Float) { heading = deg; invalidate() }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize returns the default size when the parent spec is unspecified, the smaller of
        // the default and the limit under AT_MOST, and the exact size under EXACTLY.
        val w = resolveSize(dp(context, 320), widthMeasureSpec)
        setMeasuredDimension(w, resolveSize(dp(context, 62), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val topMajor = dp(context, 42).toFloat()
        // This is the number of degrees visible on each side of center. The loop runs from the
        // floor to the ceiling of heading ± halfSpan: heading 10 with halfSpan 36.4 gives -27..47.
        val halfSpan = cx / pxPerDeg
        val lo = floor(heading - halfSpan).toInt()
        val hi = ceil(heading + halfSpan).toInt()

        var deg = lo
        while (deg <= hi) {
            val x = cx + (deg - heading) * pxPerDeg
            // Degrees that land more than 24 dp past either edge are skipped without drawing.
            if (x < -dp(context, 24) || x > width + dp(context, 24)) { deg++; continue }
            // Wraps any integer degree into 0..359, so headings below 0 or above 360 still get the
            // right marks; for example, -10 becomes 350.
            val d = ((deg % 360) + 360) % 360
            when {
                // This case is checked before the 10 and 5 cases, so every multiple of 45 gets the
                // tall tick and a label from cards. Only multiples of 90 also get a number, so 45
                // shows NE without a number.
                d % 45 == 0 -> {
                    canvas.drawLine(x, topMajor - dp(context, 18), x, topMajor, majorTick)
                    canvas.drawText(cards[(d / 45) % 8], x, topMajor + dp(context, 15), cardPaint)
                    if (d % 90 == 0) {
                        canvas.drawText(d.toString(), x, dp(context, 11).toFloat(), numPaint)
                    }
                }
                d % 10 == 0 -> {
                    canvas.drawLine(x, topMajor - dp(context, 11), x, topMajor, minorTick)
                    canvas.drawText(d.toString(), x, dp(context, 11).toFloat(), numPaint)
                }
                d % 5 == 0 ->
                    canvas.drawLine(x, topMajor - dp(context, 7), x, topMajor, minorTick)
            }
            deg++
        }

        // fixed center pointer
        path.reset()
        path.moveTo(cx, dp(context, 20).toFloat())
        path.lineTo(cx - dp(context, 6), dp(context, 9).toFloat())
        path.lineTo(cx + dp(context, 6), dp(context, 9).toFloat())
        path.close()
        canvas.drawPath(path, pointer)
        // The triangle uses the paint's default fill style. The stroke width set here applies to
        // the stem line, which runs from the triangle's base down to the tick baseline.
        pointer.strokeWidth = dp(context, 1.5f)
        canvas.drawLine(cx, dp(context, 9).toFloat(), cx, topMajor, pointer)
    }
}
