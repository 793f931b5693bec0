package com.norvolio.smarttools.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.norvolio.smarttools.game.Carrom
import com.norvolio.smarttools.util.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Renders a [Carrom] board and handles aiming. The drag uses a relative "slingshot" input: the
 * direction you pull from selects the strike, while the distance you pull from controls power.
 * Launch direction is filtered and eased so a wavering finger cannot make the coin
 * jump around the board.
 */
class CarromView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    var game: Carrom? = null
        set(value) { field = value; invalidate() }

    /** Called with the current shot power while aiming, and with 0 on release. */
    var onAimChanged: ((power: Float) -> Unit)? = null

    /** Called once when a moving shot comes to rest. */
    var onShotSettled: (() -> Unit)? = null

    /** When false, touch input is ignored. */
    var interactive: Boolean = true

    // Layout.
    private var unit = 1f           // pixels per board-space unit
    private var boardLeft = 0f
    private var boardTop = 0f

    // Aiming state — cue stays locked until the player drags.
    private var aiming = false
    private var downX = 0f; private var downY = 0f
    private var aimX = 0f; private var aimY = 0f
    private var smoothAngle = 0f        // lazy velocity filter for the cue angle
    private var aimSettled = false      // angle seeded once the pull leaves the dead zone
    private var lastFrame = 0L

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val grain = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rect = RectF()
    private val path = Path()

    // ── Geometry helpers ───────────────────────────────────────────────────

    private fun layoutBoard() {
        val pad = width * FRAME_SHARE
        // The board is 100 units square inside a frame of FRAME_SHARE on each side. A 1000 px
        // width gives a pad of 75 and a unit of 8.5 px.
        unit = (width - 2f * pad) / 100f
        boardLeft = pad
        boardTop = pad
    }

    private fun px(x: Float) = boardLeft + x * unit
    private fun py(y: Float) = boardTop + y * unit

    // ── Touch ──────────────────────────────────────────────────────────────

    /** Pull-distance ratio → eased power between MIN_POWER and 1. */
    private fun currentPower(s: Carrom.Piece): Float {
        // Pull is normalised so full power needs a drag of PULL_FULL of the view width, 240 px on
        // a 1000 px view. A 120 px pull gives 0.5^1.9 ≈ 0.268, so power ≈ 0.12 + 0.88 × 0.268 ≈
        // 0.36. Power never falls below MIN_POWER, even at zero pull.
        val pull = hypot(aimX - downX, aimY - downY) / (width * PULL_FULL)
        val eased = pull.coerceIn(0f, 1f).pow(POWER_CURVE)
        return MIN_POWER + (1f - MIN_POWER) * eased
    }

    /** The drag pulls BACK away from the shot; the striker launches opposite to it. */
    private fun pullAngle() = smoothAngle

    /**
     * Updates the cue angle from the finger's current offset to its touch-down point. The first
     * angle outside the dead zone is taken directly; later ones are eased in, ignoring small
     * tremors, with a blend that grows with pull strength.
     */
    private fun corkscrewAim() {
        val lever = hypot(aimX - downX, aimY - downY)
        // No angle is taken inside the dead zone, where a tiny offset gives an arbitrary
        // direction. On a 1000 px wide view that is 55 px.
        if (lever < width * AIM_DEADZONE) return
        // The direction you pull from selects the shot.
        val finger = atan2(downY - aimY, downX - aimX)
        // The first angle out of the dead zone is taken as-is; easing from a stale angle would
        // sweep the cue across the board.
        if (!aimSettled) {
            smoothAngle = finger
            aimSettled = true
            return
        }

        var target = finger
        // Wrap the target into the half-turn either side of smoothAngle so easing always takes the
        // short way round. For example, with smoothAngle 3.0 and finger -3.0 the raw difference is
        // -6.0, so the target becomes about 3.28 and the cue turns 0.28 rad instead of nearly a
        // full circle.
        while (target - smoothAngle > PI) target -= (PI * 2).toFloat()
        while (target - smoothAngle < -PI) target += (PI * 2).toFloat()

        // Small tremors cannot turn into shots.
        val tremor = (dp(TREMOR_DP) / max(lever, 1f)).coerceAtMost(0.05f)
        val difference = target - smoothAngle
        if (abs(difference) < tremor) return
        // Move the target back toward smoothAngle by the dead band, so crossing the band's edge
        // starts from zero rather than snapping by the whole band.
        val effectiveTarget = target - if (difference > 0) tremor else -tremor

        val power = (lever / (width * PULL_FULL)).coerceIn(0f, 1f)
        // Blend factor from 0.1 at no pull to 0.4 at full pull.
        val blend = 0.1f + 0.3f * power
        // Exponential easing: each update closes only the blend fraction of the remaining gap. At
        // half pull (blend 0.25), a 0.2 rad gap shrinks to 0.15.
        smoothAngle += (effectiveTarget - smoothAngle) * blend
    }

    // ── Drawing ────────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        val g = game ?: return
        // Layout is recomputed on every draw, so a width change is picked up without a separate
        // size callback.
        layoutBoard()

        // The helpers share one paint, so shader, style and alpha are reset before any drawing.
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.alpha = 255
        drawFrame(canvas)
        drawBed(canvas)
        drawBedVignette(canvas)
        drawMarkings(canvas)
        drawBedBevel(canvas)
        drawPockets(canvas)
        if (g.phase == Carrom.Phase.AIMING) drawActiveBaseline(canvas, g)

        // While aiming, the striker is drawn last, on top of the other pieces, followed by the
        // aim guide.
        for (p in g.pieces) {
            if (!p.alive) continue
            // The striker is skipped here while aiming and drawn after the loop, above every coin.
            if (p.kind == Carrom.Kind.STRIKER && g.phase != Carrom.Phase.AIMING) drawPiece(canvas, p)
            else if (p.kind != Carrom.Kind.STRIKER) drawPiece(canvas, p)
        }
        if (g.phase == Carrom.Phase.AIMING) {
            // first throws if no striker exists, so the game must always hold one.
            val striker = g.pieces.first { it.kind == Carrom.Kind.STRIKER }
            drawPiece(canvas, striker)
            if (aiming) drawAim(canvas, striker)
        }

        if (g.phase == Carrom.Phase.MOVING) {
            val now = System.nanoTime()
            // The first frame of a shot only starts the clock.
            if (lastFrame != 0L && !g.advance(((now - lastFrame) / 1_000_000_000f).coerceIn(0f, 0.05f))) {
                // Clearing the clock makes the next shot's first frame only start timing again.
                lastFrame = 0L
                onShotSettled?.invoke()
                invalidate()
            } else {
                lastFrame = now
                postInvalidateOnAnimation()
            }
        } else {
            // Any phase other than MOVING drops the clock, so no stale timestamp carries into the
            // next shot.
            lastFrame = 0L
        }
    }

    // ── Drawing helpers ────────────────────────────────────────────────────

    /** The cabinet rim: a rounded wooden frame with a diagonal gradient and scored grain. */
    private fun drawFrame(canvas: Canvas) {
        val radius = width * 0.035f
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        paint.shader = LinearGradient(
            0f, 0f, width.toFloat(), height.toFloat(),
            intArrayOf(0xFF6E4423.toInt(), 0xFF4A2C15.toInt(), 0xFF33200F.toInt(), 0xFF5C3719.toInt()),
            floatArrayOf(0f, 0.38f, 0.72f, 1f), Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(rect, radius, radius, paint)
        paint.shader = null

        // Grain scored along the rim so it reads as wood rather than a flat-shaded band. The seeded
        // walk keeps the pattern identical from frame to frame — a fixed seed, not Math.random.
        canvas.save()
        path.reset()
        path.addRoundRect(rect, radius, radius, Path.Direction.CW)
        canvas.clipPath(path)
        grain.strokeWidth = dp(1).toFloat()
        var seed = 11
        var y = 0f
        while (y < height) {
            // Linear congruential step. Int multiplication wraps in Kotlin, and the mask clears
            // the sign bit, so every modulo below is non-negative. Alpha stays in 10..31, and rows
            // sit 2.5 to 5.5 px apart.
            seed = seed * 1103515245 + 12345 and 0x7FFFFFFF
            grain.color = Color.argb(10 + (seed shr 8) % 22, 20, 10, 4)
            canvas.drawLine(0f, y, width.toFloat(), y + (seed shr 4) % 5 - 2f, grain)
            y += 2.5f + seed % 4
        }
        canvas.restore()

        // A fine light edge along the outer bevel.
        line.shader = null
        line.color = 0x33FFFFFF
        line.strokeWidth = dp(1.4f)
        rect.set(dp(1).toFloat(), dp(1).toFloat(), (width - dp(1)).toFloat(), (height - dp(1)).toFloat())
        canvas.drawRoundRect(rect, radius, radius, line)
    }

    private fun drawBed(canvas: Canvas) {
        val left = px(0f)
        val top = py(0f)
        val right = px(100f)
        val bottom = py(100f)
        rect.set(left, top, right, bottom)

        // Diagonal base gradient.
        paint.shader = LinearGradient(
            left, top, right, bottom,
            intArrayOf(0xFFF7E7C6.toInt(), 0xFFEDD5A8.toInt(), 0xFFE0C28F.toInt()),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
        )
        canvas.drawRect(rect, paint)

        // An off-centre highlight toward the upper left.
        paint.shader = RadialGradient(
            left + (right - left) * 0.28f, top + (bottom - top) * 0.22f, (right - left) * 0.85f,
            intArrayOf(0x3DFFFFFF, 0x0FFFFFFF, 0x00FFFFFF), floatArrayOf(0f, 0.45f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(rect, paint)
        paint.shader = null

        // Fine directional nap. The fixed LCG keeps the texture identical each frame.
        canvas.save()
        canvas.clipRect(rect)
        grain.strokeWidth = dp(0.9f)
        var seed = 7
        var y = top
        while (y < bottom) {
            // Same masked step with its own seed. Alpha stays in 8..17, and rows sit 3 to 7 px
            // apart.
            seed = seed * 1103515245 + 12345 and 0x7FFFFFFF
            grain.color = Color.argb(8 + (seed shr 9) % 10, 120, 82, 40)
            canvas.drawLine(left, y, right, y + (seed shr 6) % 3 - 1f, grain)
            y += 3f + seed % 5
        }

        // A soft central highlight.
        paint.shader = RadialGradient(
            (left + right) / 2f, (top + bottom) / 2f, (right - left) * 0.72f,
            intArrayOf(0x33FFFFFF, 0x0FFFFFFF, 0), floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP,
        )
        canvas.drawRect(rect, paint)
        paint.shader = null
        canvas.restore()
    }

    private fun drawBedBevel(canvas: Canvas) {
        val left = px(0f)
        val top = py(0f)
        val right = px(100f)
        val bottom = py(100f)
        val stroke = unit * 1.6f
        line.shader = LinearGradient(
            left, top, right, bottom,
            intArrayOf(0x59000000, 0x1A000000, 0x40FFFFFF), floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP,
        )
        line.strokeWidth = stroke
        // The rect is inset by half the stroke so the whole bevel stays inside the bed.
        rect.set(left + stroke / 2f, top + stroke / 2f, right - stroke / 2f, bottom - stroke / 2f)
        canvas.drawRect(rect, line)
        line.shader = null
    }

    /** Darkens the bed toward its edges. */
    private fun drawBedVignette(canvas: Canvas) {
        val left = px(0f)
        val top = py(0f)
        val right = px(100f)
        val bottom = py(100f)
        paint.style = Paint.Style.FILL
        paint.alpha = 255
        paint.color = Color.BLACK
        paint.shader = RadialGradient(
            (left + right) / 2f, (top + bottom) / 2f, (right - left) * 0.72f,
            intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT, 0x2E000000), floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP,
        )
        rect.set(left, top, right, bottom)
        canvas.drawRect(rect, paint)
        paint.shader = null
    }

    private fun drawMarkings(canvas: Canvas) {
        val cx = px(50f)
        val cy = py(50f)
        val left = px(0f)
        val top = py(0f)
        val right = px(100f)
        val bottom = py(100f)

        line.shader = null
        val half = 7f * unit
        line.color = INK
        line.strokeWidth = max(dp(1.6f), unit * 0.5f)
        rect.set(left + half, top + half, right - half, bottom - half)
        canvas.drawRect(rect, line)
        line.color = INK_SOFT
        line.strokeWidth = max(1f, unit * 0.28f)
        val insetHalf = half + 1.8f * unit
        rect.set(left + insetHalf, top + insetHalf, right - insetHalf, bottom - insetHalf)
        canvas.drawRect(rect, line)

        drawBaselines(canvas, cx, cy)
        drawRosette(canvas, cx, cy)
    }

    private fun drawBaselines(canvas: Canvas, cx: Float, cy: Float) {
        val half = 30f * unit
        val r = 1.7f * unit
        val lift = 2.2f * unit
        repeat(4) { i ->
            canvas.save()
            // Each pass rotates the canvas a quarter turn about the centre, so one baseline drawn
            // at y = 88 lands on all four sides.
            canvas.rotate(90f * i, cx, cy)
            val y = py(88f)
            line.shader = null
            line.color = INK
            line.strokeWidth = max(dp(1.4f), unit * 0.45f)
            canvas.drawLine(cx - half, y - lift / 2f, cx + half, y - lift / 2f, line)
            canvas.drawLine(cx - half, y + lift / 2f, cx + half, y + lift / 2f, line)
            paint.shader = null
            paint.alpha = 255
            paint.color = INK
            canvas.drawCircle(cx - half, y, r, paint)
            canvas.drawCircle(cx + half, y, r, paint)
            paint.color = RED
            canvas.drawCircle(cx - half, y, r * 0.52f, paint)
            canvas.drawCircle(cx + half, y, r * 0.52f, paint)
            paint.color = RED
            path.reset()
            path.moveTo(cx, y - unit * 7.0f)
            path.lineTo(cx - unit * 2.4f, y - unit * 2.6f)
            path.lineTo(cx + unit * 2.4f, y - unit * 2.6f)
            path.close()
            canvas.drawPath(path, paint)
            canvas.restore()
        }
    }

    private fun drawActiveBaseline(canvas: Canvas, g: Carrom) {
        val y = py(g.currentBaselineY)
        val half = 30f * unit
        val cx = px(50f)
        line.shader = null
        line.color = 0x66C9A227
        line.strokeWidth = dp(3f)
        canvas.drawLine(cx - half, y, cx + half, y, line)
        paint.shader = null
        paint.color = 0x33C9A227
        canvas.drawCircle(cx - half, y, dp(5).toFloat(), paint)
        canvas.drawCircle(cx + half, y, dp(5).toFloat(), paint)
    }

    private fun drawRosette(canvas: Canvas, cx: Float, cy: Float) {
        val radius = 10.780001f * unit
        line.shader = null
        line.color = INK
        line.strokeWidth = max(dp(1.3f), unit * 0.42f)
        canvas.drawCircle(cx, cy, radius, line)
        line.color = INK_SOFT
        line.strokeWidth = max(1f, unit * 0.25f)
        canvas.drawCircle(cx, cy, radius * 0.94f, line)

        val med = radius * 0.33f
        line.color = RED_SOFT
        line.strokeWidth = max(1f, unit * 0.34f)
        canvas.drawCircle(cx, cy, med, line)
        repeat(6) { i ->
            val a = (PI / 3.0 * i).toFloat()
            canvas.drawCircle(cx + cos(a) * med, cy + sin(a) * med, med, line)
        }
        paint.shader = null
        paint.alpha = 255
        paint.color = RED
        canvas.drawCircle(cx, cy, unit * 1.1f, paint)
        paint.color = INK
        canvas.drawCircle(cx, cy, unit * 0.45f, paint)
    }

    /**
     * A piece as seen from above: a soft shadow, a shaded body, a lighter face with two printed
     * rings, a crown on the queen, a rim highlight and a specular glint toward the upper left.
     */
    private fun drawPiece(canvas: Canvas, p: Carrom.Piece) {
        val x = px(p.x)
        val y = py(p.y)
        val r = p.r * unit

        // Two translucent shadow discs, nudged down-right.
        paint.shader = null
        paint.color = 0x22000000
        canvas.drawCircle(x + r * 0.14f, y + r * 0.22f, r * 1.06f, paint)
        paint.color = 0x3D000000
        canvas.drawCircle(x + r * 0.08f, y + r * 0.13f, r * 0.97f, paint)

        val (body, ring, core) = when (p.kind) {
            Carrom.Kind.WHITE -> Triple(0xFFB08948.toInt(), 0xFFF6E7C8.toInt(), 0x99FFFFFF.toInt())
            Carrom.Kind.BLACK -> Triple(0xFF23150A.toInt(), 0xFF43301E.toInt(), 0x5CFFFFFF)
            Carrom.Kind.QUEEN -> Triple(0xFF7A1414.toInt(), 0xFFC0392B.toInt(), 0x7AFFFFFF)
            Carrom.Kind.STRIKER -> Triple(0xFF2C3E63.toInt(), 0xFFEDF2FA.toInt(), 0xB3FFFFFF.toInt())
        }

        // The body, lit by a broad key light from the upper left.
        paint.color = body
        paint.shader = LinearGradient(
            x - r * 0.7f, y - r, x + r * 0.7f, y + r,
            intArrayOf(lighten(body, 1.45f), body, darken(body, 0.72f)),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(x, y, r, paint)

        // The face: a radial gradient inset from the edge.
        paint.shader = RadialGradient(
            x - r * 0.35f, y - r * 0.4f, r * 1.5f,
            intArrayOf(lighten(ring, 1.1f), ring, darken(ring, 0.86f)),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(x, y, r * 0.87f, paint)
        paint.shader = null

        line.color = darken(ring, 0.78f)
        line.strokeWidth = r * 0.055f
        canvas.drawCircle(x, y, r * 0.6f, line)
        canvas.drawCircle(x, y, r * 0.34f, line)

        // The queen carries a crown.
        if (p.kind == Carrom.Kind.QUEEN) {
            paint.color = 0xCCFFE08A.toInt()
            val k = r * 0.34f
            path.reset()
            path.moveTo(x - k, y + r * 0.2f)
            path.lineTo(x - k, y - r * 0.1f)
            path.lineTo(x - r * 0.14f, y + r * 0.06f)
            path.lineTo(x, y - r * 0.26f)
            path.lineTo(x + r * 0.14f, y + r * 0.06f)
            path.lineTo(x + k, y - r * 0.1f)
            path.lineTo(x + k, y + r * 0.2f)
            path.close()
            canvas.drawPath(path, paint)
        }

        // A rim highlight fading in from transparent to a kind-specific tint.
        line.shader = LinearGradient(
            x - r * 0.5f, y - r * 0.5f, x + r * 0.7f, y + r * 0.8f,
            intArrayOf(0x00FFFFFF, 0x00FFFFFF, rimOf(p.kind)), floatArrayOf(0f, 0.45f, 1f),
            Shader.TileMode.CLAMP,
        )
        line.strokeWidth = r * 0.1f
        canvas.drawCircle(x, y, r * 0.93f, line)
        line.shader = null

        // And the glint itself.
        paint.shader = RadialGradient(
            x - r * 0.38f, y - r * 0.44f, r * 0.66f,
            intArrayOf(core, 0x00FFFFFF), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(x - r * 0.3f, y - r * 0.34f, r * 0.58f, paint)
        paint.shader = RadialGradient(
            x - r * 0.34f, y - r * 0.42f, r * 0.26f,
            intArrayOf(0xE6FFFFFF.toInt(), 0x00FFFFFF), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(x - r * 0.34f, y - r * 0.42f, r * 0.26f, paint)
        paint.shader = null
        paint.alpha = 255
    }

    /** Pockets: a brass ring around a dark well. */
    private fun drawPockets(canvas: Canvas) {
        for ((px0, py0) in Carrom.POCKETS) {
            val x = px(px0)
            val y = py(py0)
            val r = 4.2f * unit
            paint.shader = null
            paint.color = 0xFFC9A227.toInt()
            canvas.drawCircle(x, y, r * 1.22f, paint)
            paint.color = 0xFF8A6F1B.toInt()
            canvas.drawCircle(x, y, r * 1.1f, paint)
            paint.shader = RadialGradient(
                x, y - r * 0.2f, r,
                intArrayOf(0xFF241608.toInt(), 0xFF0B0703.toInt()), floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP,
            )
            canvas.drawCircle(x, y, r, paint)
            paint.shader = null
        }
    }

    private fun drawAim(canvas: Canvas, striker: Carrom.Piece) {
        val g = game ?: return
        val sx = px(striker.x)
        val sy = py(striker.y)
        val pull = hypot(aimX - downX, aimY - downY)
        // Nothing is drawn until the angle is seeded and the pull is at least dp(6), so the guide
        // never shows an unset direction.
        if (!aimSettled || pull < dp(6)) return   // hold the cue still until the shot is set
        val power = currentPower(striker)
        val dir = pullAngle()

        val pr = g.predict(dir, power)
        val col = if (pr.strikerFouls) 0xCCE0453A.toInt() else 0x99FFFFFF.toInt()
        paint.shader = null

        // Predicted striker path from the game's simulation.
        for (i in 0 until pr.path.size - 1) {
            val a = pr.path[i]
            val b = pr.path[i + 1]
            val x0 = px(a[0]); val y0 = py(a[1])
            val x1 = px(b[0]); val y1 = py(b[1])
            val dx = x1 - x0; val dy = y1 - y0
            val len = hypot(dx, dy)
            // Segments under a pixel are skipped; normalising them would divide by nearly zero.
            if (len < 1f) continue
            val nx = dx / len; val ny = dy / len
            // Dotted segment; the first one starts just outside the striker.
            var t = if (i == 0) striker.r * unit + dp(6) else dp(4).toFloat()
            val gap = dp(10)
            paint.color = col
            while (t < len) {
                canvas.drawCircle(x0 + nx * t, y0 + ny * t, dp(1.7f), paint)
                t += gap
            }
        }

        val hit = pr.hit
        if (hit != null) {
            // A striker-sized ghost at the end of the path, where it meets the coin.
            val end = pr.path.last()
            val gx = px(end[0]); val gy = py(end[1])
            line.color = 0x77FFFFFF
            line.strokeWidth = dp(1.6f)
            canvas.drawCircle(gx, gy, striker.r * unit, line)
            // Second dotted leg: where the coin you are about to hit will travel.
            // Green when it pots, amber otherwise.
            paint.color = if (pr.coinPots) 0xFF49C96A.toInt() else 0xFFF2A31B.toInt()
            val cx = px(hit.x); val cy = py(hit.y)
            val clen = pr.coinRun * unit
            var ct = hit.r * unit + dp(4)
            while (ct < clen) {
                // coinDx and coinDy are scaled by a pixel distance, so they are used as a unit
                // direction.
                canvas.drawCircle(cx + pr.coinDx * ct, cy + pr.coinDy * ct, dp(1.6f), paint)
                ct += dp(9)
            }
            // A green ring around the pocket the coin is headed for.
            if (pr.coinPots) {
                val pxo = px(pr.potX); val pyo = py(pr.potY)
                line.shader = null
                line.color = 0xCC49C96A.toInt()
                line.strokeWidth = dp(2.5f)
                // 4.2 units is the pocket radius from drawPockets; 1.34 puts the ring just outside
                // the 1.22 brass rim.
                canvas.drawCircle(pxo, pyo, unit * 4.2f * 1.34f, line)
            }
        }

        // Cue line drawn back from the striker, its length growing with power.
        line.color = 0xCCFFFFFF.toInt()
        line.strokeWidth = dp(2.4f)
        val arrowLen = striker.r * unit + power * unit * 22f
        // The cue is drawn behind the striker, against the launch direction, and grows by 22 units
        // at full power.
        canvas.drawLine(sx, sy, sx - cos(dir) * arrowLen, sy - sin(dir) * arrowLen, line)

        drawPowerBar(canvas, power)
    }

    private fun drawPowerBar(canvas: Canvas, power: Float) {
        val bw = dp(10)
        val x0 = width - bw - dp(7)
        val yTop = height * 0.24f
        val yBot = height * 0.76f
        paint.shader = null
        paint.color = 0x66000000
        rect.set(x0.toFloat(), yTop, (x0 + bw).toFloat(), yBot)
        canvas.drawRoundRect(rect, bw / 2f, bw / 2f, paint)
        // Fill grows upward with power, coloured green → amber → red.
        paint.color = when {
            power < 0.45f -> 0xFF39B54A.toInt()
            power < 0.78f -> 0xFFF2A31B.toInt()
            else -> 0xFFE0453A.toInt()
        }
        val fillTop = yBot - (yBot - yTop) * power
        rect.set(x0.toFloat(), fillTop, (x0 + bw).toFloat(), yBot)
        canvas.drawRoundRect(rect, bw / 2f, bw / 2f, paint)
        paint.color = 0x40FFFFFF
        // The shared paint is switched to stroke for the outline and must return to FILL, which
        // later drawing assumes.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1).toFloat()
        rect.set(x0.toFloat(), yTop, (x0 + bw).toFloat(), yBot)
        canvas.drawRoundRect(rect, bw / 2f, bw / 2f, paint)
        paint.style = Paint.Style.FILL
        paint.alpha = 255
    }

    /** Scales each channel up by [k], capped at 255. */
    private fun lighten(c: Int, k: Float): Int = Color.rgb(
        min(255f, Color.red(c) * k).toInt(),
        min(255f, Color.green(c) * k).toInt(),
        min(255f, Color.blue(c) * k).toInt(),
    )

    private fun rimOf(kind: Carrom.Kind) = when (kind) {
        Carrom.Kind.BLACK -> 0x4DFFFFFF
        Carrom.Kind.QUEEN -> 0x66FFF0F0
        else -> 0x8AFFFFFF.toInt()
    }

    private fun darken(c: Int, k: Float): Int = Color.rgb(
        (Color.red(c) * k).toInt(),
        (Color.green(c) * k).toInt(),
        (Color.blue(c) * k).toInt(),
    )

    private companion object {
        const val FRAME_SHARE = 0.075f
        const val AIM_DEADZONE = 0.055f
        const val TREMOR_DP = 3.5f
        const val PULL_FULL = 0.24f
        const val MIN_POWER = 0.12f
        const val POWER_CURVE = 1.9f
        val INK = 0xD16E2A16.toInt()
        val INK_SOFT = 0x808B4A2A.toInt()
        val RED_SOFT = 0xA8A34A2A.toInt()
        val RED = 0xD1B03A1E.toInt()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The view is forced square from the width; the height spec is ignored.
        val size = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(size, size)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val g = game ?: return true
        // Events are still consumed while ignored, so the gesture is not passed on to views
        // underneath.
        if (!interactive || g.phase != Carrom.Phase.AIMING) return true
        val striker = g.pieces.first { it.kind == Carrom.Kind.STRIKER }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps scrolling parents from taking over the drag once aiming starts.
                parent?.requestDisallowInterceptTouchEvent(true)
                // The finger can land anywhere; only the drag relative to it matters.
                aiming = true
                // Each new drag seeds its angle afresh instead of easing from the previous shot.
                aimSettled = false
                downX = event.x; downY = event.y
                aimX = event.x; aimY = event.y
                // At touch-down the lever is zero, so this returns at once, and the reported power
                // is MIN_POWER.
                corkscrewAim()
                onAimChanged?.invoke(currentPower(striker))
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                if (aiming) {
                    aimX = event.x; aimY = event.y
                    corkscrewAim()
                    onAimChanged?.invoke(currentPower(striker))
                }
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                if (aiming) {
                    aiming = false
                    val release = hypot(aimX - downX, aimY - downY)
                    // A shot fires only if the angle was seeded and the release is over dp(8);
                    // shorter drags end with no strike.
                    if (aimSettled && release > dp(8)) {
                        g.strike(pullAngle(), currentPower(striker))
                        // Clearing the clock makes the first moving frame only start timing.
                        lastFrame = 0L
                    }
                    onAimChanged?.invoke(0f)
                }
                invalidate()
                // Completes the gesture as a click for accessibility services.
                performClick()
            }
            MotionEvent.ACTION_CANCEL -> {
                if (aiming) onAimChanged?.invoke(0f)
                aiming = false
                invalidate()
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /** Resets the frame clock so the next moving frame starts fresh. */
    fun resetClock() { lastFrame = 0L }
}
