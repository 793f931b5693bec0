package com.norvolio.smarttools.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.dp

/**
 * Scan overlay drawn over a camera preview: a soft dark scrim outside a large square scan window,
 * bold corner brackets, and an accent laser that sweeps the window vertically. The sweep is an
 * infinite `ValueAnimator` run only while the view is attached to a window.
 */
class ScanOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private var laserFrac = 0f
    private val scrim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(115, 0, 0, 0) }
    private val corner = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = dp(context, 4f)
        strokeCap = Paint.Cap.ROUND
    }
    private val laser = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_accent)
        strokeWidth = dp(context, 3f)
        strokeCap = Paint.Cap.ROUND
    }
    private val box = RectF()

    /**
     * Runs 0 to 1 over 2200 ms, then reverses, so the laser travels down and back up in 4.4 s.
     */
    private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 2200
        repeatMode = ValueAnimator.REVERSE
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { laserFrac = it.animatedValue as Float; invalidate() }
    }

    /**
     * The animator runs only while the view is attached. Cancelling it on detach stops invalidate
     * calls on a view that is off-screen.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); anim.start() }
    override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }

    private fun drawCorner(c: Canvas, x: Float, y: Float, dx: Float, dy: Float) {
        c.drawLine(x, y, x + dx, y, corner); c.drawLine(x, y, x, y + dy, corner)
    }

    override fun onDraw(canvas: Canvas) {
        // The window is 62% of the shorter side, centred. A 1080×1920 view gives a side of 669.6
        // px.
        val side = minOf(width, height) * 0.62f
        val left = (width - side) / 2f
        val top = (height - side) / 2f
        box.set(left, top, left + side, top + side)
        val w = width.toFloat(); val h = height.toFloat()

        // Scrim everywhere outside the window.
        canvas.drawRect(0f, 0f, w, box.top, scrim)
        canvas.drawRect(0f, box.bottom, w, h, scrim)
        // The side strips cover only the window's height, so they don't overlap the top and bottom
        // bands and double the scrim darkness.
        canvas.drawRect(0f, box.top, box.left, box.bottom, scrim)
        canvas.drawRect(box.right, box.top, w, box.bottom, scrim)

        // Corner brackets.
        val arm = side * 0.2f
        // The signs of dx and dy point each bracket's arms inward from its corner, along the
        // window edges.
        drawCorner(canvas, box.left, box.top, arm, arm); drawCorner(canvas, box.right, box.top, -arm, arm)
        drawCorner(canvas, box.left, box.bottom, arm, -arm); drawCorner(canvas, box.right, box.bottom, -arm, -arm)

        // Sweeping laser line across the window.
        val y = box.top + side * laserFrac
        // Inset 6dp from each side so the laser's round caps stay inside the window.
        canvas.drawLine(box.left + dp(this, 6), y, box.right - dp(this, 6), y, laser)
    }
}
