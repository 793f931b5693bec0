/*
 * Draws a grouped bar chart in which each group has a left bar in colorA and a right bar in
 * colorB, both scaled against the largest value in the data, with the group label in a strip
 * below. setData stores the groups, recomputes the shared maximum and the height, then requests a
 * new measure and a redraw, which onMeasure and onDraw then use.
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
 * Grouped vertical bar chart: each group has two bars (A and B) side by side
 * above a text label. Colors are customizable per series.
 *
 * Call [setData] to populate; the view measures itself to a fixed height.
 */
class DualBarChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    data class Group(val label: String, val a: Float, val b: Float)

    private var groups: List<Group> = emptyList()
    private var maxValue: Float = 1f
    private var chartHeightDp: Int = 150

    /**
     * Setting either color only triggers a redraw, because no size depends on color.
     */
    var colorA: Int = ContextCompat.getColor(context, R.color.st_good)
        set(v) { field = v; invalidate() }
    var colorB: Int = ContextCompat.getColor(context, R.color.st_warn)
        set(v) { field = v; invalidate() }

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_sub); textAlign = Paint.Align.CENTER
        textSize = dp(context, 11).toFloat()
    }
    private val rect = RectF()

    /** @param heightDp the fixed height the chart measures itself to. */
    fun setData(groups: List<Group>, heightDp: Int = 150) {
        this.groups = groups
        // The maximum covers both series. An empty list falls back to 1, and the 0.01 floor keeps
        // the divisor in onDraw above zero: all-zero data gives a max of 0.01 and bars of height
        // 0.
        maxValue = (groups.flatMap { listOf(it.a, it.b) }.maxOrNull() ?: 1f).coerceAtLeast(0.01f)
        chartHeightDp = heightDp
        requestLayout(); invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), dp(context, chartHeightDp))
    }

    override fun onDraw(canvas: Canvas) {
        if (groups.isEmpty()) return
        val w = width.toFloat(); val labelH = dp(context, 18).toFloat()
        val barAreaH = height - labelH
        val groupW = w / groups.size
        // Each bar takes 30% of its group slot, capped at dp(context, 18). For example, 5 groups
        // across 300 px give 60 px slots and 18 px bars, unless the cap is smaller.
        val barW = (groupW * 0.30f).coerceAtMost(dp(context, 18).toFloat())
        val gap = dp(context, 3).toFloat()
        val radius = dp(context, 5).toFloat()

        groups.forEachIndexed { i, g ->
            val cx = groupW * i + groupW / 2f
            // Height is proportional to maxValue within the bar area minus 6 dp of headroom. For
            // example, max 10, a = 5 and 100 px usable give a 50 px bar.
            val ah = (g.a / maxValue) * (barAreaH - dp(context, 6))
            val bh = (g.b / maxValue) * (barAreaH - dp(context, 6))

            // bar A — left
            barPaint.color = colorA
            rect.set(cx - barW - gap / 2, barAreaH - ah, cx - gap / 2, barAreaH)
            // Heights of zero or below are skipped, so zero and negative values draw no bar.
            if (ah > 0f) canvas.drawRoundRect(rect, radius, radius, barPaint)
            // bar B — right
            barPaint.color = colorB
            rect.set(cx + gap / 2, barAreaH - bh, cx + barW + gap / 2, barAreaH)
            if (bh > 0f) canvas.drawRoundRect(rect, radius, radius, barPaint)

            if (g.label.isNotEmpty()) canvas.drawText(g.label, cx, height - dp(context, 4).toFloat(), labelPaint)
        }
    }
}
