/*
 * Draws a moon whose lit share follows a 0..1 illumination value and a waxing or waning flag.
 * setPhase stores the clamped state and invalidates, and onDraw rebuilds the picture each time
 * from that state. onDraw paints a dark disc, clips to the same circle, and fills one half with
 * the lit colour. It then draws a centred ellipse that narrows and widens again as illumination
 * runs from 0 to 1, painted dark below one half and lit above it. The rim is stroked after the
 * clip is removed, and the path and rect fields are reused on every draw.
 */
package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.dp

import kotlin.ranges.coerceIn

/**
 * Custom-drawn moon canvas. Renders the illumination fraction and phase
 * direction: dark disc + lit half + a terminator ellipse for partial phases.
 */
class MoonPhaseView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /** 0 = new, 1 = full. */
    private var illum = 0.5f
    private var waxing = true

    private val dark = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#16202E") }
    private val lit  = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.gps_text) }
    private val rim  = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = context.dp(1f)
        color = ContextCompat.getColor(context, R.color.gps_border_cyan) }
    private val oval = RectF()
    private val clip = Path()

    fun setPhase(illumination: Float, isWaxing: Boolean) {
        // Out-of-range input is pinned, so 1.4 draws as full and -0.2 as new; invalidate makes the
        // next frame pick up both values together.
        illum = illumination.coerceIn(0f, 1f); waxing = isWaxing; invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The 3dp inset leaves room for the rim stroke, which is centred on the circle's edge.
        val r  = minOf(cx, cy) - dp(3)

        // dark base disc
        canvas.drawCircle(cx, cy, r, dark)

        // The clip confines the half-rectangle and the terminator oval to the disc; restore at the
        // end removes it again so the rim is not clipped.
        clip.reset(); clip.addCircle(cx, cy, r, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)

        // lit hemisphere (right if waxing, left if waning)
        if (waxing) canvas.drawRect(cx, cy - r, cx + r, cy + r, lit)
        else        canvas.drawRect(cx - r, cy - r, cx, cy + r, lit)

        // terminator ellipse carving intermediate phases
        val term = (1f - illum * 2f) * r   // >= 0 carves dark, < 0 adds light
        // Worked values: illum 0.25 gives term 0.5r, a dark oval half as wide as the disc that
        // trims the lit half to a crescent; illum 0.75 gives -0.5r, a lit oval that swells it to
        // gibbous; at 0.5 the oval has zero width and an exact half shows.
        oval.set(cx - kotlin.math.abs(term), cy - r, cx + kotlin.math.abs(term), cy + r)
        canvas.drawOval(oval, if (term >= 0) dark else lit)
        canvas.restore()

        canvas.drawCircle(cx, cy, r, rim)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize uses this 120dp default unless the parent forces an exact size or sets a
        // smaller limit.
        val d = context.dp(120)
        setMeasuredDimension(
            resolveSize(d, widthMeasureSpec), resolveSize(d, heightMeasureSpec))
    }
}
