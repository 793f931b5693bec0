package com.norvolio.smarttools.game

import kotlin.random.Random

/**
 * Block puzzle rules (pure logic). Board 9x9, three shapes a turn
 * dealt from a fixed set of base polyominoes and their rotations.
 * Place shapes until the board locks — score on every
 * placement; cells that fill a full row, column or 3x3 box clear for bonus
 * points. Each cell is -1 (empty) or the colour id of the shape that
 * filled it, so lines clear in colour. The game ends the moment none of
 * the dealt shapes can fit anywhere.
 */
class BlockPuzzle {

    class Shape(val cells: List<Cell>) {
        data class Cell(val x: Int, val y: Int)
        /**
         * Width and height assume cells start at 0, which normalise guarantees. An empty list
         * would throw.
         */
        val w = cells.maxOf { it.x } + 1
        val h = cells.maxOf { it.y } + 1
        val size = cells.size
    }

    val cells = IntArray(CELLS) { -1 } // -1 empty, else the shape id that filled it
    val tray = arrayOfNulls<Shape>(TRAY)
    private val trayIds = IntArray(TRAY) { -1 }

    var score = 0
        private set
    var best = 0
    var isOver = false
        private set
    var lastCleared = 0
        private set
    private var rng: Random = Random.Default

    fun reset(random: Random = Random.Default) {
        rng = random
        cells.fill(-1)
        score = 0
        lastCleared = 0
        isOver = false
        tray.fill(null)
        trayIds.fill(-1)
        refill()
    }

    /** Rebuild a mid-game layout; false if the string is malformed. */
    fun restore(s: String?): Boolean {
        if (s.isNullOrBlank()) return false
        return try {
            val p = s.split('|')
            val heldScore = p[0].toInt()
            val ids = p[1].split(',').map { it.toInt() }
            val board = p[2].split(',').map { it.toInt() }
            // Wrong counts return false, and parse or index errors are caught below.
            if (ids.size != TRAY || board.size != CELLS) return false
            if (ids.any { it >= SHAPES.size }) return false
            if (board.any { it >= SHAPES.size }) return false
            score = heldScore
            for (i in board.indices) cells[i] = board[i]
            for (i in 0 until TRAY) {
                trayIds[i] = ids[i]
                tray[i] = ids[i].takeIf { it >= 0 }?.let { SHAPES[it] }
            }
            // A saved empty tray gets a fresh hand rather than an instant game over.
            if (tray.all { it == null }) refill()
            isOver = tray.filterNotNull().none { fitsAnywhere(it) }
            true
        } catch (e: Exception) {
            false
        }
    }



    /** Score, tray ids and board layout as a string, for [restore]. */
    fun serialize(): String = buildString {
        append(score).append('|')
        append(trayIds.joinToString(","))
        append('|')
        append(cells.joinToString(","))
    }

    /** Tray slot [slot]'s colour id, for the renderer. */
    fun trayColor(slot: Int): Int = trayIds[slot]

    fun canPlace(shape: Shape, x: Int, y: Int): Boolean {
        // Bounds are checked first. The flat index would otherwise wrap a shape off the right edge
        // onto the next row.
        if (x < 0 || y < 0 || x + shape.w > N || y + shape.h > N) return false
        return shape.cells.all { cells[(y + it.y) * N + (x + it.x)] < 0 }
    }

    fun filled(index: Int): Boolean = cells[index] >= 0

    fun fitsAnywhere(shape: Shape): Boolean {
        for (y in 0..(N - shape.h)) {
            for (x in 0..(N - shape.w)) {
                if (canPlace(shape, x, y)) return true
            }
        }
        return false
    }

    /**
     * Place tray slot [slot] with its top-left at ([x],[y]). Returns the
     * number of cleared units (rows+cols+boxes), or -1 if the slot is
     * empty or the placement is invalid.
     */
    fun place(slot: Int, x: Int, y: Int): Int {
        val shape = tray[slot] ?: return -1
        if (!canPlace(shape, x, y)) return -1
        val id = trayIds[slot]
        for (c in shape.cells) cells[(y + c.y) * N + (x + c.x)] = id
        tray[slot] = null
        trayIds[slot] = -1
        val cleared = clearFullUnits()
        lastCleared = cleared
        // Clears pay quadratically: placing a 4-cell shape that clears 2 units scores 4 + 2 * 18 *
        // 2 = 76, while a single clear adds only 18.
        score += shape.size + cleared * UNIT_SCORE * cleared
        if (score > best) best = score
        // A new hand is dealt only once all three slots are used.
        if (tray.all { it == null }) refill()
        isOver = tray.filterNotNull().none { fitsAnywhere(it) }
        return cleared
    }

