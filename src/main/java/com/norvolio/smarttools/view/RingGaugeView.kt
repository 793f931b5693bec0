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

/**
 * A self-contained circular gauge: a thin neutral track, an accent arc for the fill, and up to two
 * centred text lines.
 *
 * Sized around a 158dp design box and scaled down proportionally in smaller boxes; purely vector, so
 * it needs no bitmap assets. Colours start from the theme colour resources and may be overridden
 * live through plain properties. `progress` is 0..1 from the 12-o'clock mark, clockwise; the track is
 * always drawn as a full circle behind the fill.
 */
class RingGaugeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Out-of-range values are stored as the nearest bound, so 1.4 draws a full ring and -0.2 draws
     * an empty one.
     */
    var progress: Float = 0f
        set(v) { field = v.coerceIn(0f, 1f); invalidate() }

    /** Big centred value. */
    var centerText: String = ""
        set(v) { field = v; invalidate() }

    /** Small line beneath the value. Empty hides it. */
    var subText: String = ""
        set(v) { field = v; invalidate() }

    var arcColor: Int = ContextCompat.getColor(context, R.color.st_accent)
        set(v) { field = v; invalidate() }

    var trackColor: Int = ContextCompat.getColor(context, R.color.st_track)
        set(v) { field = v; invalidate() }

    var textColor: Int = ContextCompat.getColor(context, R.color.st_text)
        set(v) { field = v; invalidate() }

    var subTextColor: Int = ContextCompat.getColor(context, R.color.st_sub)
        set(v) { field = v; invalidate() }

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val bigPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        // Heavy typeface for the big value.
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
    }
    private val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val oval = RectF()
    private val designSize = dp(context, 158)   // native footprint; scaled down for small boxes

    /** Shrink [base] so [text] fits within [maxWidth] px — keeps a long value inside the donut. */
    private fun fit(paint: Paint, text: String, base: Float, maxWidth: Float) {
        paint.textSize = base
        val w = paint.measureText(text)
        // Scales the size linearly. For example, text 200px wide with maxWidth 100px gets half of
        // base. The w > 0 check skips the division for empty text.
        if (w > maxWidth && w > 0f) paint.textSize = base * maxWidth / w
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A square that honours whatever bounds the parent gives, capped at the design size — so a
        // wrap_content ring sits at 158dp, a fixed box smaller than that draws a proportionally smaller
        // ring (scaled in onDraw), and it never overflows its slot. fitCenter-style: min of both axes.
        fun resolve(spec: Int): Int {
            val mode = MeasureSpec.getMode(spec)
            val size = MeasureSpec.getSize(spec)
            return when (mode) {
                MeasureSpec.EXACTLY -> size
                // A wrap_content or bounded parent never gets more than the design size, but
                // EXACTLY is honoured as given.
                MeasureSpec.AT_MOST -> minOf(size, designSize.toInt())
                else -> designSize.toInt()
            }
        }
        val s = minOf(resolve(widthMeasureSpec), resolve(heightMeasureSpec))
        setMeasuredDimension(s, s)
    }

    override fun onDraw(canvas: Canvas) {
        // Shrink everything proportionally when the view is smaller than the design box.
        val scale = (minOf(width, height).toFloat() / designSize).coerceIn(0.35f, 1f)
        val stroke = dp(context, 12) * scale
        trackPaint.strokeWidth = stroke
        arcPaint.strokeWidth = stroke
        trackPaint.color = trackColor
        bigPaint.color = textColor
        subPaint.color = subTextColor

        // The stroke is centred on the oval path, so inset by half its width plus 2dp keeps the
        // outer edge and the round caps inside the view.
        val inset = stroke / 2f + dp(this, 2)
        oval.set(inset, inset, width - inset, height - inset)
        canvas.drawArc(oval, 0f, 360f, false, trackPaint)        // full track behind the fill
        arcPaint.color = arcColor
        // In Canvas, 0 degrees is 3 o'clock, so the arc starts at -90 to begin at 12 o'clock and
        // sweep clockwise.
        if (progress > 0f) canvas.drawArc(oval, -90f, 360f * progress, false, arcPaint)

        val cx = width / 2f
        val cy = height / 2f
        val hasSub = subText.isNotEmpty()
        val bigSize = dp(context, 34) * scale
        val subSize = dp(context, 13) * scale
        // Fit the donut hole (inside the stroke + a small gap) so a long value never runs out of the
        // ring.
        val maxW = width - (stroke * 2f + dp(context, 14) * scale)
        fit(bigPaint, centerText, bigSize, maxW)
        // With a sub line, the baseline sits just below centre so the pair reads as a block.
        // Without one, the text is centred on its own metrics; ascent is negative, so this lowers
        // the baseline by half the glyph height.
        val bigY = if (hasSub) cy + dp(this, 2) * scale
                   else cy - (bigPaint.ascent() + bigPaint.descent()) / 2f
        canvas.drawText(centerText, cx, bigY, bigPaint)
        if (hasSub) {
            fit(subPaint, subText, subSize, maxW)
            canvas.drawText(subText, cx, cy + dp(context, 20) * scale, subPaint)
        }
    }
}
