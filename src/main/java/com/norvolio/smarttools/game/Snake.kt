package com.norvolio.smarttools.game

import kotlin.random.Random

/**
 * Classic snake on a cols×rows grid. The snake self-propels: call [step] on a
 * fixed timer and it keeps moving in its current direction until a direction
 * arrives via [turn]. The only deaths are hitting a wall or your own body.
 * [wrap] is a difficulty knob — when true the grid edges wrap instead of
 * killing, so the only way to die is running into yourself.
 */
class Snake(val cols: Int = 12, val rows: Int = 16) {
    /**
     * dy grows downward, so UP lowers the row index.
     */
    enum class Dir(val dx: Int, val dy: Int) {
        UP(0, -1), DOWN(0, 1), LEFT(-1, 0), RIGHT(1, 0);
        fun opposite(): Dir = when (this) { UP -> DOWN; DOWN -> UP; LEFT -> RIGHT; RIGHT -> LEFT }
    }
    enum class State { READY, RUNNING, OVER, WON }

    /**
     * A cell index is y * cols + x.
     */
    private val cells = cols * rows
    /**
     * occupied mirrors body for constant-time collision checks.
     */
    val body = ArrayDeque<Int>()      // head at first
    private val occupied = BooleanArray(cells)

    var dir: Dir = Dir.UP
        private set
    private val queued = ArrayDeque<Dir>()   // FIFO of pending turns, at most QUEUE_LIMIT
    private var grow = 0                      // segments still to add ahead of the tail

    var food = -1
        private set
    var score = 0
        private set
    var best = 0
    var state = State.READY
        private set

    /** True when the edges wrap (you only die by hitting your own body). Settable mid-game. */
    var wrap = false

    /** Current number of body segments. */
    val length get() = body.size

    /** True only on the tick food was eaten — lets the screen burst there, not on the idle timer. */
    var ateThisTick = false
        private set

    /** True when the tail stayed in its cell on the last step because the snake was growing. */
    var tailHeld = false
        private set

    /** Seconds between moves. */
    val tickSeconds get() = maxOf(MIN_TICK, BASE_TICK - score * TICK_STEP)
    /** 1-based like levels — grows as the snake gets faster. */
    val speedLevel get() = ((BASE_TICK - tickSeconds) / TICK_STEP).toInt() + 1

    /**
     * best survives reset. On the default 12×16 grid the body is cells 102, 114 and 126, vertical
     * below the head, and it starts facing UP, away from the body.
     */
    fun reset() {
        body.clear(); occupied.fill(false); queued.clear()
        grow = 0; score = 0; tailHeld = false; ateThisTick = false; state = State.READY; dir = Dir.UP
        val cx = cols / 2; val cy = rows / 2
        for (i in 0 until START_LENGTH) {
            val idx = (cy + i) * cols + cx
            body.addLast(idx); occupied[idx] = true
        }
        food = placeFood()
    }

    /** RUNNING → READY (no-op otherwise). */
    fun hold() { if (state == State.RUNNING) state = State.READY }

    /** Steering counts as playing; repeating or reversing the last planned direction is ignored, and turns can queue a little ahead. */
    fun turn(d: Dir) {
        if (state == State.OVER || state == State.WON) return
        // The first turn starts the game even if it is then ignored as a repeat.
        if (state == State.READY) state = State.RUNNING
        // Compares against the last queued turn, so fast presses like LEFT then DOWN are judged
        // against the planned heading rather than the current one.
        val lastPlanned = queued.lastOrNull() ?: dir
        if (d == lastPlanned || d == lastPlanned.opposite()) return
        if (queued.size < QUEUE_LIMIT) queued.addLast(d)
    }

    /** One tick of autonomous movement. No-op unless RUNNING. */
    fun step() {
        if (state != State.RUNNING) return
        ateThisTick = false
        // Apply the next queued turn, skipping any that would reverse the current direction.
        while (queued.isNotEmpty()) {
            val next = queued.removeFirst()
            if (next != dir.opposite()) { dir = next; break }
        }
        val head = body.first()
        var hx = head % cols + dir.dx; var hy = head / cols + dir.dy
        if (wrap) {
            // Adding the size first keeps -1 non-negative. For example, hx = -1 wraps to 11 with
            // 12 columns.
            hx = (hx + cols) % cols; hy = (hy + rows) % rows
        } else if (hx !in 0 until cols || hy !in 0 until rows) {
            end(); return
        }
        val idx = hy * cols + hx
        val growing = grow > 0
        val tail = body.last()
        // Moving into the cell the tail is vacating is legal when it won't grow (classic rule).
        if (occupied[idx] && !(idx == tail && !growing)) { end(); return }
        body.addFirst(idx); occupied[idx] = true
        // While growing the tail stays put, consuming one unit of the grow surplus; otherwise it follows.
        if (growing) {
            grow--
        } else {
            body.removeLast(); if (tail != idx) occupied[tail] = false
        }
        tailHeld = growing
        if (idx == food) {
            score++; grow += GROW_PER_FOOD; ateThisTick = true; food = placeFood()
            // placeFood returns -1 only when no free cell remains.
            if (food < 0) { best = maxOf(best, score); state = State.WON; return }  // board filled
        }
    }

    private fun end() { best = maxOf(best, score); state = State.OVER }

    private fun placeFood(): Int {
        // Example: with 3 free cells and k = 1, the second free cell in row-major order is chosen.
        // This uses the global Random, not a seeded one.
        val free = cells - body.size
        if (free <= 0) return -1
        var k = Random.nextInt(free)
        for (i in 0 until cells) if (!occupied[i]) { if (k == 0) return i; k-- }
        return -1
    }

    companion object {
        private const val START_LENGTH = 3
        private const val GROW_PER_FOOD = 2
        private const val BASE_TICK = 0.17f
        private const val MIN_TICK = 0.07f
        private const val TICK_STEP = 0.0045f
        private const val QUEUE_LIMIT = 2   // beyond this a turn press is a no-op — queued turns can't pile up
    }
}
