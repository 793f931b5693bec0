package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.norvolio.smarttools.game.TowerBlock
import com.norvolio.smarttools.util.dp

/**
 * Draws the tower (with a gently-rising camera), debris, shadow, ground,
 * and an animated, trailing moving block. Runs its own smooth frame loop
 * (postInvalidateOnAnimation) while started.
 */
class TowerBlockView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    var game: TowerBlock? = null
    var onDropped: ((stacked: Boolean) -> Unit)? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val gloss = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG)
    private val haze = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val rect2 = RectF()
    private val clip = Path()
    private val shaderMatrix = Matrix()

    /** How many block-rows are visible; the camera rises once past this. */
    private val visibleRows = 7
    private var camera = 0f               // smoothed scroll offset, in block rows
    private var lastFrame = 0L
    private var running = false
    private var perfectPulse = 0f
    // Slight inset for block height so blocks show small gaps between layers.
    private val fillFactor = 0.9f
    private var glossFor = -1f
    private var sizedFor = -1
    private var sizedForW = -1

    /**
     * visibleRows + 1 leaves one row for the moving block. For example, a height of 812 px minus a
     * 12 px inset gives 100 px per row.
     */
    private val blockHeightPx: Float get() =
        (height - floorInset) / (visibleRows + 1f)

    // Every size in this view is a Canvas measure in Float px; util's dp(Int) gives layout Ints.
    private fun dp(value: Int): Float = dp(value.toFloat())

    private val floorInset get() = dp(12)

    private val blockColors = intArrayOf(
        0xFF2E7DF7.toInt(), // blue
        0xFF22C55E.toInt(), // green
        0xFFFACC15.toInt(), // yellow
        0xFFF97316.toInt(), // orange
        0xFFEF4444.toInt(), // red
        0xFFEC4899.toInt(), // pink
        0xFFA855F7.toInt(), // purple
    )

    /**
     * The double modulo keeps the index in range for negative values too. For example, -1 gives
     * ((-1 % 7) + 7) % 7 = 6, which is purple.
     */
    private fun colorFor(index: Int): Int =
        blockColors[((index % blockColors.size) + blockColors.size) % blockColors.size]

    private fun darken(color: Int, factor: Float): Int =
        Color.rgb(
            (Color.red(color) * factor).toInt(),
            (Color.green(color) * factor).toInt(),
            (Color.blue(color) * factor).toInt()
        )

    /** Draws a single block with bevel, gloss streak, and optional glow. */
    private fun drawBlock(
        canvas: Canvas, x: Float, y: Float, w: Float, bh: Float,
        color: Int, alpha: Float, glow: Boolean
    ) {
        val h = bh * fillFactor
        val r = dp(7)
        val a = alpha.coerceIn(0f, 1f)
        if (glow) {
            glowPaint.shader = null
            glowPaint.color = color
            for (i in 3 downTo 1) {
                val g = dp(i * 2)
                rect2.set(x - g, y - g, x + w + g, y + h + g)
                glowPaint.strokeWidth = dp(3)
                // Glow alpha is 22 × i, so at full alpha the outer ring (i = 3) gets 66 and the
                // inner ring gets 22.
                glowPaint.alpha = (22 * a * i).toInt().coerceIn(0, 255)
                canvas.drawRoundRect(rect2, r + g, r + g, glowPaint)
            }
        }
        val ins = dp(1.5f)
        // darkened base (bevel edge)
        rect2.set(x, y, x + w, y + h)
        paint.shader = null
        paint.color = darken(color, 0.62f)
        paint.alpha = (255 * a).toInt().coerceIn(0, 255)
        canvas.drawRoundRect(rect2, r, r, paint)
        // face
        rect2.set(x + ins, y + ins, x + w - ins, y + h - ins)
        paint.color = color
        paint.alpha = (255 * a).toInt().coerceIn(0, 255)
        canvas.drawRoundRect(rect2, r - ins / 2f, r - ins / 2f, paint)
        // vertical gloss
        shaderMatrix.reset(); shaderMatrix.setTranslate(0f, y)
        gloss.shader?.setLocalMatrix(shaderMatrix)
        gloss.alpha = (255 * a).toInt().coerceIn(0, 255)
        canvas.drawRoundRect(rect2, r - ins / 2f, r - ins / 2f, gloss)
        // top highlight
        rect2.set(x + w * 0.08f, y + ins, x + w * 0.92f, y + ins + dp(2))
        paint.shader = null
        paint.color = 0xFFFFFFFF.toInt()
        paint.alpha = (120 * a).toInt().coerceIn(0, 255)
        canvas.drawRoundRect(rect2, dp(2), dp(2), paint)
        // paint is shared by every draw call, so its alpha is restored for the next caller.
        paint.alpha = 255
    }

    /** Motion-trail afterimages extending to the [dir] side (-1 left / +1 right), opposite to the motion. */
    private fun drawTrail(
        canvas: Canvas, x: Float, y: Float, w: Float, bh: Float, dir: Float
    ) {
        val h = bh * fillFactor
        val r = dp(7)
        paint.shader = null
        paint.color = 0xFFFFFFFF.toInt()
        for (i in 3 downTo 1) {
            val offX = dir * i * dp(10)
            val inset = h * 0.06f * i
            rect2.set(x + offX, y + inset, x + offX + w, y + h - inset)
            paint.alpha = (30f / i).toInt().coerceIn(0, 255)
            canvas.drawRoundRect(rect2, r, r, paint)
        }
        paint.alpha = 255
    }

    private fun ensureShaders(bh: Float) {
        // Background and frame shaders are rebuilt only when the width or height changes.
        if (sizedFor != height || sizedForW != width) {
            sizedFor = height
            sizedForW = width
            // Deep-space background gradient.
            bg.shader = LinearGradient(
                0f, 0f, 0f, height.toFloat(),
                intArrayOf(0xFF120B22.toInt(), 0xFF0B0A1C.toInt(), 0xFF07060F.toInt()),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP
            )
            // Holographic frame sweep.
            framePaint.shader = LinearGradient(
                0f, 0f, width.toFloat(), height.toFloat(),
                intArrayOf(0xFF22D3EE.toInt(), 0xFF8B5CF6.toInt(), 0xFFEC4899.toInt()),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP
            )
        }
        // The gloss gradient is built in local coordinates from 0 to the block height. drawBlock
        // translates it to each block's top.
        if (glossFor != bh) {
            glossFor = bh
            val h = bh * fillFactor
            gloss.shader = LinearGradient(
                0f, 0f, 0f, h,
                intArrayOf(0x8CFFFFFF.toInt(), 0x38FFFFFF, 0x00FFFFFF, 0x1FFFFFFF),
                floatArrayOf(0f, 0.32f, 0.44f, 1f), Shader.TileMode.CLAMP
            )
        }
    }

    /** Top edge y of row [row] (0 = bottom row) given the current camera. */
    private fun rowY(bh: Float, row: Int): Float {
        val rowsFromBottom = row - camera
        // With camera 0, row 0's top sits one block height above the floor inset. A fractional
        // camera shifts every row smoothly.
        return height - floorInset - bh * (rowsFromBottom + 1f)
    }

    override fun onDraw(canvas: Canvas) {
        // Without a game nothing is drawn and the frame loop does not continue.
        val g = game ?: return
        val bh = blockHeightPx
        val radius = dp(18)
        ensureShaders(bh)

        // Rounded-rect clip so all contents (incl. the background) follow the card.
        clip.reset()
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(clip)

        // deep-space background
        canvas.drawRect(rect, bg)
        // Game x and width values are scaled so that 100 units span the full view width.
        val amp = width / 100f
        // The camera only rises once the tower is taller than visibleRows. With 9 placed blocks
        // the target is 2 rows.
        val targetCamera = kotlin.math.max(0f, g.placed.size - visibleRows.toFloat())
        // The camera moves 12% of the remaining gap on each drawn frame, and this is not scaled by
        // dt. A one-row gap closes to 0.88 after one frame.
        camera += (targetCamera - camera) * 0.12f

        // soft violet glow around the top of the tower
        val topY = rowY(bh, g.placed.size)
        // The gradient is recreated every frame because its center follows the tower top.
        haze.shader = RadialGradient(
            width / 2f, topY + bh * 1.5f, width * 0.9f,
            intArrayOf(0x33A855F7, 0x14312E81, 0x00000000),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP
        )
        canvas.drawRect(rect, haze)

        // debris (drawn first, fall outside)
        val it = g.debris.iterator()
        while (it.hasNext()) {
            val d = it.next()
            val y = rowY(bh, d.level) + d.fall
            // Debris fades linearly and becomes fully transparent after falling 900 px.
            val alpha = (1f - (d.fall / 900f).coerceAtMost(1f))
            drawBlock(canvas, d.x * amp, y, d.w * amp, bh, colorFor(d.colorIndex), alpha, false)
            // Removal goes through the iterator so the list can change during iteration. A piece
            // is dropped only once it is a full row below the bottom edge.
            if (y > height + bh) it.remove()
        }

        // soft spotlight under the tower base
        val baseY = rowY(bh, 0) + bh * fillFactor
        // The spotlight is drawn only while the base is at most one row below the bottom edge.
        if (baseY < height + bh) {
            g.placed.firstOrNull()?.let { b ->
                rect2.set(b.x * amp - dp(10), baseY - dp(3),
                    (b.x + b.w) * amp + dp(10), baseY + dp(7))
                paint.shader = null; paint.color = 0x5522D3EE
                canvas.drawRoundRect(rect2, dp(6), dp(6), paint)
            }
        }

        // placed tower blocks (world) with perfect "white flash" settle
        g.placed.forEachIndexed { i, b ->
            val y = rowY(bh, i)
            // Rows pushed below the view by the camera are skipped. Returning from the lambda acts
            // as a continue.
            if (y > height) return@forEachIndexed
            drawBlock(canvas, b.x * amp, y, b.w * amp, bh, colorFor(b.colorIndex), 1f, true)
            // Only the newest block flashes, while perfectPulse is still above zero.
            if (i == g.placed.size - 1 && perfectPulse > 0f) {
                // settle flash: a quick white sheet that fades out
                rect.set(b.x * amp, y, (b.x + b.w) * amp, y + bh * fillFactor)
                paint.shader = null; paint.color = 0xFFFFFFFF.toInt()
                paint.alpha = (perfectPulse * 170).toInt().coerceIn(0, 255)
                canvas.drawRoundRect(rect, dp(7), dp(7), paint)
                paint.alpha = 255
            }
        }

        // animated moving block with motion trail
        if (!g.over) {
            val y = rowY(bh, g.placed.size)
            val color = colorFor(g.curColor)
            val w = g.curW * amp
            val x = g.curX * amp
            // The trail goes on the side opposite to the direction of travel.
            drawTrail(canvas, x, y, w, bh, if (g.movingRight) -1f else 1f)
            drawBlock(canvas, x, y, w, bh, color, 1f, true)
        }

        // restore clip and draw the holographic rounded frame so its edge
        // stays crisp instead of being clipped.
        canvas.restore()
        val fi = dp(2)
        rect.set(fi, fi, width - fi, height - fi)
        var gs = 3
        while (gs >= 1) {
            // Three halo passes at 11, 8 and 5 dp with alpha 78, 52 and 26 sit under the crisp 2
            // dp stroke.
            framePaint.strokeWidth = dp(gs * 3 + 2)
            framePaint.alpha = 26 * gs
            canvas.drawRoundRect(rect, radius, radius, framePaint)
            gs--
        }
        framePaint.strokeWidth = dp(2); framePaint.alpha = 255
        canvas.drawRoundRect(rect, radius, radius, framePaint)

        // smooth frame loop
        if (running) {
            val now = System.nanoTime()
            // A zero lastFrame marks the first frame after start(), so no step runs until there is
            // a real previous timestamp.
            if (lastFrame != 0L) {
                // Clamping dt to 50 ms stops a long gap between frames, such as after the view was
                // hidden, from advancing the game in one big jump.
                val dt = ((now - lastFrame) / 1_000_000_000f).coerceIn(0f, 0.05f)
                g.step(dt)
                // debris gravity (grows each visible frame)
                g.debris.forEach { d -> d.fall += 2600f * dt * dt + 260f * dt }
                // The pulse drops 3.4 per second, so it goes from 1 to 0 in about 0.29 s.
                if (perfectPulse > 0f) perfectPulse = (perfectPulse - dt * 3.4f).coerceAtLeast(0f)
            }
            lastFrame = now
            postInvalidateOnAnimation()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event is consumed so the gesture keeps arriving, but only ACTION_DOWN drops a
        // block, giving one drop per touch.
        if (event.actionMasked != MotionEvent.ACTION_DOWN) return true
        val g = game ?: return true
        if (g.over) return true
        val stacked = g.drop()
        if (stacked && g.lastWasPerfect) perfectPulse = 1f
        onDropped?.invoke(stacked)
        // This reports the tap as a click for accessibility.
        performClick()
        return true
    }

    override fun performClick(): Boolean { super.performClick(); return true }

    fun resetCamera() { camera = 0f; perfectPulse = 0f; invalidate() }

    fun start() {
        // The guard keeps a second start() from setting up a parallel frame loop.
        if (running) return
        running = true
        lastFrame = 0L
        postInvalidateOnAnimation()
    }

    /**
     * Clearing the flag means the current frame posts no further invalidate, which ends the loop.
     */
    fun stop() { running = false }
}
