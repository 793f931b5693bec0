/*
 * Draws sleep segments from left to right as rounded bars, each as wide as its share of the total
 * duration and placed in the row given by its stage. setData replaces the list and invalidates,
 * and onDraw sums the durations again on each pass.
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

/** A simple 4-row hypnogram: one row per stage, segment widths proportional to duration. */
class SleepHypnogramView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    // segments: stage row (0..3), duration
    private var segments: List<Pair<Int, Float>> = emptyList()

    /**
     * One colour per row, indexed by the clamped stage.
     */
    private val colors = intArrayOf(
        ContextCompat.getColor(context, R.color.st_warn),
        ContextCompat.getColor(context, R.color.st_accent),
        Color.parseColor("#7986CB"),
        ContextCompat.getColor(context, R.color.st_accent2)
    )
    private val rect = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setData(segs: List<Pair<Int, Float>>) { segments = segs; invalidate() }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width follows the spec and height is fixed, with each of the four rows taking a quarter.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), dp(context, 116))
    }

    override fun onDraw(canvas: Canvas) {
        if (segments.isEmpty()) return
        val w = width.toFloat()
        val rowH = height / 4f
        // The floor of 0.001 avoids dividing by zero when every duration is zero; for
        // (0,30),(2,90) the total is 120 and the widths are 25% and 75%.
        val total = segments.sumOf { it.second.toDouble() }.toFloat().coerceAtLeast(0.001f)
        var x = 0f
        val radius = dp(this, 4).toFloat()
        for ((stage, minutes) in segments) {
            val segW = w * (minutes / total)
            // Out-of-range stages go to the nearest row, e.g. 5 goes to row 3 and -1 to row 0.
            val top = stage.coerceIn(0, 3) * rowH
            paint.color = colors[stage.coerceIn(0, 3)]
            // Insets of 1 on each side and 2 at top and bottom leave visible gaps between
            // neighbouring segments and rows.
            rect.set(x + dp(this, 1), top + dp(this, 2), x + segW - dp(this, 1), top + rowH - dp(this, 2))
            canvas.drawRoundRect(rect, radius, radius, paint)
            // x accumulates, so segments touch end to end in list order.
            x += segW
        }
    }
}
