package com.norvolio.smarttools.game

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Brick Breaker — pure-logic engine for an arkanoid-style mini-game.
 * Move the paddle with [movePaddle], start the ball with [launch].
 *
 * A single [step] can cover a long time span, so the ball integrates in
 * substeps — otherwise it would tunnel through bricks and walls between frames.
 */
class BrickBreaker {

    enum class State { READY, RUNNING, LIFE_LOST, CLEARED, OVER }

    // World units: 100 wide, 150 tall.
    companion object {
        const val W = 100f
        const val H = 150f
        const val COLS = 9
        const val ROWS = 6
        const val BRICK_TOP = 14f
        const val BRICK_H = 4f
        private const val BRICK_GAP = 0.6f
        const val PADDLE_W = 18f
        const val PADDLE_H = 2.5f
        const val PADDLE_Y = 142f
        const val BALL_R = 1.5f
        const val LIVES = 3
        private const val BASE_SPEED = 62f
        private const val SPEED_PER_LEVEL = 7f
        private const val MAX_SPEED = 130f
        private const val MIN_VY_SHARE = 0.3f
        private const val PADDLE_SPAN = 60f
        private const val MAX_STEP = 0.75f          // integration substep size

        /**
         * Each column is 100/9 ≈ 11.1 wide, with a 0.6 gap on each side, leaving a brick about 9.9
         * wide.
         */
        fun brickLeft(c: Int) = c * (W / COLS) + BRICK_GAP
        fun brickRight(c: Int) = (c + 1) * (W / COLS) - BRICK_GAP
        fun brickTop(r: Int) = BRICK_TOP + r * BRICK_H + BRICK_GAP
        fun brickBottom(r: Int) = BRICK_TOP + (r + 1) * BRICK_H - BRICK_GAP
    }

    // ---- state exposed to the renderer ----
    /** Hit points left per brick; 0 = gone. Row-major. */
    val bricks = IntArray(COLS * ROWS)
    var paddleX = W / 2f
        private set
    var ballX = W / 2f
        private set
    var ballY = 132f
        private set
    var lives = LIVES
        private set
    var score = 0
        private set
    var best = 0
    var level = 1
        private set
    var state = State.READY
        private set
    /** Index of the brick hit during the last step. -1 = none. */
    var lastHit = -1
        private set

    private var vx = 0f
    private var vy = 0f

    /** Number of bricks that still have hit points. */
    val bricksLeft: Int get() {
        var n = 0
        for (b in bricks) if (b > 0) n++
        return n
    }

    fun reset() {
        score = 0; lives = LIVES; level = 1
        best = maxOf(best, 0)
        buildLevel()
    }

    private fun buildLevel() {
        for (r in 0 until ROWS) for (c in 0 until COLS) {
            // The layout cycles through four patterns every four levels.
            val pattern = (level - 1) % 4
            val alive = when (pattern) {
                0 -> true
                1 -> (r + c) % 2 == 0                       // checkerboard
                // Row r keeps columns r up to COLS-1-r. Row 4 keeps only column 4, and row 5 keeps
                // none.
                2 -> c >= r && c < COLS - r                 // wedge
                else -> !(r % 2 != 0 && c % 3 == 1)         // columns
            }
            bricks[r * COLS + c] = when {
                !alive -> 0
                level >= 3 && r == 0 -> 2                   // hardened top row
                else -> 1
            }
        }
        parkBall()
        state = State.READY
    }

    private fun parkBall() {
        paddleX = W / 2f
        ballX = paddleX
        // The ball's bottom sits at 141.8, which is 0.2 above the paddle top at 142.
        ballY = 140.3f                                      // resting just above the paddle
        vx = 0f; vy = 0f
        lastHit = -1
    }

    /**
     * Level 1 gives 62 and level 10 gives 125. Level 11 would give 132, which is capped at 130.
     */
    private fun levelSpeed() = minOf(MAX_SPEED, BASE_SPEED + SPEED_PER_LEVEL * (level - 1))

    /** Launch the ball off the current paddle x. */
    fun launch() {
        if (state != State.READY) return
        val spd = levelSpeed()
        // Tilt the launch towards the centre of the field.
        val angle = Math.toRadians(-90.0 + if (paddleX < W / 2f) 20.0 else -20.0)
        vx = (spd * cos(angle)).toFloat()
        vy = (spd * sin(angle)).toFloat()
        state = State.RUNNING
    }

    fun movePaddle(x: Float) {
        paddleX = x.coerceIn(PADDLE_W / 2f, W - PADDLE_W / 2f)
        if (state == State.READY) {
            ballX = paddleX
            ballY = 140.3f
        }
    }

    /** Advance the simulation by [dt] (no-op unless RUNNING). */
    fun step(dt: Float) {
        // Cleared even when not running. Otherwise it keeps the brick hit by the latest substep
        // that hit one.
        lastHit = -1
        if (state != State.RUNNING) return
        val speed = hypot(vx, vy)
        // Picks enough substeps that each moves the ball at most MAX_STEP units, so it cannot skip
        // past a 2.8-unit-thick brick or a wall. Example: speed 62 and dt 0.1 give 6.2 / 0.75 = 8,
        // plus 1, so 9 substeps of about 0.69 units each.
        val steps = maxOf(1, (speed * dt / MAX_STEP).toInt() + 1)
        val h = dt / steps
        for (i in 0 until steps) {
            // A substep can end the run by losing a life or clearing the level, and the remaining
            // time is then dropped.
            if (state != State.RUNNING) return
            advance(h)
        }
    }

