package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.game.BlockPuzzle
import com.norvolio.smarttools.util.dp
import kotlin.math.roundToInt

/**
 * Renders the 9×9 board and the tray, and turns drag gestures into placements.
 *
 * Drag model: you pick a shape from the tray and drag it; the shape is centred
 * on a point lifted [LIFT_DP] above your finger so it is never hidden. While
 * dragging, a ghost shows exactly where it would land, and any line or box it
 * would clear is highlighted — making the consequence of a drop visible before
 * you commit.
 */
class BlockPuzzleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    var game: BlockPuzzle? = null
        set(value) {
            field = value
            // A slot index belongs to the previous game's tray, so any drag in progress is dropped
            // when the game is replaced.
            dragSlot = -1
            invalidate()
        }

    /** Called after each successful placement with the value returned by [BlockPuzzle.place]. */
    var onPlaced: ((Int) -> Unit)? = null

    /**
     * Shared by every draw. Callers set the colour before the alpha, because setting a colour also
     * replaces the alpha, and each drawing step restores full alpha afterwards.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    private var cell = 0f            // board cell size, px
    private var gridLeft = 0f
    private var gridTop = 0f
    private var trayTop = 0f
    private var trayCell = 0f        // tray cell size, px

    private var dragSlot = -1        // tray slot being dragged, -1 = none
    private var dragX = 0f
    private var dragY = 0f
    private var targetX = -1         // current ghost origin; -1 = invalid spot
    private var targetY = -1

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Board square + breathing room + tray
        setMeasuredDimension(w, w + dp(124))
    }

    override fun onDraw(canvas: Canvas) {
        val g = game ?: return
        // Layout is recomputed from the width on every draw. The touch handlers use the cell and
        // tray positions from the last draw.
        layoutBoard()
        drawGrid(canvas, g)
        drawTray(canvas, g)
        if (dragSlot >= 0) drawDragged(canvas, g)
    }

    private fun layoutBoard() {
        val pad = dp(2).toFloat()
        val size = width - pad * 2
        cell = size / 9
        gridLeft = pad
        gridTop = pad
        trayTop = gridTop + size + dp(12)
        trayCell = dp(20).toFloat()
    }

    private fun drawGrid(canvas: Canvas, g: BlockPuzzle) {
        val preview = previewClears(g)
        for (y in 0 until 9) {
            for (x in 0 until 9) {
                val i = y * 9 + x
                val l = gridLeft + x * cell
                val t = gridTop + y * cell
                rect.set(l + dp(1), t + dp(1), l + cell - dp(1), t + cell - dp(1))
                // The 3×3 boxes alternate like a checkerboard: box (0,0) is dark, box (1,0) is
                // light.
                val darkBox = ((x / 3) + (y / 3)) % 2 == 0
                paint.color = when {
                    // About to clear → bright
                    preview != null && preview[i] && g.filled(i) -> tint(pieceColor(g.cells[i]), 1.45f)
                    g.filled(i) -> pieceColor(g.cells[i])
                    preview != null && preview[i] -> ContextCompat.getColor(context, R.color.bp_ghost)
                    darkBox -> ContextCompat.getColor(context, R.color.bp_box)
                    else -> ContextCompat.getColor(context, R.color.bp_cell)
                }
                canvas.drawRoundRect(rect, dp(4).toFloat(), dp(4).toFloat(), paint)
            }
        }

        // Ghost preview of the piece being dragged
        val shape = if (dragSlot >= 0) g.tray[dragSlot] else null
        if (shape != null && targetX >= 0) {
            paint.color = pieceColor(g.trayColor(dragSlot))
            // The alpha is set after the colour, because setting the colour resets it.
            paint.alpha = 150
            for (c in shape.cells) {
                val l = gridLeft + (targetX + c.x) * cell
                val t = gridTop + (targetY + c.y) * cell
                rect.set(l + dp(1), t + dp(1), l + cell - dp(1), t + cell - dp(1))
                canvas.drawRoundRect(rect, dp(4).toFloat(), dp(4).toFloat(), paint)
            }
            paint.alpha = 255
        }
    }

    private fun drawTray(canvas: Canvas, g: BlockPuzzle) {
        val slotW = width / 3f
        for (slot in 0 until 3) {
            val shape = g.tray[slot] ?: continue
            if (slot == dragSlot) continue // dragged piece drawn on top
            val cx = slotW * (slot + 0.5f)
            val top = trayTop + dp(52)
            val size = trayCell
            drawShape(canvas, shape, cx, top, size, pieceColor(g.trayColor(slot)), 255)
        }
    }

    private fun drawDragged(canvas: Canvas, g: BlockPuzzle) {
        val shape = g.tray[dragSlot] ?: return
        val lift = dp(LIFT_DP).toFloat()
        // x,y is where the user is touching; shift up by the lift
        val cmx = dragX
        val cmy = dragY - lift
        // This is drawn at board cell size, not tray size, so the floating piece matches its
        // ghost.
        drawShape(canvas, shape, cmx, cmy, cell, pieceColor(g.trayColor(dragSlot)), 230)
    }

    /** Draws [shape] centred on ([cx], [cy]) at [size] px per cell. */
    private fun drawShape(
        canvas: Canvas, shape: BlockPuzzle.Shape,
        cx: Float, cy: Float, size: Float, color: Int, alpha: Int
    ) {
        // Centring a 3-wide shape at 20 px per cell puts its left edge 30 px left of cx.
        val left = cx - shape.w * size / 2f
        val top = cy - shape.h * size / 2f
        paint.color = color
        paint.alpha = alpha
        for (c in shape.cells) {
            val l = left + c.x * size
            val t = top + c.y * size
            rect.set(l + dp(1), t + dp(1), l + size - dp(1), t + size - dp(1))
            canvas.drawRoundRect(rect, dp(4).toFloat(), dp(4).toFloat(), paint)
        }
        paint.alpha = 255
    }

    // --- Touch ------------------------------------------------------------

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The event is consumed even with no game or a finished game, so the gesture never passes
        // through this view.
        val g = game ?: return true
        if (g.isOver) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val slot = traySlotAt(event.x, event.y, g)
                if (slot >= 0) {
                    dragSlot = slot
                    dragX = event.x
                    dragY = event.y
                    updateTarget(g)
                    // Stops a scrolling parent from taking over the gesture mid-drag.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    invalidate()
                }
            }
            MotionEvent.ACTION_MOVE -> if (dragSlot >= 0) {
                dragX = event.x
                dragY = event.y
                updateTarget(g)
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                if (dragSlot >= 0) {
                    val slot = dragSlot
                    val tx = targetX
                    val ty = targetY
                    // The drag is cleared before placing, so the redraw shows the placed board
                    // without a ghost. A negative result from place means nothing happened and
                    // fires no callback.
                    dragSlot = -1
                    targetX = -1
                    if (tx >= 0) {
                        val gained = g.place(slot, tx, ty)
                        if (gained >= 0) onPlaced?.invoke(gained)
                    }
                    invalidate()
                    performClick()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                dragSlot = -1
                targetX = -1
                invalidate()
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /** Which tray slot, if any, contains the finger at (x, y). */
    private fun traySlotAt(x: Float, y: Float, g: BlockPuzzle): Int {
        if (y < trayTop) return -1
        val slotW = width / 3f
        // The clamp keeps touches at the very right edge, or slightly outside it, within slots
        // 0..2.
        val slot = (x / slotW).toInt().coerceIn(0, 2)
        return if (g.tray[slot] != null) slot else -1
    }

    /** Recompute ghost position from the current drag point. */
    private fun updateTarget(g: BlockPuzzle) {
        val shape = g.tray[dragSlot]
        if (shape == null) {
            targetX = -1
            return
        }
        val lift = dp(LIFT_DP).toFloat()
        val cmx = dragX
        val cmy = dragY - lift
        // Snap the piece's top-left to the nearest board cell
        val left = cmx - shape.w * cell / 2f
        val top = cmy - shape.h * cell / 2f
        // Snaps to the nearest cell: an offset of 2.6 cells gives column 3. Only spots where
        // canPlace succeeds become the target.
        val tx = ((left - gridLeft) / cell).roundToInt()
        val ty = ((top - gridTop) / cell).roundToInt()
        if (g.canPlace(shape, tx, ty)) {
            targetX = tx
            targetY = ty
        } else {
            targetX = -1
        }
    }

    /** Board state after the pending placement — used to preview clears. */
    private fun previewClears(g: BlockPuzzle): BooleanArray? {
        val shape = if (dragSlot >= 0) g.tray[dragSlot] else null
        if (shape == null || targetX < 0) return null
        // Apply the move to a scratch copy, then see what lines it completes
        val n = 9
        val board = BooleanArray(n * n) { g.filled(it) }
        // targetX and targetY passed canPlace in updateTarget, so these indices stay on the board.
        for (c in shape.cells) board[(targetY + c.y) * n + (targetX + c.x)] = true

        val out = BooleanArray(n * n)
        var any = false
        for (y in 0 until n) if ((0 until n).all { board[y * n + it] }) {
            for (x in 0 until n) out[y * n + x] = true; any = true
        }
        for (x in 0 until n) if ((0 until n).all { board[it * n + x] }) {
            for (y in 0 until n) out[y * n + x] = true; any = true
        }
        for (b in 0 until n) {
            // Box b covers a 3×3 block. For example, b = 5 starts at column 6, row 3.
            val bx = (b % 3) * 3
            val by = (b / 3) * 3
            val full = (0 until 3).all { dy -> (0 until 3).all { dx -> board[(by + dy) * n + bx + dx] } }
            if (full) {
                for (dy in 0 until 3) for (dx in 0 until 3) out[(by + dy) * n + bx + dx] = true
                any = true
            }
        }
        // Returns null when the move completes nothing, so drawGrid highlights no cells.
        return if (any) out else null
    }

    private fun pieceColor(shapeId: Int): Int {
        if (shapeId < 0) return Color.TRANSPARENT
        // Ids wrap around the palette: id 9 uses the second colour.
        return PIECES[shapeId % PIECES.size]
    }

    private fun tint(c: Int, factor: Float) = Color.rgb(
        (Color.red(c) * factor).coerceAtMost(255f).toInt(),
        (Color.green(c) * factor).coerceAtMost(255f).toInt(),
        (Color.blue(c) * factor).coerceAtMost(255f).toInt()
    )

    private companion object {
        /** How far above the finger a dragged piece is held, so it's never hidden. */
        const val LIFT_DP = 44

        val PIECES = intArrayOf(
            0xFF4F8EF7.toInt(), 0xFF34C759.toInt(), 0xFFFF9F0A.toInt(), 0xFFFF6B6B.toInt(),
            0xFFAF7BFF.toInt(), 0xFF2DD4BF.toInt(), 0xFFF7B801.toInt(), 0xFFEC4899.toInt()
        )
    }
}
