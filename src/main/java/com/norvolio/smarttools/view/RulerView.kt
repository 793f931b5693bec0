package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.cm.CmFormat
import com.norvolio.smarttools.util.dp
import kotlin.math.abs

/**
 * A vertical measurement strip: a cm-labelled tick column down the left and two draggable horizontal
 * markers. It calls [onChange] with the distance (mm) between the markers whenever either moves.
 * Calibrated from the screen's ydpi and a scale factor via [setCalibration].
 */
class RulerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    var onChange: ((mm: Float) -> Unit)? = null

    /**
     * Placeholder calibration until setCalibration is called.
     */
    private var ydpi = 400f
    private var scale = 1f
    /**
     * A negative value means the marker is not placed yet. emit stays silent until both are 0 or
     * more.
     */
    private var firstMarker = -1f
    private var secondMarker = -1f
    /**
     * 0 means no drag, 1 means the first marker and 2 means the second.
     */
    private var dragging = 0
    private val gutter = dp(context, 60f)   // the left strip kept for the ticks and their labels

    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = dp(context, 1f)
        color = ContextCompat.getColor(context, R.color.st_sub)
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_sub)
        textSize = dp(context, 11f)
    }
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = dp(context, 1.5f)
        color = ContextCompat.getColor(context, R.color.st_accent)
    }
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.st_accent)
    }
    // The span between the markers, faintly filled with the accent colour.
    private val bandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Keeps the accent's RGB and replaces its alpha with 0x18, about 9% opacity.
        color = (ContextCompat.getColor(context, R.color.st_accent) and 0x00FFFFFF) or 0x18000000
    }

    fun setCalibration(ydpi: Float, scale: Float) {
        this.ydpi = ydpi
        this.scale = scale
        invalidate()
        // Reports again so the listener gets the current span in the new calibration without any
        // marker moving.
        emit()
    }

    /** Reports the distance between the markers in mm, once both are placed. */
    private fun emit() {
        if (firstMarker < 0f || secondMarker < 0f) return
        onChange?.invoke(measureMm(abs(secondMarker - firstMarker)))
    }

    /** Converts a pixel distance to mm with the current calibration. */
    private fun measureMm(px: Float): Float = CmFormat.pxToMm(px, ydpi, scale)

    /**
     * Runs on every size change, so a resize or layout change moves the markers back to their
     * defaults.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Default markers at a quarter and 70 % of the height so the ruler works immediately.
        firstMarker = h * 0.25f
        secondMarker = h * 0.70f
        emit()
    }

    override fun onDraw(canvas: Canvas) {
        val pxPerMm = pxPerMm()
        // A zero px-per-mm would leave y at 0 forever, and the tick loop below would never end.
        if (pxPerMm <= 0f) return
        val w = width.toFloat()

        // Highlight the measured span first so the ticks and markers draw on top of it.
        canvas.drawRect(gutter, minOf(firstMarker, secondMarker), w, maxOf(firstMarker, secondMarker),
            bandPaint)

        // Tick column: short = mm, long = cm. Label every cm.
        var y = 0f
        var mm = 0
        while (y <= height) {
            // y is recomputed from the mm count rather than accumulated, so float error doesn't
            // drift the ticks.
            y = mm * pxPerMm
            val major = mm % 10 == 0
            val len0 = if (major) 30f else 18f
            canvas.drawLine(0f, y, dp(this, len0), y, tickPaint)
            if (major && mm > 0) {
                // Every 10th tick is labelled with its cm number. 0 is skipped at the top edge.
                canvas.drawText((mm / 10).toString(), dp(this, 34f), y + dp(this, 4), labelPaint)
            }
            mm++
        }

        // Two draggable horizontal markers across the ruler.
        drawMarker(canvas, firstMarker, w)
        drawMarker(canvas, secondMarker, w)
    }

    private fun drawMarker(canvas: Canvas, yPos: Float, w: Float) {
        canvas.drawLine(gutter, yPos, w, yPos, markerPaint)
        canvas.drawCircle(gutter, yPos, dp(this, 8f), knobPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking the gesture once a drag starts.
                parent?.requestDisallowInterceptTouchEvent(true)
                // The nearer marker is dragged. A tie goes to the first.
                dragging = if (abs(event.y - firstMarker) <= abs(event.y - secondMarker)) 1 else 2
            }
            MotionEvent.ACTION_MOVE -> {
                val newY = event.y.coerceIn(0f, height.toFloat())
                if (dragging == 1) firstMarker = newY else secondMarker = newY
                emit()
                invalidate()
            }
            MotionEvent.ACTION_UP -> dragging = 0
        }
        return true
    }

    /**
     * There are 25.4 mm per inch. At ydpi 400 and scale 1, that is about 15.75 px per mm.
     */
    private fun pxPerMm(): Float = ydpi / 25.4f / scale
}
