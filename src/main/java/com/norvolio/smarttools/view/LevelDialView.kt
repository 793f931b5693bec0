package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.dp
import kotlin.math.hypot

/**
 * Bubble level dial: a circular track whose bubble moves with pitch/roll,
 * with a center tolerance ring that changes color when the caller reports level.
 */
class LevelDialView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private var pitch = 0f      // degrees, forward/back
    private var roll = 0f       // degrees, left/right
    private var level = false

    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(context, 1.5f)
        color = ContextCompat.getColor(context, R.color.st_field_border)
    }
    private val tolRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(context, 1.5f)
    }
    private val cross = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(context, 1f)
        color = ContextCompat.getColor(context, R.color.st_field_border)
    }
    private val bubble = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bubbleStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(context, 2f)
    }

    /** Pass degrees of lean; mapped into a dial radius at ~20° full-scale. */
    fun setTilt(pitchDeg: Float, rollDeg: Float, isLevel: Boolean) {
        // Level state comes from the caller; it is not derived from pitch and roll here.
        pitch = pitchDeg; roll = rollDeg; level = isLevel
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Always 234dp square; the parent's measure specs are ignored.
        val size = dp(context, 234)
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        val radius = minOf(width, height) / 2f - dp(this, 4)

        // track rings
        canvas.drawCircle(cx, cy, radius, ring)
        canvas.drawCircle(cx, cy, dp(this, 154) / 2f, ring)

        // tolerance ring — tinted when level
        tolRing.color = ContextCompat.getColor(
            context, if (level) R.color.st_bubble_ok else R.color.st_field_border
        )
        canvas.drawCircle(cx, cy, dp(this, 74) / 2f, tolRing)

        // crosshair
        canvas.drawLine(cx - radius, cy, cx + radius, cy, cross)
        canvas.drawLine(cx, cy - radius, cx, cy + radius, cross)

        // bubble — clamped to the travel range inside the dial
        val travel = radius - dp(this, 28)
        val scale = travel / 20f                  // 20° full-scale
        var bx = cx + roll * scale
        // Screen y grows downward, so positive pitch moves the bubble up.
        var by = cy - pitch * scale
        val maxR = travel
        // The offset is clamped radially, so the limit is a circle with radius equal to
        // travel.
        val dx = bx - cx; val dy = by - cy
        val dist = hypot(dx, dy)
        if (dist > maxR) { bx = cx + dx * maxR / dist; by = cy + dy * maxR / dist }

        val okColor = ContextCompat.getColor(
            context, if (level) R.color.st_bubble_ok else R.color.st_bubble_off
        )
        // The fill keeps the RGB of okColor with its alpha replaced by 0x55. The outline below
        // uses the opaque color.
        bubble.color = (okColor and 0x00FFFFFF) or 0x55000000
        canvas.drawCircle(bx, by, dp(this, 48) / 2f, bubble)
        bubbleStroke.color = okColor
        canvas.drawCircle(bx, by, dp(this, 48) / 2f, bubbleStroke)
    }
}
