/*
 * Draws a horizontal row of pill-shaped bars whose widths are each segment's share of the summed
 * values. setSegments filters the list and redraws; onDraw walks it left to right with a running
 * left edge and leaves a small gap between neighbours. onMeasure takes its width from the parent's
 * spec and fixes the height.
 */
package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.norvolio.smarttools.util.dp

/** Horizontal proportional bar with rounded segments. */
class SplitBarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    data class Segment(val value: Double, val color: Int)

    private var segments: List<Segment> = emptyList()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    fun setSegments(list: List<Segment>) {
        /**
         * Zero and negative values are dropped so they take no width and add nothing to the total.
         */
        segments = list.filter { it.value > 0 }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = dp(context, 16)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        val total = segments.sumOf { it.value }
        // An empty or all-filtered list sums to zero and draws nothing, which also avoids dividing
        // by zero below.
        if (total <= 0) return
        val h = height.toFloat()
        // A corner radius of half the height makes each segment's ends fully round.
        val r = h / 2f
        val gapPx = dp(this, 2).toFloat()
        var left = 0f
        segments.forEachIndexed { i, seg ->
            val segW = (width * (seg.value / total)).toFloat()
            // The first segment starts flush at 0 and the last ends flush at the right edge; inner
            // edges are each pulled in by half the gap, so neighbours end up a full gap apart.
            val l = if (i == 0) 0f else left + gapPx / 2f
            val rr = if (i == segments.lastIndex) width.toFloat() else left + segW - gapPx / 2f
            paint.color = seg.color
            rect.set(l, 0f, rr, h)
            canvas.drawRoundRect(rect, r, r, paint)
            left += segW
        }
    }
}
