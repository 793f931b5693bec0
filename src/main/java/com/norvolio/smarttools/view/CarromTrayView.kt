package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.norvolio.smarttools.util.dp

/**
 * The tray under the carrom board: one half per side with its name and the coins it still has on
 * the board, a red dot once the queen is pocketed and covered, and an outline around the side
 * whose turn it is. Filled in by [set] after every shot.
 */
class CarromTrayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private var whiteLeft = 9
    private var blackLeft = 9
    private var queenPotted = false
    private var whiteLabel = ""
    private var blackLabel = ""
    private var whiteTurn: Boolean? = true

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    private val rect = RectF()

    /** [whiteTurn] is null once the game is over, when neither half is outlined. */
    fun set(whiteLeft: Int, blackLeft: Int, queenPotted: Boolean, whiteLabel: String, blackLabel: String, whiteTurn: Boolean?) {
        this.whiteLeft = whiteLeft
        this.blackLeft = blackLeft
        this.queenPotted = queenPotted
        this.whiteLabel = whiteLabel
        this.blackLabel = blackLabel
        this.whiteTurn = whiteTurn
        contentDescription = "$whiteLabel $whiteLeft, $blackLabel $blackLeft"
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val half = width / 2f
        val corner = dp(context, 12).toFloat()
        val inset = dp(context, 3).toFloat()
        drawHalf(canvas, 0f, half - inset, whiteLabel, whiteLeft, WHITE_COIN, whiteTurn == true, corner)
        drawHalf(canvas, half + inset, width.toFloat(), blackLabel, blackLeft, BLACK_COIN, whiteTurn == false, corner)
        if (queenPotted) {
            paint.style = Paint.Style.FILL
            paint.color = QUEEN
            canvas.drawCircle(half, height / 2f, height * 0.12f, paint)
        }
    }

    private fun drawHalf(canvas: Canvas, left: Float, right: Float, label: String, coins: Int, coin: Int, turn: Boolean, corner: Float) {
        rect.set(left, 0f, right, height.toFloat())
        paint.style = Paint.Style.FILL
        paint.color = TRAY
        canvas.drawRoundRect(rect, corner, corner, paint)
        if (turn) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dp(context, 2).toFloat()
            paint.color = TURN
            canvas.drawRoundRect(rect, corner, corner, paint)
        }
        text.color = LABEL
        text.textSize = height * 0.22f
        canvas.drawText("$label  $coins", rect.centerX(), height * 0.36f, text)
        // One small disc per coin still on the board, in a row under the label.
        paint.style = Paint.Style.FILL
        paint.color = coin
        val radius = minOf(height * 0.1f, (right - left) / 22f)
        val start = rect.centerX() - (coins - 1) * radius * 1.1f
        for (i in 0 until coins) canvas.drawCircle(start + i * radius * 2.2f, height * 0.7f, radius, paint)
    }

    private companion object {
        const val TRAY = 0xFF4A2C15.toInt()
        const val TURN = 0xFFF2A31B.toInt()
        const val LABEL = 0xFFF6E7C8.toInt()
        const val WHITE_COIN = 0xFFF6E7C8.toInt()
        const val BLACK_COIN = 0xFF23150A.toInt()
        const val QUEEN = 0xFFC0392B.toInt()
    }
}
