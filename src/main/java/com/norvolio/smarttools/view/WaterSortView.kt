package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.norvolio.smarttools.game.WaterSort
import com.norvolio.smarttools.util.dp
import kotlin.math.floor

/**
 * Canvas-drawn Water Sort tubes, laid out in one row or, past [MAX_PER_ROW] tubes, two. Each
 * tube shows its units of colour from the bottom up; the [selected] tube is lifted a little. A tap
 * on a tube is reported through [onTubeTapped]; the view holds no game state beyond presentation.
 */
class WaterSortView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    var game: WaterSort? = null
        set(value) { field = value; requestLayout(); invalidate() }

    /** The tube picked to pour from, or -1. */
    var selected = -1
        set(value) { field = value; invalidate() }

    /** Invoked with the index of the tapped tube. */
    var onTubeTapped: ((Int) -> Unit)? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glass = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rect = RectF()

    private val count get() = game?.tubeCount ?: 0
    private val perRow get() = if (count <= MAX_PER_ROW) count else (count + 1) / 2
    private val rows get() = if (count <= MAX_PER_ROW) 1 else 2
    private fun slotWidth(width: Int) = width / perRow.coerceAtLeast(1).toFloat()
    private fun rowHeight(width: Int) = slotWidth(width).coerceAtMost(width / 4f) * ROW_SHARE

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, (rowHeight(width) * rows).toInt())
    }

    /** The glass of tube [index], before any lift for selection. */
    private fun tubeRect(index: Int) {
        val slot = slotWidth(width)
        val row = index / perRow
        val column = index % perRow
        // A shorter second row is centred under the first.
        val inRow = if (row == 0) perRow else count - perRow
        val left = (width - inRow * slot) / 2f + column * slot
        val tubeWidth = minOf(slot * 0.6f, width / 4f * 0.6f)
        val top = row * rowHeight(width) + rowHeight(width) * 0.14f
        rect.set(left + (slot - tubeWidth) / 2f, top, left + (slot + tubeWidth) / 2f, top + rowHeight(width) * 0.8f)
    }

    override fun onDraw(canvas: Canvas) {
        val g = game ?: return
        val lift = dp(context, 10).toFloat()
        glass.strokeWidth = dp(context, 2).toFloat()
        for (i in 0 until g.tubeCount) {
            tubeRect(i)
            if (i == selected) rect.offset(0f, -lift)
            val unit = (rect.height() - glass.strokeWidth * 2) / WaterSort.CAP
            g.tubes[i].forEachIndexed { level, colour ->
                paint.color = PALETTE[colour % PALETTE.size]
                val bottom = rect.bottom - glass.strokeWidth - level * unit
                canvas.drawRect(rect.left + glass.strokeWidth, bottom - unit, rect.right - glass.strokeWidth, bottom, paint)
            }
            glass.color = if (i == selected) SELECTED else GLASS
            val corner = rect.width() / 2f
            canvas.drawRoundRect(rect, corner / 3f, corner / 3f, glass)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            val slot = slotWidth(width)
            val row = (event.y / rowHeight(width)).toInt().coerceIn(0, rows - 1)
            val inRow = if (row == 0) perRow else count - perRow
            val column = floor((event.x - (width - inRow * slot) / 2f) / slot).toInt()
            // Taps beside a short second row fall on no tube.
            if (column in 0 until inRow) onTubeTapped?.invoke(row * perRow + column)
            performClick()
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    private companion object {
        const val MAX_PER_ROW = 6
        /** A row is this many tube-slot widths tall. */
        const val ROW_SHARE = 2.6f
        const val GLASS = 0xFF9AA3B5.toInt()
        const val SELECTED = 0xFFF2A31B.toInt()
        /** One clearly different colour per colour the hardest level deals. */
        val PALETTE = intArrayOf(
            0xFFE0453A.toInt(), 0xFF3A7BE0.toInt(), 0xFF49B54A.toInt(), 0xFFF2C81B.toInt(), 0xFF9B4AE0.toInt(),
            0xFFF28A1B.toInt(), 0xFF1BC4C9.toInt(), 0xFFE04A9B.toInt(), 0xFF8B5A2B.toInt(), 0xFF2C3E63.toInt(),
        )
    }
}
