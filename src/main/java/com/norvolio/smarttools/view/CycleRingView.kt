/*
 * Draws a circular day indicator. setCycle stores colored fractions and a marker position, then
 * requests a redraw. onDraw lays the fractions end to end clockwise from 12 o'clock, puts a dot on
 * the ring at the marker's fraction, and stacks up to three centered text lines inside. The text
 * properties are plain fields that do not redraw by themselves, so a change shows on the next
 * draw, for example after setCycle.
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
import kotlin.math.min
import kotlin.math.sin

/** Cycle-day indicator: multi-colored arc with a position marker,
 *  day label + sub text overlaid. Starts at 12 o'clock. */
class CycleRingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Each fraction becomes a sweep of fraction × 360°. The list is not normalized: fractions
     * summing under 1 leave the rest of the ring blank, and fractions over 1 wrap past the top
     * again.
     */
    private var segments: List<Pair<Float, Int>> = emptyList()   // fraction (0..1) to color
    private var markerFrac: Float = 0f                           // 0..1 around the ring

    var bigText = ""; var subText = ""; var subColor = ContextCompat.getColor(context, R.color.st_accent)
    var topText = ""                                              // small line above the day (e.g. CYCLE DAY)

    private val strokeW = dp(context, 14).toFloat()
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = strokeW; strokeCap = Paint.Cap.BUTT
    }
    private val marker = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.st_white) }
    private val markerRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(context, 2f).toFloat()
        color = ContextCompat.getColor(context, R.color.st_text)
    }
    private val big = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_text); textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL); textSize = dp(context, 40f).toFloat()
    }
    private val top = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_sub); textAlign = Paint.Align.CENTER
        textSize = dp(context, 11f).toFloat(); letterSpacing = 0.08f
    }
    private val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; textSize = dp(context, 13f).toFloat()
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val oval = RectF()

    fun setCycle(segs: List<Pair<Float, Int>>, marker: Float) {
        segments = segs; markerFrac = marker; invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize keeps an exact size from the parent, caps the preferred dp(context, 190) at
        // an AT_MOST limit, and uses it as is otherwise.
        val size = dp(context, 190)
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // The radius reaches the middle of the stroke, so half the stroke plus a small pad comes
        // off the shorter half-side; a 200×180 view with a 14 px stroke and a 2 px pad gives r =
        // 90 − 7 − 2 = 81.
        val r = min(cx, cy) - strokeW / 2f - dp(this, 2)
        oval.set(cx - r, cy - r, cx + r, cy + r)
        // Canvas angles run clockwise from 3 o'clock, so −90° is the top, and each sweep starts
        // where the previous one ended.
        var start = -90f
        for ((frac, color) in segments) {
            val sweep = frac * 360f
            arc.color = color
            canvas.drawArc(oval, start, sweep, false, arc)
            start += sweep
        }
        // position marker located around the ring (same angle system as the arcs: -90° = top)
        val a = Math.toRadians(-90.0 + markerFrac * 360.0)
        // The marker's centre sits on the stroke's midline; markerFrac 0.25 gives angle 0 and the
        // point (cx + r, cy), at 3 o'clock.
        val mx = cx + (cos(a) * r).toFloat(); val my = cy + (sin(a) * r).toFloat()
        canvas.drawCircle(mx, my, dp(this, 7).toFloat(), marker)
        // The filled dot is drawn first and the outline second, so the outline stays visible on
        // top.
        canvas.drawCircle(mx, my, dp(this, 7).toFloat(), markerRing)
        // center text
        if (topText.isNotEmpty()) canvas.drawText(topText.uppercase(), cx, cy - dp(this, 20), top)
        canvas.drawText(bigText, cx, cy + dp(this, 12), big)
        // The color is copied into the paint on every draw, so a new subColor takes effect on the
        // next redraw.
        sub.color = subColor
        if (subText.isNotEmpty()) canvas.drawText(subText, cx, cy + dp(this, 34), sub)
    }
}
