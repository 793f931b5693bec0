/*
 * Lays out integer levels as a grid seven cells wide, filled row by row, with square cells whose
 * side comes from the available width, so the measured height grows with the row count. setData
 * replaces the array and triggers a new measure and redraw. onMeasure and onDraw use the same
 * cell-size formula, so the drawn grid matches the measured height.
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

/**
 * 7×N grid of rounded square cells, each colored by its level (clamped to 0..2).
 *
 * [setData] expects a IntArray of per-cell levels, row-major (7 columns wide).
 */
class HeatGridView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private var data: IntArray = IntArray(0)
    private val cols = 7
    private val gap = dp(context, 4).toFloat()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val colors by lazy {
        intArrayOf(
            ContextCompat.getColor(context, R.color.st_field),
            ContextCompat.getColor(context, R.color.st_icon_bg),
            ContextCompat.getColor(context, R.color.st_accent)
        )
    }

    /**
     * This is ceiling division, and an empty array still counts as one row. For example, 10 values
     * give (10 + 6) / 7 = 2 rows.
     */
    private fun rows(): Int = if (data.isEmpty()) 1 else (data.size + cols - 1) / cols

    fun setData(values: IntArray) {
        data = values
        requestLayout(); invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val cellW = (w - gap * (cols - 1)) / cols
        // Height is the rows of square cells plus the gaps between them only. For example, 2 rows
        // of 40 px with a 4 px gap give 84 px.
        val h = (rows() * cellW + (rows() - 1) * gap).toInt()
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        if (data.isEmpty()) return
        val w = width.toFloat()
        val cellW = (w - gap * (cols - 1)) / cols
        val radius = dp(this, 3).toFloat()

        for (i in data.indices) {
            val col = i % cols; val row = i / cols
            val left = col * (cellW + gap); val top = row * (cellW + gap)
            // Out-of-range levels are clamped so they always index one of the three colors: 0 for
            // field, 1 for icon background, 2 for accent.
            val level = data[i].coerceIn(0, 2)
            paint.color = colors[level]
            rect.set(left, top, left + cellW, top + cellW)
            canvas.drawRoundRect(rect, radius, radius, paint)
        }
    }
}
