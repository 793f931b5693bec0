package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.dp

/**
 * One day from midnight to midnight as a bar: night dark, daylight light, with a marker at the
 * current time. All times are minutes after midnight (0..1439) in the zone shown.
 */
class WorldDayNightStripView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private var nowMinute = 0
    private var sunriseMinute = 360
    private var sunsetMinute = 1080

    private val nightColor = ContextCompat.getColor(context, R.color.st_text)
    private val dayColor = ContextCompat.getColor(context, R.color.st_accent_soft)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val marker = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_accent)
    }
    private val markerRim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_white)
    }
    private val hourLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_sub); textSize = context.dp(10f)
        textAlign = Paint.Align.CENTER
    }
    private val bar = RectF()
    private val barShape = Path()

    fun setDay(nowMinute: Int, sunriseMinute: Int, sunsetMinute: Int) {
        this.nowMinute = nowMinute; this.sunriseMinute = sunriseMinute; this.sunsetMinute = sunsetMinute
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The bar takes the top, the hour labels the bottom 14 dp; the side padding leaves room
        // for the marker's circle and the first and last labels.
        val pad = dp(8f)
        val labelRoom = dp(14f)
        val barTop = dp(10f)
        val barBottom = height - labelRoom - dp(4f)
        val w = width - pad * 2f
        fun x(minute: Int) = pad + w * minute.coerceIn(0, DAY) / DAY

        val corner = (barBottom - barTop) / 2f
        bar.set(pad, barTop, pad + w, barBottom)
        paint.color = nightColor
        canvas.drawRoundRect(bar, corner, corner, paint)

        // Drawing the daylight inside a clip keeps the bar's rounded ends when the sun is up at
        // midnight (polar summer) or the day crosses midnight in the zone shown.
        barShape.reset()
        barShape.addRoundRect(bar, corner, corner, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(barShape)
        paint.color = dayColor
        if (sunriseMinute <= sunsetMinute) {
            canvas.drawRect(x(sunriseMinute), barTop, x(sunsetMinute), barBottom, paint)
        } else {
            // Sunset comes before sunrise on the clock: the day runs over midnight.
            canvas.drawRect(x(0), barTop, x(sunsetMinute), barBottom, paint)
            canvas.drawRect(x(sunriseMinute), barTop, x(DAY), barBottom, paint)
        }
        canvas.restore()

        val nowX = x(nowMinute)
        val midY = (barTop + barBottom) / 2f
        canvas.drawCircle(nowX, midY, dp(7f), markerRim)
        canvas.drawCircle(nowX, midY, dp(5f), marker)

        for (hour in 0..24 step 6) {
            canvas.drawText("%02d".format(hour), x(hour * 60), height - dp(3f), hourLabel)
        }
    }

    private companion object {
        const val DAY = 24 * 60
    }
}
