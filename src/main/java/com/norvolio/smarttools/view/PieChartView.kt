/*
 * Draws slices whose angles are their share of the summed values, starting at 12 o'clock and going
 * clockwise. Assigning slices triggers a redraw, and drawPie does the slice work for two callers.
 * onDraw uses it to paint the view, and render uses it to paint a bitmap of fixed width that adds
 * a title and a legend. drawPie reuses the shared paint and rect fields, changing paint's style
 * and colour as it goes.
 */
package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import java.util.Locale

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Proportional pie chart. Amounts are drawn proportionally to their value,
 * so equal values always render as equal slices. Exposes [render] to build
 * a sharable Bitmap of the chart.
 */
class PieChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Value sets the slice's angle relative to the others; colour fills both the slice and its
     * legend dot.
     */
    data class Slice(val label: String, val value: Double, val color: Int)

    var slices: List<Slice> = emptyList()
        set(value) { field = value; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    private val rect = RectF()

    private fun drawPie(canvas: Canvas, cx: Float, cy: Float, r: Float, dark: Boolean) {
        val total = slices.sumOf { it.value }
        // An empty list, all-zero values or a non-positive sum draws nothing, which also avoids
        // dividing by total.
        if (total <= 0) return
        rect.set(cx - r, cy - r, cx + r, cy + r)
        var start = -90f
        for (s in slices) {
            // Values 3 and 1 give total 4, so the sweeps are 270° and 90°.
            val sweep = (s.value / total * 360.0).toFloat()
            paint.style = Paint.Style.FILL; paint.color = s.color
            canvas.drawArc(rect, start, sweep, true, paint)

            // percentage label only on slices large enough to hold it
            val pct = s.value / total * 100.0
            // Slices under 7%, about 25°, get no label.
            if (pct >= 7.0) {
                val mid = Math.toRadians(start + sweep / 2.0)
                // The label sits on the slice's bisector at 62% of the radius.
                val tx = cx + (cos(mid).toFloat() * r * 0.62f)
                val ty = cy + (sin(mid).toFloat() * r * 0.62f)
                text.color = onColor(s.color); text.textSize = r * 0.13f
                // Adding a third of the text size to the baseline roughly centres the digits on
                // the point.
                canvas.drawText(String.format(Locale.US, "%.0f%%", pct), tx,
                    ty + text.textSize / 3f, text)
            }
            start += sweep
        }
        // hairline dividers between slices
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = r * 0.02f
        paint.color = if (dark) 0xFFFFFFFF.toInt() else 0xFF10131A.toInt()
        // Dividers are drawn in a second pass so later fills cannot cover them; each line marks
        // one slice's starting edge.
        var deg = -90f
        for (s in slices) {
            val rad = Math.toRadians(deg.toDouble())
            canvas.drawLine(cx, cy, cx + cos(rad).toFloat() * r, cy + sin(rad).toFloat() * r,
                paint)
            deg += (s.value / total * 360.0).toFloat()
        }
        paint.style = Paint.Style.FILL
    }

    private fun onColor(c: Int): Int {
        // Weighted luma on a 0..255 scale: yellow (255, 255, 0) scores about 226, so it gets
        // near-black text at 0xDE alpha; darker fills get white.
        val lum = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)
        return if (lum > 150) 0xDE000000.toInt() else 0xFFFFFFFF.toInt()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // A radius of 0.44 of the shorter side leaves a 6% margin on each side of that axis.
        val r = min(width, height) * 0.44f
        drawPie(canvas, cx, cy, r, dark = false)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Height is always 62% of the given width, so the pie radius comes out to 0.44 × 0.62 ×
        // width.
        setMeasuredDimension(w, (w * 0.62f).toInt())
    }

    /** Renders chart + legend to a self-contained, shareable bitmap. */
    fun render(title: String): Bitmap {
        // Height grows with the legend: three slices give 192 + 777.6 + 48, truncated to 1017.
        val w = 1080
        val pad = 48f
        val rowH = 64f
        val legendTop = 777.60004f
        val legendH = rowH * slices.size
        val h = (legendH + legendTop + pad).toInt()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(0xFFFFFFFF.toInt())

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF10131A.toInt(); textSize = 52f; typeface = Typeface.DEFAULT_BOLD }
        if (title.isNotBlank()) { c.drawText(title, pad, pad + 36f, titlePaint) }

        val r = 324f
        // Centred at y 432 with radius 324, the pie spans y 108 to 756, above the first legend
        // row.
        drawPie(c, w / 2f, 432f, r, dark = false)

        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF10131A.toInt(); textSize = 38f }
        val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF667085.toInt(); textSize = 38f; textAlign = Paint.Align.RIGHT }
        val total = slices.sumOf { it.value }
        for ((i, s) in slices.withIndex()) {
            // cy is each row's centre: it centres the dot, and the text baselines sit 13px below
            // it.
            val cy = i * rowH + legendTop
            paint.style = Paint.Style.FILL; paint.color = s.color
            c.drawCircle(72f, cy, 18f, paint)
            c.drawText(s.label, 112f, cy + 13f, labelPaint)
            // When the total is zero the pie draws nothing, but the legend still lists every slice
            // at 0.0%.
            val pct = if (total > 0) s.value / total * 100.0 else 0.0
            c.drawText("${trim(s.value)}  ·  ${String.format(Locale.US, "%.1f", pct)}%",
                w - pad, cy + 13f, valuePaint)
        }
        return bmp
    }

    /**
     * Whole numbers drop the decimals (5.0 becomes "5"); other values round to two places and lose
     * trailing zeros, so 2.5 prints as "2.5" rather than "2.50".
     */
    private fun trim(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString()
        else String.format(Locale.US, "%.2f", v).trimEnd('0').trimEnd('.')
}
