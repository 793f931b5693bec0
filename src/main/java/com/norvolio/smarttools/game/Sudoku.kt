/*
 * Generates random complete 9×9 Sudoku grids and carves them into puzzles whose solution stays
 * unique. Grids are flat 81-int arrays in row-major order, with 0 for an empty cell. Each row,
 * column and box keeps a 9-bit occupancy mask where bit d-1 means digit d is used. Both the grid
 * filler and the solution counter set a bit when they place a digit and xor it off when they
 * backtrack, so the masks and the grid must always change together. generate fills a grid with
 * fullGrid, then blanks cells in random order, keeping a blank only while solutionCount still
 * finds exactly one solution.
 */
package com.norvolio.smarttools.game

import kotlin.jvm.internal.Ref
import kotlin.random.Random

/**
 * Sudoku engine: bitmask-backed full-grid generation plus uniqueness-checked
 * puzzle carving.  Pure Kotlin — no Android dependencies.
 *
 * The solution counter enumerates complete solutions exactly (backtracking,
 * MRV ordering), stopping once a limit is reached.
 */
object Sudoku {

    const val N = 9
    const val BOX = 3
    const val CELLS = N * N
    /**
     * Equals 511, the mask with all nine digit bits set; and-ing with it keeps an inverted
     * occupancy mask to the nine digit bits.
     */
    private const val ALL = (1 shl N) - 1

    /** Difficulty tiers; givens is the target clue count, not guaranteed exactly. */
    enum class Difficulty(val givens: Int) {
        EASY(45), MEDIUM(36), HARD(30), EXPERT(26)
    }

    data class Puzzle(
        val puzzle: IntArray,
        val solution: IntArray,
        val givens: Int,
    ) {
        override fun equals(other: Any?): Boolean = other is Puzzle &&
            puzzle.contentEquals(other.puzzle) &&
            solution.contentEquals(other.solution) &&
            givens == other.givens

        override fun hashCode() = 31 * (31 * puzzle.contentHashCode() + solution.contentHashCode()) + givens
    }

    /**
     * Box index 0..8 in row-major order; for example r=4, c=7 gives 1*3+2 = 5.
     */
    fun boxOf(r: Int, c: Int) = (r / BOX) * BOX + (c / BOX)

    /** Random complete grid: bitmask rows/cols/boxes + randomized backtracking. */
    fun fullGrid(rng: Random = Random.Default): IntArray {
        val grid = IntArray(CELLS)
        fullGridRec(IntArray(N), IntArray(N), IntArray(N), rng, grid, 0)
        return grid
    }

    private fun fullGridRec(
        rows: IntArray, cols: IntArray, boxes: IntArray, rng: Random,
        grid: IntArray, pos: Int,
    ): Boolean {
        if (pos == CELLS) return true
        val r = pos / N
        val c = pos % N
        val b = boxOf(r, c)
        val avail = ALL and (rows[r] or cols[c] or boxes[b]).inv()
        // The candidates are shuffled so that each call builds a different grid from the same
        // search.
        val digits = (0 until N).filter { (avail shr it) and 1 == 1 }.map { it + 1 }.shuffled(rng)
        for (d in digits) {
            val bit = 1 shl (d - 1)
            grid[pos] = d; rows[r] = rows[r] or bit; cols[c] = cols[c] or bit; boxes[b] = boxes[b] or bit
            // Returns true up the whole call chain once position 81 is reached, leaving the grid
            // filled; otherwise the next line undoes the placement, and xor clears the bit because
            // it was unset before.
            if (fullGridRec(rows, cols, boxes, rng, grid, pos + 1)) return true
            grid[pos] = 0; rows[r] = rows[r] xor bit; cols[c] = cols[c] xor bit; boxes[b] = boxes[b] xor bit
        }
        return false
    }

    /** Carve a unique-solution puzzle down toward [difficulty]. */
    fun generate(difficulty: Difficulty, rng: Random = Random.Default): Puzzle {
        val solution = fullGrid(rng)
        val puzzle = solution.copyOf()
        var givens = CELLS
        val order = (0 until CELLS).shuffled(rng)
        for (idx in order) {
            // The check runs before each removal, so givens can end above the target if every
            // remaining removal would allow a second solution.
            if (givens <= difficulty.givens) break // stop at target
            val keep = puzzle[idx]
            if (keep == 0) continue
            puzzle[idx] = 0
            // A limit of 2 is enough, because the search stops as soon as a second solution proves
            // the puzzle is ambiguous.
            if (solutionCount(puzzle, limit = 2) == 1) {
                givens--
            } else {
                puzzle[idx] = keep // would break uniqueness — put back
            }
        }
        return Puzzle(puzzle, solution, givens)
    }

    /** Counts complete solutions of [grid] (a partial assignment), stopping at [limit]. */
    fun solutionCount(grid: IntArray, limit: Int = 2): Int {
        val g = grid.copyOf()
        val rows = IntArray(N); val cols = IntArray(N); val boxes = IntArray(N)
        for (r in 0 until N) for (c in 0 until N) {
            val v = g[r * N + c]
            if (v != 0) {
                val bit = 1 shl (v - 1)
                rows[r] = rows[r] or bit; cols[c] = cols[c] or bit; boxes[boxOf(r, c)] = boxes[boxOf(r, c)] or bit
            }
        }
        // A shared mutable counter lets every recursive call add to one total.
        val box = Ref.IntRef()
        solutionCountRec(g, rows, cols, boxes, box, limit)
        return box.element
    }

    private fun solutionCountRec(
        grid: IntArray, rows: IntArray, cols: IntArray, boxes: IntArray,
        count: Ref.IntRef, limit: Int,
    ) {
        // MRV: most-constrained empty cell first.
        var bestPos = -1
        var bestMask = 0
        var bestCount = N + 1
        for (pos in 0 until CELLS) {
            if (grid[pos] != 0) continue
            val r = pos / N
            val c = pos % N
            val avail = ALL and (rows[r] or cols[c] or boxes[boxOf(r, c)]).inv()
            val n = Integer.bitCount(avail)
            // An empty cell with no candidates means this branch cannot be completed.
            if (n == 0) return // dead branch
            if (n < bestCount) { bestCount = n; bestPos = pos; bestMask = avail; if (n == 1) break }
        }
        // No empty cell is left, so the grid is one complete solution.
        if (bestPos == -1) { count.element += 1; return }
        val r = bestPos / N
        val c = bestPos % N
        val b = boxOf(r, c)
        var mask = bestMask
        while (mask != 0) {
            // Isolates the lowest set bit; for mask 0b10100 it gives 0b100, which is digit 3.
            val bit = mask and -mask
            mask = mask xor bit
            grid[bestPos] = Integer.numberOfTrailingZeros(bit) + 1
            rows[r] = rows[r] or bit; cols[c] = cols[c] or bit; boxes[b] = boxes[b] or bit
            solutionCountRec(grid, rows, cols, boxes, count, limit)
            grid[bestPos] = 0
            rows[r] = rows[r] xor bit; cols[c] = cols[c] xor bit; boxes[b] = boxes[b] xor bit
            // Placement is undone before this check, so the grid and masks are restored even when
            // the search stops early.
            if (count.element >= limit) return
        }
    }
}
