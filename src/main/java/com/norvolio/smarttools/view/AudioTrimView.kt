package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.dp
import kotlin.math.abs

/**
 * The Audio Cutter's trim strip: the whole file as a track, the kept range between two handles,
 * and a playhead while the preview plays. Dragging a handle reports the range as it moves through
 * [onRangeChanged] and once more through [onRangeCommitted] when the finger lifts.
 */
class AudioTrimView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    var durationSec = 30f
        private set
    var startSec = 0f
        private set
    var endSec = 30f
        private set

    var onRangeChanged: ((Float, Float) -> Unit)? = null
    var onRangeCommitted: ((Float, Float) -> Unit)? = null

    private var playheadSec: Float? = null
    /** The handle under the finger: 0 start, 1 end, -1 none. */
    private var dragging = -1

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.st_track) }
    private val rangePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.st_accent_soft) }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.st_accent) }
    private val playheadPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.st_good) }

    /** Sets the file length and the kept range, each end held inside 0..[duration]. */
    fun setRange(duration: Float, start: Float, end: Float) {
        durationSec = duration.coerceAtLeast(0.1f)
        startSec = start.coerceIn(0f, durationSec)
        endSec = end.coerceIn(startSec, durationSec)
        invalidate()
    }

    /** Moves the playhead to [sec]; null hides it. */
    fun setPlayhead(sec: Float?) {
        playheadSec = sec
        invalidate()
    }

    private val inset get() = context.dp(12).toFloat()
    private fun xOf(sec: Float) = inset + (width - 2 * inset) * (sec / durationSec)
    private fun secOf(x: Float) = ((x - inset) / (width - 2 * inset).coerceAtLeast(1f) * durationSec).coerceIn(0f, durationSec)

    override fun onDraw(canvas: Canvas) {
        val top = height * 0.2f
        val bottom = height * 0.8f
        canvas.drawRoundRect(inset, top, width - inset, bottom, inset / 2, inset / 2, trackPaint)
        canvas.drawRect(xOf(startSec), top, xOf(endSec), bottom, rangePaint)
        val handle = context.dp(4).toFloat()
        for (sec in listOf(startSec, endSec)) {
            canvas.drawRoundRect(xOf(sec) - handle, top - handle, xOf(sec) + handle, bottom + handle, handle, handle, handlePaint)
        }
        playheadSec?.let { canvas.drawRect(xOf(it) - 1.5f, top, xOf(it) + 1.5f, bottom, playheadPaint) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The nearer handle follows the finger, so either end can be grabbed anywhere.
                dragging = if (abs(event.x - xOf(startSec)) <= abs(event.x - xOf(endSec))) 0 else 1
                parent?.requestDisallowInterceptTouchEvent(true)
                move(event.x)
            }
            MotionEvent.ACTION_MOVE -> move(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging >= 0) onRangeCommitted?.invoke(startSec, endSec)
                dragging = -1
            }
        }
        return true
    }

    private fun move(x: Float) {
        // A tenth of a second keeps the handles apart, so the range never becomes empty.
        val sec = secOf(x)
        if (dragging == 0) startSec = sec.coerceAtMost(endSec - 0.1f).coerceAtLeast(0f)
        else if (dragging == 1) endSec = sec.coerceAtLeast(startSec + 0.1f).coerceAtMost(durationSec)
        invalidate()
        onRangeChanged?.invoke(startSec, endSec)
    }
}
