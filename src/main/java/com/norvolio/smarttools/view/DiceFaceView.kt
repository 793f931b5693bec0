/*
 * Draws a white rounded tile that shows a die value: 1 to 6 as pips on a 3×3 grid, and any other
 * value as a centered number. roll runs a ValueAnimator that swaps in random faces during the
 * tumble and then settles on the requested value, while setValue shows a value at once.
 * onDetachedFromWindow cancels any running roll.
 */
package com.norvolio.smarttools.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.core.content.ContextCompat

import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.dp

import kotlin.math.min
import kotlin.random.Random

/** A pip die face — draws dots for 1–6, a number for other dice. */
class DiceFaceView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private val tile = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(context, 1).toFloat()
        color = ContextCompat.getColor(context, R.color.st_field_border)
    }
    private val pip = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_accent)
    }
    private val numPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_accent); textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
    }
    private val rect = RectF()
    private var value = 1
    private var rollAnim: ValueAnimator? = null

    /** Animate a [durationMs] "tumble" then settle on [finalValue]; invokes [onEnd] when done. */
    fun roll(finalValue: Int, sides: Int, durationMs: Long, onEnd: () -> Unit) {
        // Cancelling a running roll still delivers its onAnimationEnd, so the earlier roll settles
        // on its own final value and runs its onEnd before this one starts.
        rollAnim?.cancel()
        var last = -1
        // The animated value only steps through 0..10, and the listener acts only when that step
        // changes, so one roll shows at most 11 random faces however many frames are drawn.
        rollAnim = ValueAnimator.ofInt(0, 10).apply {
            duration = durationMs
            interpolator = LinearInterpolator()
            addUpdateListener { a ->
                val k = a.animatedValue as Int
                // Random.nextInt(sides) + 1 yields 1..sides, and sides must be positive or the
                // call throws.
                if (k != last) { last = k; value = Random.nextInt(sides) + 1; invalidate() }
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // This runs both on normal completion and on cancel, so value always ends at
                    // finalValue and onEnd is always invoked.
                    value = finalValue; invalidate(); onEnd()
                }
            })
            start()
        }
    }

    override fun onDetachedFromWindow() { rollAnim?.cancel(); super.onDetachedFromWindow() }

    fun setValue(v: Int) { value = v; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val r = dp(this, 16).toFloat()
        val inset = border.strokeWidth
        // The rect is inset by the border's stroke width so the outline is not clipped at the view
        // edges.
        rect.set(inset, inset, width - inset, height - inset)
        canvas.drawRoundRect(rect, r, r, tile)
        canvas.drawRoundRect(rect, r, r, border)

        if (value !in 1..6) {
            numPaint.textSize = min(width, height) * 0.42f
            val fm = numPaint.fontMetrics
            // Shifting the baseline by half of ascent plus descent centers the glyphs vertically;
            // ascent −30 and descent 8 put the baseline 11 px below the centre.
            canvas.drawText(value.toString(), width / 2f, height / 2f - (fm.ascent + fm.descent) / 2f, numPaint)
            return
        }
        // pip grid positions at 28%, 50% and 72% of the size
        val fx = FloatArray(3) { it * 0.22f + 0.28f }
        val fy = FloatArray(3) { it * 0.22f + 0.28f }
        // Each pair is a column index into fx, then a row index into fy; seven holds the four
        // corners plus the centre and supplies the five pattern.
        val pips4 = arrayOf(intArrayOf(0, 0), intArrayOf(2, 0), intArrayOf(0, 2), intArrayOf(2, 2))
        val seven = pips4 + arrayOf(intArrayOf(1, 1))
        val pats: Map<Int, Array<IntArray>> = mapOf(
            1 to arrayOf(intArrayOf(1, 1)),
            2 to arrayOf(intArrayOf(0, 0), intArrayOf(2, 2)),
            3 to arrayOf(intArrayOf(0, 0), intArrayOf(1, 1), intArrayOf(2, 2)),
            4 to pips4,
            5 to seven,
            6 to arrayOf(
                intArrayOf(0, 0), intArrayOf(0, 1), intArrayOf(0, 2),
                intArrayOf(2, 0), intArrayOf(2, 1), intArrayOf(2, 2)
            )
        )
        // The pip radius, like the number size, scales with the shorter side so the face also fits
        // non-square views.
        val r2 = min(width, height) * 0.09f
        // The fallback return cannot trigger here, because values outside 1..6 already returned
        // above.
        for (p in pats[value] ?: return) {
            canvas.drawCircle(width * fx[p[0]], height * fy[p[1]], r2, pip)
        }
    }
}
