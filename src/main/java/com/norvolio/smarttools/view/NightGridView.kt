/*
 * Draws a see-through overlay from the view's current size on every pass, with no state besides
 * its paints. It draws lines at the thirds, a circle at the centre with four short ticks, and then
 * dark 2px bands repeated down the full height.
 */
package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.dp

/**
 * Night Vision viewfinder overlay: rule-of-thirds grid, center reticle, and
 * faint horizontal scanlines. Draws no background of its own.
 */
class NightGridView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private val green = ContextCompat.getColor(context, R.color.st_nv_green)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Alpha is set after colour because assigning a colour also replaces its alpha.
        color = green; alpha = 90; style = Paint.Style.STROKE
        strokeWidth = context.dp(1).toFloat() }
    private val reticle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = green; alpha = 150; style = Paint.Style.STROKE
        strokeWidth = context.dp(1.5f) }
    /**
     * Black at alpha 28 only darkens whatever shows through, giving the scanline effect.
     */
    private val scan = Paint().apply { color = Color.argb(28, 0, 0, 0) }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()

        // rule-of-thirds
        canvas.drawLine(w / 3f, 0f, w / 3f, h, line)
        canvas.drawLine(2f * w / 3f, 0f, 2f * w / 3f, h, line)
        canvas.drawLine(0f, h / 3f, w, h / 3f, line)
        canvas.drawLine(0f, 2f * h / 3f, w, 2f * h / 3f, line)

        // center reticle
        val cx = w / 2f; val cy = h / 2f; val r = dp(16).toFloat()
        canvas.drawCircle(cx, cy, r, reticle)
        // Each tick runs from 0.4r to 1.6r from the centre, crossing the circle but leaving the
        // middle open; with r = 16dp that is 6.4dp to 25.6dp.
        canvas.drawLine(cx - r * 1.6f, cy, cx - r * 0.4f, cy, reticle)
        canvas.drawLine(cx + r * 0.4f, cy, cx + r * 1.6f, cy, reticle)
        canvas.drawLine(cx, cy - r * 1.6f, cx, cy - r * 0.4f, reticle)
        canvas.drawLine(cx, cy + r * 0.4f, cx, cy + r * 1.6f, reticle)

        // faint scanlines
        val gap = dp(4)
        var y = 0
        // y is in pixels: each band is 2px tall and bands start every dp(4) px, for example at 0,
        // 12, 24 … when dp(4) is 12.
        while (y < height) { canvas.drawRect(0f, y.toFloat(), w, (y + 2).toFloat(), scan); y += gap }
    }
}
