package com.norvolio.smarttools.game

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Carrom game model on a 100×100 board: 9 white and 9 black coins, the
 * queen and the striker. Holds the physics, the turn rules (fouls, the
 * queen's cover) and a simple AI shot search. The model is UI-free.
 */
class Carrom {

    companion object {
        const val BOARD = 100f
        const val COIN_R = 2.2f
        const val STRIKER_R = 2.9f
        const val POCKET_R = 4.2f
        const val BASELINE_HALF = 30f          // baseline spans 50±30
        const val BASELINE_Y = 88f             // shooter side (white at bottom)
        const val MAX_POWER = 240f             // board units/sec at power 1

        // striker spots the AI tries along the baseline
        private const val SPOTS = 5
        val POCKETS = arrayOf(0f to 0f, BOARD to 0f, 0f to BOARD, BOARD to BOARD)

        private const val CONTACT_PASSES = 3
        private const val COIN_M = 1f
        private const val STRIKER_M = 1.8f
        private const val COIN_RESTITUTION = 0.92f
        private const val WALL_RESTITUTION = 0.82f
        private const val WALL_SCRUB = 0.94f    // share of along-wall speed kept per bounce
        private const val STOP_SPEED = 3f
        private const val FRICTION = 1.1f       // per-second linear drag

        // a shot is cut off after this long, so one that never settles
        // still ends the turn
        private const val MAX_TURN_SECONDS = 12f

        // Pocket capture radius: a piece whose centre passes within this
        // (less 0.35 of its own radius) of a corner drops in.
        const val POCKET_CATCH = POCKET_R * 1.22f

        // Live pot test for a piece stepping A→B: the hole's capture ring is
        // smaller for a larger piece (POCKET_CATCH − 0.35·r). Evaluated every
        // sub-step so even a one-sub-step crossing registers.
        private fun crossedPocket(piece: Piece, ax: Float, ay: Float): Boolean {
            val dx = piece.x - ax; val dy = piece.y - ay
            val len2 = dx * dx + dy * dy
            for ((px, py) in POCKETS) {
                val t = if (len2 == 0f) 0f else (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0f, 1f)
                if (hypot(ax + t * dx - px, ay + t * dy - py) < POCKET_CATCH - piece.r * 0.35f) return true
            }
            return false
        }

        private fun resolve(first: Piece, second: Piece) {
            val dx = second.x - first.x; val dy = second.y - first.y
            val dist = hypot(dx, dy)
            if (dist == 0f || dist >= first.r + second.r) return
            val nx = dx / dist; val ny = dy / dist
            val overlap = first.r + second.r - dist
            val total = first.m + second.m
            first.x -= nx * overlap * (second.m / total); first.y -= ny * overlap * (second.m / total)
            second.x += nx * overlap * (first.m / total); second.y += ny * overlap * (first.m / total)
            val relative = (second.vx - first.vx) * nx + (second.vy - first.vy) * ny
            if (relative > 0f) return
            val impulse = -(1f + COIN_RESTITUTION) * relative / (1f / first.m + 1f / second.m)
            first.vx -= impulse * nx / first.m; first.vy -= impulse * ny / first.m
            second.vx += impulse * nx / second.m; second.vy += impulse * ny / second.m
        }

        /**
         * Advances the board by [dt] in sub-steps, shared by the live game
         * ([advance]) and the AI's look-ahead ([chooseShot] clones). Mass-
         * weighted piece contacts, cushions with energy loss, linear
         * friction, and a stop below [STOP_SPEED]. Pieces that drop into a
         * pocket are added to [potted]. Returns whether anything was moving.
         */
        fun step(pieces: List<Piece>, dt: Float, potted: MutableList<Piece>? = null): Boolean {
            if ((pieces.filter { it.alive }.maxOfOrNull { it.speed() } ?: 0f) < 1.5f) return false
            // sub-step length scales with the fastest mover so a fast piece
            // cannot tunnel through a coin or a rail in one step; walls are
            // applied every sub-step.
            val maxSpeed = pieces.filter { it.alive }.maxOfOrNull { it.speed() } ?: 0f
            val subSteps = maxOf(1, (maxSpeed * dt / MAX_STEP).toInt() + 1)
            val h = dt / subSteps
            repeat(subSteps) {
                pieces.forEach { p ->
                    if (!p.alive || p.speed() == 0f) return@forEach
                    val prevX = p.x; val prevY = p.y
                    p.x += p.vx * h; p.y += p.vy * h
                    if (crossedPocket(p, prevX, prevY)) {
                        p.alive = false; potted?.add(p); return@forEach
                    }
                    if (p.x < p.r) { p.x = p.r; p.vx = -p.vx * WALL_RESTITUTION; p.vy *= WALL_SCRUB }
                    else if (p.x > BOARD - p.r) { p.x = BOARD - p.r; p.vx = -p.vx * WALL_RESTITUTION; p.vy *= WALL_SCRUB }
                    if (p.y < p.r) { p.y = p.r; p.vy = -p.vy * WALL_RESTITUTION; p.vx *= WALL_SCRUB }
                    else if (p.y > BOARD - p.r) { p.y = BOARD - p.r; p.vy = -p.vy * WALL_RESTITUTION; p.vx *= WALL_SCRUB }
                }
                val alive = pieces.filter { it.alive }
                repeat(CONTACT_PASSES) {
                    for (i in alive.indices) for (j in i + 1 until alive.size) resolve(alive[i], alive[j])
                }
                pieces.forEach { p ->
                    if (!p.alive) return@forEach
                    val drag = max(0f, 1f - FRICTION * h)
                    p.vx *= drag; p.vy *= drag
                    if (p.speed() < STOP_SPEED) { p.vx = 0f; p.vy = 0f }
                }
            }
            return true
        }

        private const val MAX_STEP = 0.264f

        // White plays from the bottom baseline and shoots toward y=0 (dir -1);
        // black plays from the top and shoots toward larger y (dir +1).
        fun baselineY(side: Side) = if (side == Side.WHITE) BASELINE_Y else BOARD - BASELINE_Y
        fun shootDir(side: Side) = if (side == Side.WHITE) -1f else 1f
    }

    /** Baseline of the side to move. */
    val currentBaselineY: Float get() = baselineY(turn)

    enum class Kind { WHITE, BLACK, QUEEN, STRIKER }
    enum class Side { WHITE, BLACK }
    enum class Phase { AIMING, MOVING, OVER }

    // AI difficulty: how many candidate shots [chooseShot] simulates and
    // how much random error it adds to the aim.
    enum class Level { EASY, MEDIUM, HARD }

    class Piece(var x: Float, var y: Float, val r: Float, val m: Float, val kind: Kind) {
        var vx = 0f
        var vy = 0f
        var alive = true
        fun copy() = Piece(x, y, r, m, kind).also { it.vx = vx; it.vy = vy; it.alive = alive }
        fun speed() = hypot(vx, vy)
    }

    /**
     * Aim preview: the striker's [path] (up to three legs), the first coin
     * it [hit], that coin's travel direction and run, whether it reaches a
     * pocket (and which), and whether the striker's path crosses a pocket.
     */
    class Prediction(
        val path: List<FloatArray>,
        val hit: Piece?,
        val coinDx: Float,
        val coinDy: Float,
        val coinRun: Float,
        val coinPots: Boolean,
        val potX: Float,
        val potY: Float,
        val strikerFouls: Boolean,
    )

    /** Number of the side's coins still on the board. */
    fun coinsLeft(side: Side): Int {
        val k = if (side == Side.WHITE) Kind.WHITE else Kind.BLACK
        return pieces.count { it.alive && it.kind == k }
    }

    val pieces = mutableListOf<Piece>()
    var turn = Side.WHITE
        private set
    var phase = Phase.AIMING
        private set
    var winner: Side? = null
        private set
    var queenPotted = false
        private set
    // queenOwedBy != null ⇔ the queen is potted and not yet covered;
    // serialized alongside it so a resumed game keeps the obligation.
    var queenOwedBy: Side? = null
    var strikerX = BOARD / 2f
        private set
    /** Difficulty for [chooseShot]. */
    var level = Level.MEDIUM
    private lateinit var striker: Piece
    private var turnSeconds = 0f

    class Outcome(
        val ownPotted: Int,
        val foePotted: Int,
        val queenPotted: Boolean,
        val strikerPotted: Boolean,
        /** The side potted its last coin while the queen was still on the board. */
        val finishedBeforeQueen: Boolean = false,
    ) {
        val fouled get() = strikerPotted || finishedBeforeQueen
    }

    var lastOutcome: Outcome? = null
        private set

    private val pottedThisShot = mutableListOf<Piece>()
    private var rng: Random = Random.Default

    private fun segmentNearPocket(
        ax: Float, ay: Float, bx: Float, by: Float, qx: Float, qy: Float, capture: Float,
    ): Boolean {
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        val t = if (len2 < 1.0e-9f) 0f else (((qx - ax) * dx + (qy - ay) * dy) / len2).coerceIn(0f, 1f)
        return hypot(ax + dx * t - qx, ay + dy * t - qy) < capture
    }

    // Candidate shots from striker spot (sx, sy): for every target coin and
    // pocket, the angle to the contact point that sends the coin at the
    // pocket plus a power guess, scored by cut quality over distance.
    // Returns the best four as score to (x, angle, power).
    private fun ghostLines(targets: Set<Kind>, sx: Float, sy: Float): List<Pair<Float, Triple<Float, Float, Float>>> {
        val lines = mutableListOf<Pair<Float, Triple<Float, Float, Float>>>()
        for (coin in pieces) {
            if (!coin.alive || coin.kind !in targets) continue
            for (pocket in POCKETS) {
                val toPocketX = pocket.first - coin.x
                val toPocketY = pocket.second - coin.y
                val toPocket = hypot(toPocketX, toPocketY)
                if (toPocket < 0.0001f) continue
                val contactX = coin.x - toPocketX / toPocket * (coin.r + STRIKER_R)
                val contactY = coin.y - toPocketY / toPocket * (coin.r + STRIKER_R)
                val aimX = contactX - sx
                val aimY = contactY - sy
                val aim = hypot(aimX, aimY)
                if (aim < 0.0001f) continue
                val cut = (aimX * toPocketX + aimY * toPocketY) / (aim * toPocket)
                if (cut < 0.3f) continue
                val total = aim + toPocket
                val power = min(1f, max(0.45f, 1.35f * total * FRICTION / MAX_POWER))
                lines.add((cut / (total / BOARD + 1f)) to Triple(sx, atan2(aimY, aimX), power))
            }
        }
        lines.sortByDescending { it.first }
        return lines.take(4)
    }

    /**
     * Picks the AI's shot as (striker x, angle, power): the best ghost lines
     * from a few baseline spots are tried with aim error, each simulated to
     * rest on a copy of the board and scored by what it pots and leaves.
     */
    fun chooseShot(): Triple<Float, Float, Float> {
        val tries = when (level) {
            Level.EASY -> 8
            Level.MEDIUM -> 14
            Level.HARD -> 24
        }
        val jitter = when (level) {
            Level.EASY -> 0.079f
            Level.MEDIUM -> 0.052f
            Level.HARD -> 0.018f
        }
        val own = if (turn == Side.WHITE) Kind.WHITE else Kind.BLACK
        val foe = if (turn == Side.WHITE) Kind.BLACK else Kind.WHITE
        val y = currentBaselineY
        val queenOnBoard = pieces.any { it.alive && it.kind == Kind.QUEEN }
        val targets = if (queenOnBoard && coinsLeft(turn) <= 1) setOf(Kind.QUEEN)
            else if (queenOnBoard) setOf(own, Kind.QUEEN) else setOf(own)
        val spots = List(SPOTS) { i -> (i - 2f) / 2f * BASELINE_HALF + BOARD / 2f }
        val candidates = spots.flatMap { ghostLines(targets, it, y) }
            .sortedByDescending { it.first }
            .map { it.second }
        if (candidates.isEmpty()) return Triple(BOARD / 2f, shootDir(turn) * 1.57f, 0.75f)
        var best = candidates[0]
        var bestScore = -1e9f
        for (attempt in 0 until tries) {
            val candidate = candidates[attempt % min(candidates.size, tries)]
            val x = candidate.first
            val angle = candidate.second + (rng.nextFloat() * 2f - 1f) * jitter
            val power = candidate.third
            val sim = pieces.map { it.copy() }.toMutableList()
            val cue = sim.first { it.kind == Kind.STRIKER }
            cue.alive = true
            cue.x = x
            cue.y = y
            val speed = MAX_POWER * power
            cue.vx = cos(angle) * speed
            cue.vy = sin(angle) * speed
            val potted = mutableListOf<Piece>()
            var t = 0f
            while (t < MAX_TURN_SECONDS && step(sim, 1f / 60f, potted)) t += 1f / 60f
            var score = 0f
            score += potted.count { it.kind == own } * 100f
            score -= potted.count { it.kind == foe } * 60f
            score += if (potted.any { it.kind == Kind.QUEEN }) 55f else 0f
            score -= if (potted.any { it.kind == Kind.STRIKER }) 140f else 0f
            // clearing the own colour while the queen stays on the board is a foul
            if (sim.none { it.alive && it.kind == own } && sim.any { it.alive && it.kind == Kind.QUEEN }) score -= 400f
            // a queen potted without a coin to cover her is at risk
            if (potted.any { it.kind == Kind.QUEEN } && potted.none { it.kind == own } && queenOwedBy == null) score -= 25f
            // prefer leaving own coins close to pockets
            val spread = sim.filter { it.alive && it.kind == own }.sumOf { c ->
                POCKETS.minOf { hypot(c.x - it.first, c.y - it.second) }.toDouble()
            }
            score -= spread.toFloat() * 0.05f
            if (score > bestScore) {
                bestScore = score
                best = Triple(x, angle, power)
            }
        }
        return best
    }

    fun moveStriker(x: Float) {
        if (phase != Phase.AIMING) return
        strikerX = x.coerceIn(BOARD / 2f - BASELINE_HALF, BOARD / 2f + BASELINE_HALF)
        // the striker snaps to the nearest free spot on the baseline
        val y = currentBaselineY
        fun free(x: Float) = pieces.none {
            it.alive && it.kind != Kind.STRIKER &&
                hypot(it.x - x, it.y - y) < it.r + STRIKER_R
        }
        var best = Float.NaN; var bestScore = Float.MAX_VALUE
        var d = 0f
        while (d <= BASELINE_HALF * 0.8f) {
            for (cx in floatArrayOf(strikerX - d, strikerX + d)) {
                if (cx < STRIKER_R || cx > BOARD - STRIKER_R) continue
                if (!free(cx)) continue
                // cost mixes distance from the finger with distance moved,
                // so the striker pans smoothly instead of jumping
                val score = d + 0.7f * abs(cx - striker.x)
                if (score < bestScore) {
                    bestScore = score; best = cx
                }
            }
            d += 0.4f
        }
        striker.x = (if (best.isNaN()) strikerX else best).coerceIn(STRIKER_R, BOARD - STRIKER_R)
        striker.y = y
    }

    fun predict(angleRad: Float, power: Float): Prediction {
        var x = striker.x
        var y = striker.y
        var dirX = cos(angleRad)
        var dirY = sin(angleRad)
        var travel = power.coerceIn(0.05f, 1f) * MAX_POWER / FRICTION
        val path = mutableListOf(floatArrayOf(x, y))
        var strikerFouls = false
        var coinDx = 0f
        var coinDy = 0f
        var hit: Piece? = null
        // trace the striker for up to three legs, bouncing off cushions,
        // until it touches a coin or runs out of travel
        for (leg in 0 until 3) {
            if (travel <= 0f || hit != null) continue
            var coinDist = Float.MAX_VALUE
            var target: Piece? = null
            for (other in pieces) {
                if (!other.alive || other.kind == Kind.STRIKER) continue
                val ox = x - other.x
                val oy = y - other.y
                val reach = other.r + STRIKER_R
                val b = ox * dirX + oy * dirY
                val disc = b * b - (ox * ox + oy * oy - reach * reach)
                if (disc < 0f) continue
                val t = -b - sqrt(disc)
                if (t > 0.001f && t < coinDist) {
                    coinDist = t
                    target = other
                }
            }
            var wallDist = Float.MAX_VALUE
            if (dirX > 1e-6f) wallDist = min(wallDist, (BOARD - STRIKER_R - x) / dirX)
            if (dirX < -1e-6f) wallDist = min(wallDist, (STRIKER_R - x) / dirX)
            if (dirY > 1e-6f) wallDist = min(wallDist, (BOARD - STRIKER_R - y) / dirY)
            if (dirY < -1e-6f) wallDist = min(wallDist, (STRIKER_R - y) / dirY)
            val run = min(min(coinDist, wallDist), travel)
            val endX = dirX * run + x
            val endY = dirY * run + y
            if (!strikerFouls) {
                for (pocket in POCKETS) {
                    if (segmentNearPocket(x, y, endX, endY, pocket.first, pocket.second,
                            POCKET_CATCH - STRIKER_R * 0.35f)) {
                        strikerFouls = true
                        break
                    }
                }
            }
            path.add(floatArrayOf(endX, endY))
            travel -= run
            if (run == coinDist && target != null) {
                val nx = target.x - endX
                val ny = target.y - endY
                val len = hypot(nx, ny)
                if (len > 1e-6f) {
                    coinDx = nx / len
                    coinDy = ny / len
                }
                hit = target
            } else if (run == wallDist) {
                // small tolerance: the leg ends on the cushion line
                if (endX <= 2.901f || endX >= 97.099f) dirX = -dirX
                if (endY <= 2.901f || endY >= 97.099f) dirY = -dirY
            }
            x = endX
            y = endY
        }
        var coinPots = false
        var coinRun = 0f
        var potX = 0f
        var potY = 0f
        if (hit != null && (coinDx != 0f || coinDy != 0f)) {
            // follow the struck coin in a straight line to a blocker, a
            // cushion or a pocket, whichever comes first
            var blockDist = Float.MAX_VALUE
            for (other in pieces) {
                if (!other.alive || other === hit || other.kind == Kind.STRIKER) continue
                val ox = hit.x - other.x
                val oy = hit.y - other.y
                val reach = hit.r + other.r
                val b = ox * coinDx + oy * coinDy
                val disc = b * b - (ox * ox + oy * oy - reach * reach)
                if (disc < 0f) continue
                val t = -b - sqrt(disc)
                if (t > 0.001f && t < blockDist) blockDist = t
            }
            var coinWall = Float.MAX_VALUE
            if (coinDx > 1e-6f) coinWall = min(coinWall, (BOARD - hit.r - hit.x) / coinDx)
            if (coinDx < -1e-6f) coinWall = min(coinWall, (hit.r - hit.x) / coinDx)
            if (coinDy > 1e-6f) coinWall = min(coinWall, (BOARD - hit.r - hit.y) / coinDy)
            if (coinDy < -1e-6f) coinWall = min(coinWall, (hit.r - hit.y) / coinDy)
            val capture = POCKET_CATCH - hit.r * 0.35f
            var potDist = Float.MAX_VALUE
            for (pocket in POCKETS) {
                val tx = pocket.first - hit.x
                val ty = pocket.second - hit.y
                val along = tx * coinDx + ty * coinDy
                if (along <= 0f) continue
                val miss = hypot(tx - coinDx * along, ty - coinDy * along)
                if (miss >= capture) continue
                val t = along - sqrt(capture * capture - miss * miss)
                if (0f <= t && t <= potDist) {
                    potX = pocket.first
                    potY = pocket.second
                    potDist = t
                }
            }
            if (potDist < blockDist && potDist < coinWall) coinPots = true
            coinRun = min(if (coinPots) potDist else blockDist, coinWall)
            if (coinRun == Float.MAX_VALUE) coinRun = 0f
        }
        return Prediction(path, hit, coinDx, coinDy, coinRun, coinPots, potX, potY, strikerFouls)
    }

    fun strike(angleRad: Float, power: Float) {
        if (phase != Phase.AIMING) return
        val speed = power.coerceIn(0.05f, 1f) * MAX_POWER
        striker.vx = cos(angleRad) * speed
        striker.vy = speed * sin(angleRad)
        phase = Phase.MOVING
        turnSeconds = 0f
        pottedThisShot.clear()
    }

    // one physics frame of the board; returns true while anything still
    // moves and the turn timer hasn't expired.
    fun advance(dt: Float): Boolean {
        if (phase != Phase.MOVING) return false
        turnSeconds += dt
        val moving = step(pieces, dt, pottedThisShot)
        if (moving && turnSeconds < MAX_TURN_SECONDS) return true
        if (turnSeconds >= MAX_TURN_SECONDS) pieces.forEach { it.vx = 0f; it.vy = 0f }
        resolveTurn()
        return false
    }

    private fun resolveTurn() {
        val own = if (turn == Side.WHITE) Kind.WHITE else Kind.BLACK
        val foe = if (turn == Side.WHITE) Kind.BLACK else Kind.WHITE
        val ownPotted = pottedThisShot.count { it.kind == own }
        val foePotted = pottedThisShot.count { it.kind == foe }
        val queenDown = pottedThisShot.any { it.kind == Kind.QUEEN }
        val strikerDown = pottedThisShot.any { it.kind == Kind.STRIKER }
        if (queenDown) {
            queenPotted = true; queenOwedBy = turn
        }
        var foul = strikerDown
        if (foul) returnOneCoin(own) // the penalty coin
        // owed queen: a colour pot covers her, a shot without one loses her
        if (queenOwedBy == turn && !queenDown && ownPotted == 0) {
            queenPotted = false; queenOwedBy = null
            respawnQueen()
        } else if (queenOwedBy == turn && ownPotted > 0) {
            queenOwedBy = null
        }
        val queenGone = pieces.none { it.alive && it.kind == Kind.QUEEN }
        val baselinePotted = ownPotted > 0 && coinsLeft(turn) == 0 && !queenGone
        if (baselinePotted) {
            // finishing the colour while the queen is still on the board is
            // a foul: one coin comes back
            returnOneCoin(own)
            foul = true
        }
        lastOutcome = Outcome(ownPotted, foePotted, queenDown, strikerDown, baselinePotted)
        if (foul || (ownPotted == 0 && !queenDown)) turn = if (turn == Side.WHITE) Side.BLACK else Side.WHITE
        // victory: a colour cleared, no open queen obligation, queen off the board
        val cleared = Side.entries.firstOrNull { coinsLeft(it) == 0 }
        if (cleared != null && queenOwedBy == null && pieces.none { it.alive && it.kind == Kind.QUEEN }) {
            winner = cleared; phase = Phase.OVER; return
        }
        strikerX = BOARD / 2f
        parkStriker()
        phase = Phase.AIMING
    }

    // puts a potted queen back on the board near the centre
    private fun respawnQueen() {
        val queen = pieces.firstOrNull { !it.alive && it.kind == Kind.QUEEN } ?: return
        queen.alive = true
        placeNearCentre(queen)
    }

    private fun returnOneCoin(kind: Kind) {
        pieces.firstOrNull { !it.alive && it.kind == kind }?.let { coin ->
            coin.alive = true
            placeNearCentre(coin)
        }
    }

    private fun parkStriker() {
        striker.alive = true
        striker.x = strikerX
        striker.y = currentBaselineY  // shooter side = the turn's baseline
        striker.vx = 0f
        striker.vy = 0f
    }

    // spirals out from the centre until a free spot on the board is found
    private fun placeNearCentre(p: Piece) {
        p.vx = 0f; p.vy = 0f
        var angle = rng.nextFloat() * 6.283f
        var step = 0f
        repeat(200) {
            val x = BOARD / 2f + cos(angle) * step
            val y = BOARD / 2f + sin(angle) * step
            val blocked = pieces.any { other ->
                other !== p && other.alive && hypot(other.x - x, other.y - y) < other.r + p.r + 0.1f
            }
            if (!blocked && x > p.r && x < BOARD - p.r && y > p.r && y < BOARD - p.r) {
                p.x = x; p.y = y; return
            }
            angle += 0.9f; step += 0.35f
        }
        p.x = BOARD / 2f; p.y = BOARD / 2f
    }

    fun reset(random: Random = Random.Default) {
        rng = random
        pieces.clear()
        pieces.add(Piece(BOARD / 2f, BOARD / 2f, COIN_R, COIN_M, Kind.QUEEN))
        var whiteCoin = true
        listOf(6 to 4.51f, 12 to 9.02f).forEach { (count, radius) ->
            repeat(count) { i ->
                val a = 2 * PI * i / count + if (count == 6) 0.3 else 0.6
                pieces.add(
                    Piece((BOARD / 2.0 + cos(a) * radius).toFloat(), (BOARD / 2.0 + radius * sin(a)).toFloat(), COIN_R, COIN_M,
                        if (whiteCoin) Kind.WHITE else Kind.BLACK)
                )
                whiteCoin = !whiteCoin
            }
        }
        striker = Piece(BOARD / 2f, BASELINE_Y, STRIKER_R, STRIKER_M, Kind.STRIKER)
        pieces.add(striker)
        turn = Side.WHITE; phase = Phase.AIMING; queenPotted = false; queenOwedBy = null
        winner = null; lastOutcome = null; strikerX = BOARD / 2f
        parkStriker()
    }

    // save/load the board as one string: turn, queen state and owner, then
    // kind,x,y,alive per piece.
    fun serialize(): String {
        val pieces = pieces.joinToString(";") { p ->
            "${p.kind.ordinal},${p.x},${p.y},${if (p.alive) 1 else 0}"
        }
        return "${turn.ordinal}|${if (queenPotted) 1 else 0}|${queenOwedBy?.ordinal ?: -1}|$pieces"
    }

    fun restore(data: String?, random: Random = Random.Default): Boolean {
        if (data.isNullOrBlank()) return false
        return try {
            val head = data.split('|')
            val restored = head[3].split(';').map { token ->
                val f = token.split(",")
                val kind = Kind.entries[f[0].toInt()]
                val r = if (kind == Kind.STRIKER) STRIKER_R else COIN_R
                val m = if (kind == Kind.STRIKER) STRIKER_M else COIN_M
                Piece(f[1].toFloat(), f[2].toFloat(), r, m, kind).also { it.alive = f[3] == "1" }
            }
            if (restored.count { it.kind == Kind.STRIKER } != 1) return false
            rng = random
            pieces.clear(); pieces.addAll(restored)
            striker = pieces.first { it.kind == Kind.STRIKER }
            turn = Side.entries[head[0].toInt()]
            queenPotted = head[1] == "1"
            val owedBy = head[2].toInt()
            queenOwedBy = if (owedBy < 0) null else Side.entries[owedBy]
            winner = null; lastOutcome = null; phase = Phase.AIMING; strikerX = BOARD / 2f
            parkStriker()
            true
        } catch (e: Exception) {
            false
        }
    }

}
