/*
 * Draws a speed dial over a 270° arc that begins at 135°, lower left in Canvas's
 * clockwise-from-3-o'clock angles, and ends at 45°, lower right. setValue stores a clamped reading
 * and full-scale figure and invalidates. onDraw derives a 0..1 fraction from them and uses it for
 * both the filled arc's sweep and the needle angle. It then draws the track, a wide translucent
 * glow under the narrow arc, nine evenly spaced numeric labels, and the needle with its hub. All
 * paints and the oval are created once and reused on every frame.
 */
package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.dp

import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Circular speedometer: bezel track, glowing arc proportional to speed,
 * tick labels around the bezel, and a needle pointing at the value.
 */
class NeonSpeedGaugeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * The reading is never negative, but it may exceed maxValue; onDraw caps only the drawn
     * fraction.
     */
    private var value = 0f
    private var maxValue = 160f

    private val cyan  = ContextCompat.getColor(context, R.color.gps_cyan)
    private val start = 135f          // bottom-left
    private val sweep = 270f

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = context.dp(9f); strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.gps_border) }
    private val glow  = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = context.dp(14f); strokeCap = Paint.Cap.ROUND
        // Keeps cyan's RGB and replaces its alpha with 0x40, about a quarter opacity, so the wider
        // stroke reads as a faint halo.
        color = (0x40000000 or (cyan and 0x00FFFFFF)) }
    private val arc   = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = context.dp(9f); strokeCap = Paint.Cap.ROUND
        color = cyan }
    private val tickP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.gps_sub); textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL) }
    private val needle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = context.dp(3f); strokeCap = Paint.Cap.ROUND; color = cyan }
    private val hub = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = cyan }
    private val oval = RectF()

    /** value in km/h (or any unit), max is the full-scale figure. */
    fun setValue(v: Float, max: Float) {
        // Keeping max at 1 or more means value / maxValue in onDraw never divides by zero.
        value = v.coerceAtLeast(0f); maxValue = max.coerceAtLeast(1f); invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The 22dp inset keeps the 14dp glow stroke, centred on this radius, inside the view.
        val rr = minOf(cx, cy) - dp(22)

        // bezel ring
        oval.set(cx - rr, cy - rr, cx + rr, cy + rr)
        canvas.drawArc(oval, start, sweep, false, track)

        // value arc + glow
        val frac = (value / maxValue).coerceIn(0f, 1f)
        // Glow is drawn before the arc so the solid stroke lands on top of it.
        canvas.drawArc(oval, start, sweep * frac, false, glow)
        canvas.drawArc(oval, start, sweep * frac, false, arc)

        // tick labels 0..max on the bezel
        tickP.textSize = dp(12).toFloat()
        // Eight steps give nine labels, 33.75° apart: i = 0 sits at 135° and i = 8 at 405°, which
        // is 45°.
        val steps = 8
        for (i in 0..steps) {
            val a = start + sweep * i / steps
            val rad = Math.toRadians(a.toDouble())
            val tr = rr - dp(20)
            val lx = cx + (tr * cos(rad)).toFloat()
            val ly = cy + (tr * sin(rad)).toFloat()
            // With max 160 the labels read 0, 20 … 160; toInt truncates, so max 100 shows 12 for
            // 12.5.
            val lbl = (maxValue * i / steps).toInt().toString()
            val fm = tickP.fontMetrics
            // Ascent is negative, so subtracting half of ascent plus descent moves the baseline
            // down and centres the glyphs on the label point.
            canvas.drawText(lbl, lx, ly - (fm.ascent + fm.descent) / 2f, tickP)
        }

        // needle
        val na = Math.toRadians((start + sweep * frac).toDouble())
        // The tip stops 6dp short of the arc; frac 0.5 gives 270°, straight up.
        val nx = cx + (cos(na) * (rr - dp(6))).toFloat()
        val ny = cy + (sin(na) * (rr - dp(6))).toFloat()
        // The line starts 14dp behind the centre on the opposite side, giving the needle a short
        // tail.
        canvas.drawLine(cx - (cos(na) * dp(14)).toFloat(),
            cy - (sin(na) * dp(14)).toFloat(), nx, ny, needle)
        canvas.drawCircle(cx, cy, dp(6).toFloat(), hub)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize uses this 300dp default unless the parent forces an exact size or sets a
        // smaller limit.
        val d = context.dp(300)
        setMeasuredDimension(resolveSize(d, widthMeasureSpec), resolveSize(d, heightMeasureSpec))
    }
}
