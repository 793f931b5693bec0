package com.norvolio.smarttools.game

import org.json.JSONArray
import org.json.JSONObject

/**
 * Live game state layered over a generated [Sudoku.Puzzle].  Positions are 0..80 in
 * row-major order (row = pos / 9, column = pos % 9).
 */
class SudokuGame private constructor(
    val puzzle: IntArray,
    val solution: IntArray,
    val difficulty: Sudoku.Difficulty,
    val givens: Int,
) {
    /** The player's entered digit per cell; 0 = empty. */
    var entries = IntArray(Sudoku.CELLS)
        private set

    /** Pencil marks: bit (d-1) set means digit d is noted in that cell. */
    var notes = IntArray(Sudoku.CELLS)
        private set

    var elapsedMs: Long = 0L

    fun isGiven(pos: Int): Boolean = puzzle[pos] != 0

    /** Effective value: the given if fixed, otherwise the player's entry (0 if empty). */
    fun valueAt(pos: Int): Int = if (isGiven(pos)) puzzle[pos] else entries[pos]

    private val undoStack = ArrayDeque<Step>()

    /** One undoable mutation: the cell plus its entry/notes before the change. */
    private data class Step(val pos: Int, val entry: Int, val note: Int)

    /** Sets [pos] to [digit] (1..9), clearing notes in that cell. No-op on givens. */
    fun setDigit(pos: Int, digit: Int) {
        if (isGiven(pos)) return
        // The step is pushed before the mutation so it captures the prior entry and notes.
        push(pos)
        entries[pos] = digit
        notes[pos] = 0
    }

    /** Clears the entry and notes at [pos]. No-op on givens or already-empty cells. */
    fun clear(pos: Int) {
        // Empty cells return early so no empty undo step is recorded.
        if (isGiven(pos) || (entries[pos] == 0 && notes[pos] == 0)) return
        push(pos)
        entries[pos] = 0
        notes[pos] = 0
    }

    /** Toggles pencil mark [digit] (1..9) at [pos]. No-op on givens / filled cells. */
    fun toggleNote(pos: Int, digit: Int) {
        if (isGiven(pos) || entries[pos] != 0) return
        push(pos)
        // xor toggles the mark: digit 3 flips bit 2, value 4.
        notes[pos] = notes[pos] xor (1 shl (digit - 1))
    }

    fun hasNote(pos: Int, digit: Int): Boolean = notes[pos] shr (digit - 1) and 1 == 1

    private fun push(pos: Int) {
        undoStack.addLast(Step(pos, entries[pos], notes[pos]))
        // The oldest step is dropped, so at most 200 undos are kept.
        if (undoStack.size > UNDO_LIMIT) undoStack.removeFirst()
    }

    /** Undoes the last mutation, returning the affected position or null. */
    fun undo(): Int? {
        val s = undoStack.removeLastOrNull() ?: return null
        entries[s.pos] = s.entry
        notes[s.pos] = s.note
        return s.pos
    }

    val canUndo: Boolean get() = undoStack.isNotEmpty()

    /** Occurrence count of [digit] across the current effective values. */
    fun countOf(digit: Int): Int {
        var n = 0
        for (i in 0 until Sudoku.CELLS) if (valueAt(i) == digit) n++
        return n
    }

    /**
     * Compares with the stored solution, not by the rules alone.
     */
    val isSolved: Boolean
        get() = (0 until Sudoku.CELLS).all { valueAt(it) == solution[it] }

    /** Positions whose effective value repeats within their row, column, or box. */
    fun conflicts(): Set<Int> {
        val out = mutableSetOf<Int>()
        fun scan(positions: List<Int>) {
            val seen = HashMap<Int, Int>() // digit -> first position in this unit
            for (p in positions) {
                val d = valueAt(p)
                if (d == 0) continue
                val other = seen[d]
                // Both the first holder and the repeat are marked; the set absorbs repeats when a
                // digit occurs three times.
                if (other != null) { out += other; out += p } else seen[d] = p
            }
        }
        for (i in 0 until Sudoku.N) {
            scan((0 until Sudoku.N).map { i * Sudoku.N + it })                        // row
            scan((0 until Sudoku.N).map { it * Sudoku.N + i })                        // column
            scan((0 until Sudoku.BOX * Sudoku.BOX).map { b ->                          // box i
                val base = (i / Sudoku.BOX) * Sudoku.BOX + b / Sudoku.BOX
                val col = (i % Sudoku.BOX) * Sudoku.BOX + b % Sudoku.BOX
                base * Sudoku.N + col
            })
        }
        return out
    }

    /** Snapshot for persistence: puzzle, solution, entries, notes, metadata, elapsed. */
    fun toJson(): String = JSONObject().apply {
        // Undo history is not saved, so a restored game starts with none.
        put("puzzle", JSONArray().apply { puzzle.forEach { put(it) } })
        put("solution", JSONArray().apply { solution.forEach { put(it) } })
        put("entries", JSONArray().apply { entries.forEach { put(it) } })
        put("notes", JSONArray().apply { notes.forEach { put(it) } })
        put("difficulty", difficulty.name)
        put("givens", givens)
        put("elapsed", elapsedMs)
    }.toString()

    companion object {
        private const val UNDO_LIMIT = 200

        fun from(p: Sudoku.Puzzle, difficulty: Sudoku.Difficulty): SudokuGame =
            SudokuGame(p.puzzle, p.solution, difficulty, p.givens)

        /** Restores a saved game, or null when absent, corrupt, or wrong-shaped. */
        fun restore(json: String?): SudokuGame? = runCatching {
            // runCatching is inline, so this return leaves restore itself.
            if (json == null) return null
            val o = JSONObject(json)
            fun arr(key: String): IntArray {
                val a = o.getJSONArray(key)
                // A throw here, or from valueOf on an unknown difficulty, is caught and restore
                // yields null.
                require(a.length() == Sudoku.CELLS) { "bad $key length" }
                return IntArray(Sudoku.CELLS) { a.getInt(it) }
            }
            SudokuGame(
                puzzle = arr("puzzle"),
                solution = arr("solution"),
                difficulty = Sudoku.Difficulty.valueOf(o.getString("difficulty")),
                givens = o.getInt("givens"),
            ).apply {
                entries = arr("entries")
                notes = arr("notes")
                // A save without "elapsed" restores with 0.
                elapsedMs = o.optLong("elapsed")
            }
        }.getOrNull()
    }
}
