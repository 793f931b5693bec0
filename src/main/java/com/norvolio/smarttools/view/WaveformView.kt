package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.dp

/**
 * The live sound as a row of vertical bars mirrored about the middle line, one bar per slice of
 * the latest microphone buffer. [bars] holds each slice's peak, 0..1 of full scale.
 */
class WaveformView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    var bars: FloatArray = FloatArray(0)
        set(v) { field = v; invalidate() }

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_accent)
        strokeCap = Paint.Cap.ROUND
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Added with a wrap-content height, so it keeps its own 64 dp strip.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), context.dp(64))
    }

    override fun onDraw(canvas: Canvas) {
        if (bars.isEmpty()) return
        val slot = width.toFloat() / bars.size
        barPaint.strokeWidth = (slot * 0.6f).coerceAtLeast(1f)
        val middle = height / 2f
        bars.forEachIndexed { i, peak ->
            // Silence still shows a dot-high bar, so the strip never looks empty while listening.
            val half = (peak.coerceIn(0f, 1f) * middle).coerceAtLeast(barPaint.strokeWidth / 2f)
            val x = slot * i + slot / 2f
            canvas.drawLine(x, middle - half, x, middle + half, barPaint)
        }
    }
}
