package com.norvolio.smarttools.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.norvolio.smarttools.util.dp
import kotlin.math.min
import kotlin.random.Random

/**
 * One "ball" of the lottery, self-drawn as a shaded sphere with the number
 * painted on it.
 *
 * It can play a quick digit-scroll animation: call [roll] and it flickers
 * random numbers for a beat before settling on the real one.
 */
class LotteryBallView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /** The number currently on the ball. */
    private var number: Int = 0

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)

    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
    }

    private var rollAnim: ValueAnimator? = null

    /** Ball colours; [seed] picks one so the row isn't all one colour. */
    private val palette = intArrayOf(
        Color.parseColor("#2E6BE6"),
        Color.parseColor("#E23B4B"),
        Color.parseColor("#23A455"),
        Color.parseColor("#E7930A"),
        Color.parseColor("#7A44C4"),
        Color.parseColor("#12A0A8")
    )
    private var seed = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = dp(context, 46)
        setMeasuredDimension(
            resolveSize(size, widthMeasureSpec),
            resolveSize(size, heightMeasureSpec)
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        buildShader()
    }

    private fun buildShader() {
        // Before layout there is no size to centre the gradient on. The seed is kept and
        // onSizeChanged builds the shader later.
        if (width == 0) return
        // Build a shaded sphere: a light spot offset towards the top-left,
        // fading into the ball's own colour.
        val base = palette[(seed % palette.size + palette.size) % palette.size]
        val r = min(width, height) / 2f
        fill.shader = RadialGradient(
            width * 0.36f, height * 0.32f, r * 1.4f,
            intArrayOf(lighten(base, 0.45f), base, darken(base, 0.22f)),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The 1dp inset keeps the anti-aliased rim inside the view bounds.
        val r = min(width, height) / 2f - dp(this, 1)
        canvas.drawCircle(cx, cy, r, fill)

        // 0 means no number yet: a blank ball is drawn.
        if (number > 0) {
            text.textSize = r * 0.90f
            // ascent is negative, so this puts the midpoint of the glyphs on cy.
            val textY = cy - (text.descent() + text.ascent()) / 2f
            canvas.drawText(number.toString(), cx, textY, text)
        }
    }

    /**
     * Scroll some random numbers, then land on [finalN]. [poolMax] keeps the
     * flicker inside the pool so it never flashes an impossible number.
     */
    fun roll(finalN: Int, poolMax: Int, durationMs: Long, onEnd: () -> Unit) {
        // Cancelling the previous roll fires its onEnd with its own final number before this roll
        // starts.
        rollAnim?.cancel()
        var lastStep = -1
        // Linear 0..8 gives nine distinct steps over durationMs. lastStep makes the number change
        // once per step, not once per frame, so the flicker rate does not depend on frame rate.
        rollAnim = ValueAnimator.ofInt(0, 8).apply {
            duration = durationMs
            interpolator = LinearInterpolator()
            addUpdateListener { a ->
                val step = a.animatedValue as Int
                if (step != lastStep) {
                    lastStep = step
                    // The flicker number is in 1..poolMax. poolMax must be at least 1, or nextInt
                    // throws.
                    number = Random.nextInt(poolMax) + 1
                    invalidate()
                }
            }
            addListener(object : AnimatorListenerAdapter() {
                // A ValueAnimator also calls onAnimationEnd after cancel(). A new roll or a detach
                // therefore still lands on finalN and runs onEnd.
                override fun onAnimationEnd(animation: Animator) {
                    number = finalN
                    invalidate()
                    onEnd()
                }
            })
            start()
        }
    }

    fun setNumber(n: Int) {
        number = n
        invalidate()
    }

    fun setColorSeed(seed: Int) {
        this.seed = seed
        buildShader()
    }

    override fun onDetachedFromWindow() {
        rollAnim?.cancel()
        super.onDetachedFromWindow()
    }

    private fun darken(c: Int, f: Float): Int {
        val r = (Color.red(c) * (1 - f)).toInt()
        val g = (Color.green(c) * (1 - f)).toInt()
        val b = (Color.blue(c) * (1 - f)).toInt()
        return Color.rgb(r, g, b)
    }

    /**
     * Each channel moves f of the way toward 255. For example, a channel of 100 with f 0.45
     * becomes 169. darken scales it toward 0, so 100 with f 0.22 becomes 78.
     */
    private fun lighten(c: Int, f: Float): Int {
        val r = (Color.red(c) + (255 - Color.red(c)) * f).toInt()
        val g = (Color.green(c) + (255 - Color.green(c)) * f).toInt()
        val b = (Color.blue(c) + (255 - Color.blue(c)) * f).toInt()
        return Color.rgb(r, g, b)
    }
}
