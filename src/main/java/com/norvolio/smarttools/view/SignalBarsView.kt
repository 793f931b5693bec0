/*
 * Draws four rounded bars of rising height along the bottom edge, filling the first level bars
 * with barColor and the rest with the track colour. The level setter clamps to 0..4 and both
 * setters invalidate so the view repaints. The size is fixed and ignores the parent's measure
 * specs.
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

/** Four signal-strength bars, like a phone's signal indicator. */
class SignalBarsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /** 0 = no signal … 4 = full */
    var level: Int = 0
        set(v) { field = v.coerceIn(0, 4); invalidate() }
    var barColor: Int = ContextCompat.getColor(context, R.color.st_accent)
        set(v) { field = v; invalidate() }

    private val trackColor = ContextCompat.getColor(context, R.color.st_track)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    /**
     * Bar heights from left to right, passed through dp at draw time.
     */
    private val heightsDp = intArrayOf(7, 11, 15, 19)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Four bars of width 4 with three gaps of 3 span 25 of the 26 width, and the tallest bar
        // of 19 fits in the height of 20.
        setMeasuredDimension(dp(context, 26), dp(context, 20))
    }

    override fun onDraw(canvas: Canvas) {
        val barW = dp(this, 4).toFloat()
        val gap = dp(this, 3).toFloat()
        val radius = dp(this, 1).toFloat()
        val bottom = height.toFloat()
        for (i in 0 until 4) {
            // A level of 2 colours bars 0 and 1 and leaves bars 2 and 3 in the track colour.
            paint.color = if (i < level) barColor else trackColor
            // Bars are laid out from x = 0, e.g. index 3 starts at 3 × (4 + 3) = 21 in dp(this,
            // ...) units.
            val left = i * (barW + gap)
            val barH = dp(this, heightsDp[i]).toFloat()
            rect.set(left, bottom - barH, left + barW, bottom)
            canvas.drawRoundRect(rect, radius, radius, paint)
        }
    }
}
