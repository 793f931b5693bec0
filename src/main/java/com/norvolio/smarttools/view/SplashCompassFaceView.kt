/*
 * Paints a static compass face sized from the smaller side of the view: a filled dark disk, a thin
 * ring, sixteen radial ticks and four letter labels. One Paint is reused for every element, so
 * each step sets the style, color and stroke width it needs, and settings left by earlier steps
 * carry over into later ones. Nothing is kept between draws, and every size is a fraction of
 * radius.
 */
package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Dark compass face drawn with compass tick marks and N/E/S/W labels
 * for the splash icon.
 */
class SplashCompassFaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // Using 0.48 of the smaller side leaves a small margin and keeps the disk inside a
        // non-square view.
        val radius = min(width, height) * 0.48f

        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(5, 24, 57)
        canvas.drawCircle(cx, cy, radius, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = radius * 0.035f
        paint.color = 0xFFB7CBE3.toInt()
        canvas.drawCircle(cx, cy, radius * 0.88f, paint)

        for (i in 0 until 16) {
            // Ticks are 22.5 degrees apart, and subtracting 90 puts i = 0 straight up, i = 4
            // right, i = 8 down and i = 12 left.
            val angle = Math.toRadians((i * 22.5) - 90.0)
            // Every fourth tick is a cardinal one: it starts nearer the center (0.64 against 0.70
            // of radius) and is about twice as thick, while all ticks end at 0.79.
            val inner = radius * if (i % 4 == 0) 0.64f else 0.70f
            val outer = radius * 0.79f
            val sx = cx + inner * cos(angle).toFloat()
            val sy = cy + inner * sin(angle).toFloat()
            val ex = cx + outer * cos(angle).toFloat()
            val ey = cy + outer * sin(angle).toFloat()
            paint.color = 0xFFD7E7F9.toInt()
            paint.strokeWidth = if (i % 4 == 0) radius * 0.035f else radius * 0.018f
            canvas.drawLine(sx, sy, ex, ey, paint)
        }

        paint.color = Color.WHITE
        paint.textSize = radius * 0.22f
        paint.typeface = Typeface.DEFAULT_BOLD
        paint.textAlign = Paint.Align.CENTER
        val labelOffset = radius * 0.48f
        // Text is placed by its baseline, so adding 0.35 of the text size drops each letter to sit
        // roughly centred on its point, 0.48 radius out, inside the ticks.
        canvas.drawText("N", cx, cy - labelOffset + paint.textSize * 0.35f, paint)
        canvas.drawText("E", cx + labelOffset, cy + paint.textSize * 0.35f, paint)
        canvas.drawText("S", cx, cy + labelOffset + paint.textSize * 0.35f, paint)
        canvas.drawText("W", cx - labelOffset, cy + paint.textSize * 0.35f, paint)
    }
}
