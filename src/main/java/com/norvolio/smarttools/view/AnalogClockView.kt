package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.dp
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A round clock face with twelve hour marks and hour, minute and second hands. It keeps no time
 * of its own: the screen sets the time (in the zone it shows) once a second.
 */
class AnalogClockView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private var hour = 0
    private var minute = 0
    private var second = 0

    private val face = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = ContextCompat.getColor(context, R.color.st_surface)
    }
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = ContextCompat.getColor(context, R.color.st_border)
        strokeWidth = context.dp(2f)
    }
    private val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_sub); strokeCap = Paint.Cap.ROUND
    }
    private val hand = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_text); strokeCap = Paint.Cap.ROUND
    }
    private val secondHand = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_accent); strokeCap = Paint.Cap.ROUND
        strokeWidth = context.dp(1.5f)
    }
    private val designSize = dp(context, 180)

    fun setTime(hour: Int, minute: Int, second: Int) {
        this.hour = hour; this.minute = minute; this.second = second
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A square of the design size, smaller only when the parent offers less room.
        fun resolve(spec: Int): Int = when (MeasureSpec.getMode(spec)) {
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(spec)
            MeasureSpec.AT_MOST -> min(MeasureSpec.getSize(spec), designSize)
            else -> designSize
        }
        val size = min(resolve(widthMeasureSpec), resolve(heightMeasureSpec))
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(width, height) / 2f - rim.strokeWidth
        canvas.drawCircle(cx, cy, radius, face)
        canvas.drawCircle(cx, cy, radius, rim)

        // Marks at each hour; the quarter hours are longer and thicker so the face reads at a glance.
        for (i in 0 until 12) {
            val quarter = i % 3 == 0
            mark.strokeWidth = dp(if (quarter) 3f else 1.5f)
            val inner = radius * if (quarter) 0.80f else 0.86f
            drawRay(canvas, cx, cy, i * 30f, inner, radius * 0.93f, mark)
        }

        // The hour hand moves on with the minutes and the minute hand with the seconds, as a
        // real clock's do, so 6:30 points the hour hand halfway between 6 and 7.
        val hourAngle = (hour % 12) * 30f + minute * 0.5f
        val minuteAngle = minute * 6f + second * 0.1f
        hand.strokeWidth = dp(5f)
        drawRay(canvas, cx, cy, hourAngle, 0f, radius * 0.5f, hand)
        hand.strokeWidth = dp(3.5f)
        drawRay(canvas, cx, cy, minuteAngle, 0f, radius * 0.72f, hand)
        // The second hand overhangs the centre a little, like a clock's counterweight.
        drawRay(canvas, cx, cy, second * 6f, -radius * 0.12f, radius * 0.82f, secondHand)
        canvas.drawCircle(cx, cy, dp(4f), secondHand)
    }

    /**
     * A line along [degrees] clockwise from 12 o'clock, from [from] to [to] away from the centre.
     * Canvas angles start at 3 o'clock, hence the 90 degree turn.
     */
    private fun drawRay(canvas: Canvas, cx: Float, cy: Float, degrees: Float, from: Float, to: Float, paint: Paint) {
        val radians = Math.toRadians((degrees - 90f).toDouble())
        val dx = cos(radians).toFloat()
        val dy = sin(radians).toFloat()
        canvas.drawLine(cx + dx * from, cy + dy * from, cx + dx * to, cy + dy * to, paint)
    }
}
