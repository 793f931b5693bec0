/*
 * Draws a horizontal BMI bar split into four coloured bands and marks the current value on it.
 * Setting bmi triggers a redraw. onDraw paints the bands from the stops table and caps both ends
 * with circles. It then maps bmi linearly onto the bar width, placing a ring over the bar and a
 * dot below it.
 */
package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.dp

/** Segmented BMI gauge (under, normal, over, obese) with a pointer at the value. */
class BmiGaugeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Out-of-range values are accepted; onDraw clamps the pointer to the bar ends.
     */
    var bmi: Double = 0.0
        set(value) { field = value; invalidate() }

    /**
     * Resolved once at construction; index i colours the band between stops[i] and stops[i + 1].
     */
    private val segColors = intArrayOf(
        ContextCompat.getColor(context, R.color.st_bmi_under),
        ContextCompat.getColor(context, R.color.st_bmi_normal),
        ContextCompat.getColor(context, R.color.st_bmi_over),
        ContextCompat.getColor(context, R.color.st_bmi_obese)
    )
    // Segment boundaries as fractions of the BMI 15..40 range shown on the gauge
    private val stops = floatArrayOf(0f, 0.14f, 0.40f, 0.60f, 1f)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pointer = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val pointerStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = context.dp(3).toFloat(); color = Color.WHITE
    }
    private val rect = RectF()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Height is fixed at 48dp regardless of heightMeasureSpec.
        setMeasuredDimension(w, context.dp(48))
    }

    override fun onDraw(canvas: Canvas) {
        val barH = dp(14).toFloat()
        val top = dp(6).toFloat()
        val w = width.toFloat()

        // Draw segments
        for (i in 0 until 4) {
            paint.color = segColors[i]
            // Over the 15..40 range, stop 0.14 corresponds to BMI 18.5, 0.40 to 25 and 0.60 to 30.
            val l = stops[i] * w
            val r = stops[i + 1] * w
            rect.set(l, top, r, top + barH)
            canvas.drawRect(rect, paint)
        }
        // Round the extreme ends
        paint.color = segColors[0]
        // Circles as tall as the bar, centred half a bar height in from each edge, round off the
        // square ends.
        canvas.drawCircle(barH / 2, top + barH / 2, barH / 2, paint)
        paint.color = segColors[3]
        canvas.drawCircle(w - barH / 2, top + barH / 2, barH / 2, paint)

        // Pointer
        val progress = ((bmi - 15.0) / 25.0).coerceIn(0.0, 1.0).toFloat()
        // Example: bmi 22.5 gives (22.5 - 15) / 25 = 0.3, so x = 0.3w. The clamp keeps the ring
        // centre at least half a bar height from either edge.
        val x = (progress * w).coerceIn(barH / 2, w - barH / 2)
        val cy = top + barH + dp(10)
        canvas.drawCircle(x, top + barH / 2, barH / 2 + dp(3), pointerStroke)
        pointer.color = Color.parseColor("#1A1A1A")
        canvas.drawCircle(x, cy, dp(7).toFloat(), pointer)
        // The shared paint is set back to white so the inner dot is white.
        pointer.color = Color.WHITE
        canvas.drawCircle(x, cy, dp(7).toFloat() - dp(3), pointer)
    }
}
