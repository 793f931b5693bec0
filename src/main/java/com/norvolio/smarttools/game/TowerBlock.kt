package com.norvolio.smarttools.game

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Core maths of the Tower Block game.
 *
 * Coordinates are in a 0..100 "field" space. Each tapped block becomes the
 * new level of the tower. A tap that lands partially on the level below
 * shrinks the block to the overlapping part and lets the shaved-off chunk fall.
 */
class TowerBlock {

    data class Block(val x: Float, val w: Float, val colorIndex: Int)

    /** A chunk that was cut off when a shifting block missed. */
    data class Debris(
        val x: Float,
        val w: Float,
        val colorIndex: Int,
        val level: Int,
        var fall: Float = 0f
    )

    var placed: MutableList<Block> = mutableListOf()
        private set

    /** Chunks chipped off missed blocks. */
    val debris: MutableList<Debris> = mutableListOf()

    var height = 0
        private set
    var best = 0
    var over = false
        private set

    /** True when the most recent tap landed perfectly flush (no cut). */
    var lastWasPerfect = false
        private set

    var curX = 0f
        private set
    var curW = START_WIDTH
        private set
    var curColor = 0
        private set
    private var dir = 1f

    val movingRight: Boolean
        get() = dir > 0f

    val speed: Float
        get() = (BASE_SPEED + height * SPEED_STEP).coerceAtMost(MAX_SPEED)

    val speedLevel: Int
        get() = ((speed - BASE_SPEED) / SPEED_STEP).roundToInt() + 1

    fun reset() {
        // The base level is centred at (100 - 42) / 2 = 29 and takes colour 0. drop() needs this
        // block, because last() throws on an empty list.
        placed = mutableListOf(Block((FIELD - START_WIDTH) / 2f, START_WIDTH, 0))
        debris.clear()
        height = 0
        over = false
        lastWasPerfect = false
        curW = START_WIDTH
        curColor = 1
        curX = 0f
        dir = 1f
    }

    /**
     * Advance the shifting block by the elapsed time [dt], bouncing it
     * between the field edges.
     */
    fun step(dt: Float) {
        if (over) return
        curX += dir * speed * dt
        if (curX <= 0f) {
            curX = 0f
            dir = 1f
        }
        // Bounces use the current width, so the block always stays inside 0..FIELD.
        val maxX = FIELD - curW
        if (curX >= maxX) {
            curX = maxX
            dir = -1f
        }
    }

    /**
     * Place the current block.
     * @return true if the block was placed and the shift continues,
     *         false if it missed entirely and the game is over.
     */
    fun drop(): Boolean {
        if (over) return false
        val top = placed.last()
        val overlapStart = maxOf(top.x, curX)
        val overlapEnd = minOf(top.x + top.w, curX + curW)
        // An overlap of zero, such as edges that only touch, counts as a full miss.
        if (overlapEnd <= overlapStart) {
            // Missed the tower completely — fall its whole width and end.
            over = true
            // best is never cleared by reset(), so it carries over between games.
            best = maxOf(best, height)
            debris.add(
                Debris(curX, curW, curColor, placed.size)
            )
            return false
        }
        var width = overlapEnd - overlapStart
        // Within 0.6 the block snaps to the level below. For example, 41.5 against 42 keeps 42, so
        // small errors never narrow the tower.
        lastWasPerfect = abs(width - top.w) < PERFECT_TOLERANCE
        if (lastWasPerfect) width = top.w
        val x = if (lastWasPerfect) top.x else overlapStart
        // Chip off whatever hangs over the level below.
        if (!lastWasPerfect) {
            // Each overhanging side becomes its own chunk. Its level is placed.size before the
            // add, the index of the new level.
            if (curX < x) {
                debris.add(
                    Debris(curX, x - curX, curColor, placed.size)
                )
            }
            val cutRight = curX + curW
            val kept = x + width
            if (cutRight > kept) {
                debris.add(
                    Debris(kept, cutRight - kept, curColor, placed.size)
                )
            }
        }
        placed.add(Block(x, width, curColor))
        height++
        best = maxOf(best, height)
        curW = width
        curColor++
        curX = if (dir > 0) 0f else FIELD - width
        dir = if (dir > 0) 1f else -1f
        return true
    }

    companion object {
        const val FIELD = 100f
        const val START_WIDTH = 42f
        private const val BASE_SPEED = 26f
        private const val SPEED_STEP = 2.4f
        private const val MAX_SPEED = 96f
        private const val PERFECT_TOLERANCE = 0.6f
    }
}