    /** Let the player get past a between-level / life-lost screen. */
    fun proceed() {
        when (state) {
            State.LIFE_LOST -> { parkBall(); state = State.READY }
            // Score and lives carry into the next level.
            State.CLEARED -> { level++; buildLevel() }
            else -> {}
        }
    }

    private fun advance(dt: Float) {
        var nx = ballX + vx * dt
        var ny = ballY + vy * dt

        // Side walls
        if (nx < BALL_R) { nx = BALL_R; vx = -vx } else if (nx > W - BALL_R) { nx = W - BALL_R; vx = -vx }
        // Ceiling
        if (ny < BALL_R) { ny = BALL_R; vy = -vy; enforceAngle() }

        ballX = nx; ballY = ny

        // Bricks
        hitBrick()

        // Paddle
        if (vy > 0) {
            val py = PADDLE_Y
            // Catches the ball while its bottom is between the paddle top and 2 units below the
            // paddle's bottom edge. The vy > 0 guard stops a ball that has just bounced from being
            // caught again.
            if (ballY + BALL_R >= py && ballY + BALL_R <= py + PADDLE_H + 2f
                && abs(ballX - paddleX) <= PADDLE_W / 2f + BALL_R
            ) {
                ballY = py - BALL_R
                // t runs from -1 at the left paddle edge to 1 at the right edge. The angle then
                // spans -150° to -30°, so the rebound always goes upward. Example: an edge hit
                // gives -30°, with vx = 0.866 of the speed.
                val t = ((ballX - paddleX) / (PADDLE_W / 2f)).coerceIn(-1f, 1f)
                val speed = hypot(vx, vy)
                val ang = Math.toRadians(-90.0 + t * PADDLE_SPAN)   // steer by hit position
                vx = (speed * cos(ang)).toFloat()
                vy = (speed * sin(ang)).toFloat()
                enforceAngle()
            }
        }

        // Floor
        if (ballY > H) loseLife() else Unit
    }

    private fun hitBrick() {
        for (r in 0 until ROWS) for (c in 0 until COLS) {
            val i = r * COLS + c
            if (bricks[i] <= 0) continue
            val l = brickLeft(c); val rt = brickRight(c)
            val t = brickTop(r); val b = brickBottom(r)
            // The ball centre is tested against the brick grown by BALL_R on every side.
            if (ballX < l - BALL_R || ballX > rt + BALL_R || ballY < t - BALL_R || ballY > b + BALL_R) continue
            bricks[i]--
            lastHit = i
            if (bricks[i] == 0) score += level * 10
            // Reflect along the axis whose edge is nearest.
            val left = abs(ballX - l); val right = abs(ballX - rt)
            val topP = abs(ballY - t); val bot = abs(ballY - b)
            // On a tie, vy is flipped.
            if (minOf(left, right) < minOf(topP, bot)) vx = -vx else vy = -vy
            enforceAngle()
            if (bricksLeft == 0) {
                score += level * 50
                best = maxOf(best, score)
                state = State.CLEARED
            }
            // At most one brick is hit per substep.
            return
        }
    }

    /** Keep the ball from settling into a near-horizontal loop. */
    private fun enforceAngle() {
        val sp = hypot(vx, vy)
        if (sp <= 0f) return
        val minVy = sp * MIN_VY_SHARE
        if (abs(vy) < minVy) {
            // A zero vy is pushed upward. vx is then rescaled so the speed is unchanged. Example:
            // sp 62 with vy 5 becomes vy 18.6 and vx about 59.1.
            vy = minVy * if (vy == 0f) -1f else sign(vy)
            val other = sqrt(max(0f, sp * sp - vy * vy))
            vx = other * if (vx == 0f) 1f else sign(vx)
        }
    }

    private fun loseLife() {
        lives--
        best = maxOf(best, score)
        state = if (lives <= 0) State.OVER else State.LIFE_LOST
    }

    // ===== persistence =====
    fun serialize(): String =
        "$level|$score|$lives|" + bricks.joinToString(",")

    fun restore(data: String?): Boolean {
        if (data.isNullOrBlank()) return false
        return try {
            // The format is "level|score|lives|" followed by the brick hit points in row-major
            // order. Any parse failure returns false without changing state.
            val p = data.split('|')
            val lv = p[0].toInt(); val sc = p[1].toInt(); val li = p[2].toInt()
            val br = p[3].split(',').map { it.toInt() }
            // Score is not range-checked, and hit points up to 3 are accepted.
            if (br.size != COLS * ROWS || lv < 1 || li !in 0..LIVES || br.any { it !in 0..3 }) false
            else {
                level = lv; score = sc; lives = li
                br.forEachIndexed { i, v -> bricks[i] = v }
                best = maxOf(best, score)
                parkBall()
                // A restored game always resumes with the ball parked on the paddle.
                state = if (lives <= 0) State.OVER else State.READY
                true
            }
        } catch (_: Exception) { false }
    }
}