    private fun refill() {
        deal()
        // Hand the player a shot: re-roll the hand if none of it fits.
        if (tray.filterNotNull().none { fitsAnywhere(it) }) deal()
    }

    private fun deal() {
        for (i in tray.indices) {
            val id = rng.nextInt(SHAPES.size)
            trayIds[i] = id
            tray[i] = SHAPES[id]
        }
    }

    private fun clearFullUnits(): Int {
        val full = BooleanArray(CELLS)
        var units = 0
        // Every full row, column and box is marked before any cell is emptied. A cell in both a
        // full row and a full column then counts toward both units.
        for (r in 0 until N) if ((0 until N).all { filled(r * N + it) }) {
            units++
            for (c in 0 until N) full[r * N + c] = true
        }
        for (c in 0 until N) if ((0 until N).all { filled(it * N + c) }) {
            units++
            for (r in 0 until N) full[r * N + c] = true
        }
        for (b in 0 until N) {
            // Box b has origin ((b % 3) * 3, (b / 3) * 3); b = 5 gives (6, 3).
            val bx = (b % 3) * 3
            val by = (b / 3) * 3
            if ((0 until 3).all { dy -> (0 until 3).all { dx -> filled((by + dy) * N + bx + dx) } }) {
                units++
                for (dy in 0 until 3) for (dx in 0 until 3) full[(by + dy) * N + bx + dx] = true
            }
        }
        // Emptying happens in one pass, after all units are counted, so one clear cannot hide
        // another.
        for (i in full.indices) if (full[i]) cells[i] = -1
        return units
    }

    companion object {
        const val N = 9
        const val CELLS = N * N
        const val TRAY = 3
        private const val UNIT_SCORE = 18

        private fun c(x: Int, y: Int) = Shape.Cell(x, y)

        private val BASE: List<List<Shape.Cell>> = listOf(
            listOf(c(0, 0)),
            listOf(c(0, 0), c(1, 0)),
            listOf(c(0, 0), c(1, 0), c(2, 0)),
            listOf(c(0, 0), c(1, 0), c(2, 0), c(3, 0)),
            listOf(c(0, 0), c(1, 0), c(2, 0), c(3, 0), c(4, 0)), // I5
            listOf(c(0, 0), c(1, 0), c(0, 1), c(1, 1)),          // O
            (0..2).flatMap { x -> (0..2).map { y -> c(x, y) } }, // 3x3
            listOf(c(0, 0), c(0, 1), c(1, 1)),                   // V3 corner
            listOf(c(0, 0), c(0, 1), c(0, 2), c(1, 2), c(2, 2)), // L5
            listOf(c(0, 0), c(1, 0), c(2, 0), c(1, 1)),          // T4
            listOf(c(0, 1), c(1, 1), c(1, 0), c(2, 0)),          // S
        )

        private fun normalise(cs: List<Shape.Cell>): List<Shape.Cell> {
            val mx = cs.minOf { it.x }
            val my = cs.minOf { it.y }
            // Sorting gives each orientation one canonical order, so the equality check in
            // rotations drops repeats. The O shape yields one entry.
            return cs.map { c(it.x - mx, it.y - my) }.sortedWith(compareBy({ it.y }, { it.x }))
        }

        private fun rotations(cs: List<Shape.Cell>): List<List<Shape.Cell>> {
            val seen = mutableListOf<List<Shape.Cell>>()
            var cur = normalise(cs)
            repeat(4) {
                if (seen.none { it == cur }) seen += cur
                // (x, y) -> (y, -x) makes negative x values, and normalise shifts them back to
                // start at 0.
                cur = normalise(cur.map { c(it.y, -it.x) }) // rotate 90°
            }
            return seen
        }

        /**
         * A shape's index here is the id stored in saves and board cells. Reordering BASE changes
         * what restored ids mean.
         */
        val SHAPES: List<Shape> = BASE.flatMap { rotations(it) }.map { Shape(it) }
    }
}
