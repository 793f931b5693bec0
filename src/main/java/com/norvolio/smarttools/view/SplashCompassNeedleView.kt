/*
 * Draws an upward-pointing needle as two mirrored triangles meeting at the center, red toward the
 * top and blue toward the bottom, then a white hub with a dark dot over the joint. The hub is
 * drawn last so it hides where the triangles meet. The paint keeps its default fill style
 * throughout, and sizes come from 0.46 of the smaller side.
 */
package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/** Red/blue compass needle with a neutral hub for the splash icon. */
class SplashCompassNeedleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(width, height) * 0.46f

        val north = Path().apply {
            // Each half is tip, a side point 0.18 radius across and 0.13 radius past the center,
            // then the center; the south half is this shape reflected through the center.
            moveTo(cx, cy - radius)
            lineTo(cx + radius * 0.18f, cy + radius * 0.13f)
            lineTo(cx, cy)
            close()
        }
        paint.color = 0xFFF04455.toInt()
        canvas.drawPath(north, paint)

        val south = Path().apply {
            moveTo(cx, cy + radius)
            lineTo(cx - radius * 0.18f, cy - radius * 0.13f)
            lineTo(cx, cy)
            close()
        }
        paint.color = 0xFF54B9FF.toInt()
        canvas.drawPath(south, paint)

        paint.color = Color.WHITE
        canvas.drawCircle(cx, cy, radius * 0.14f, paint)
        paint.color = 0xFF11294E.toInt()
        canvas.drawCircle(cx, cy, radius * 0.065f, paint)
    }
}
