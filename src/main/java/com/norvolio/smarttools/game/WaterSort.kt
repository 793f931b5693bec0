package com.norvolio.smarttools.game

import kotlin.random.Random

/**
 * Rules follow the classic pour-sort puzzle: a tube can only pour its top run of
 * same-colored units into a tube that is empty or ends with that same color.
 *
 * Generated levels are checked for solvability with a bounded search before falling back.
 */
class WaterSort private constructor(
    val level: Level,
    private val state: MutableList<MutableList<Int>>,
) {
    enum class Level(val colors: Int) { EASY(5), MEDIUM(8), HARD(10) }

    companion object {
        const val CAP = 4
        const val EMPTY_TUBES = 2
        private const val MAX_UNDO = 64

        fun create(level: Level, rng: Random = Random.Default): WaterSort {
            repeat(50) {
                val deal = deal(level, rng)
                if (solvable(deal)) return WaterSort(level, deal)
            }
            // No solvable deal found within the attempts: use an unchecked one.
            return WaterSort(level, deal(level, rng))
        }

        private fun deal(level: Level, rng: Random): MutableList<MutableList<Int>> {
            val units = ArrayList<Int>(level.colors * CAP)
            for (color in 0 until level.colors) repeat(CAP) { units.add(color) }
            units.shuffle(rng)
            val tubes = ArrayList<MutableList<Int>>(level.colors + EMPTY_TUBES)
            for (i in 0 until level.colors) {
                tubes.add(units.subList(i * CAP, (i + 1) * CAP).toMutableList())
            }
            repeat(EMPTY_TUBES) { tubes.add(ArrayList()) }
            return tubes
        }

        private fun key(state: List<List<Int>>): String =
            state.map { it.joinToString(",") }.sorted().joinToString("|")

        /** Length of the run of same-colored units at the top of a tube. */
        private fun runLength(tube: List<Int>): Int {
            if (tube.isEmpty()) return 0
            val top = tube.last()
            var n = 0
            for (i in tube.indices.reversed()) {
                if (tube[i] == top) n++ else break
            }
            return n
        }

        private fun uniform(tube: List<Int>): Boolean =
            tube.isNotEmpty() && tube.all { it == tube[0] }

        // --- Solvability (DFS over a serialized state, bounded) -------------

        private fun solvable(start: List<List<Int>>): Boolean {
            val seen = HashSet<String>()
            val stack = ArrayDeque<List<List<Int>>>()
            seen.add(key(start)); stack.addLast(start)
            var nodes = 0
            while (stack.isNotEmpty()) {
                val s = stack.removeLast()
                if (++nodes > NODE_CAP) return false
                if (s.all { it.isEmpty() || (uniform(it) && it.size == CAP) }) return true
                for (f in s.indices) {
                    if (s[f].isEmpty() || (s[f].size == CAP && uniform(s[f]))) continue
                    val color = s[f].last()
                    val run = runLength(s[f])
                    for (t in s.indices) {
                        if (f == t || s[t].size >= CAP) continue
                        if (s[t].isNotEmpty() && s[t].last() != color) continue
                        if (s[t].isEmpty() && uniform(s[f])) continue // pointless shuffle
                        val next = s.map { it.toMutableList() }
                        val amt = minOf(run, CAP - next[t].size)
                        repeat(amt) { next[t].add(next[f].removeAt(next[f].size - 1)) }
                        if (seen.add(key(next))) stack.addLast(next)
                    }
                }
            }
            return false
        }

        private const val NODE_CAP = 60000

        // --- Persistence -----------------------------------------------------

        fun restore(s: String?): WaterSort? {
            if (s.isNullOrBlank()) return null
            return try {
                val parts = s.split('|')
                val lvl = Level.valueOf(parts[0])
                val moves = parts[1].toInt()
                val state = parts[2].split(';').map { t ->
                    if (t.isEmpty()) ArrayList() else t.split(',').map { it.toInt() }.toMutableList()
                }.toMutableList()
                // Validate: right shape, legal colors, no over-full tubes, and the board
                // must contain exactly CAP units of every color.
                if (state.size != lvl.colors + EMPTY_TUBES) return null
                if (state.any { it.size > CAP }) return null
                val counts = IntArray(lvl.colors)
                state.forEach { tube ->
                    tube.forEach { c ->
                        if (c !in 0 until lvl.colors) return null
                        counts[c]++
                    }
                }
                if (counts.any { it != CAP }) return null
                WaterSort(lvl, state).also { it.moves = moves }
            } catch (e: Exception) {
                null
            }
        }
    }

    var moves = 0
        private set

    val tubes: List<List<Int>> get() = state

    private val history = ArrayDeque<String>() // serialized board before each move
    val canUndo: Boolean get() = history.isNotEmpty()

    private fun board(): String = state.joinToString(";") { it.joinToString(",") }

    private fun pushUndo() {
        history.addLast(board())
        if (history.size > MAX_UNDO) history.removeFirst()
    }

    /** True if pouring from `from` into `to` is a legal move in the current state. */
    fun canPour(from: Int, to: Int): Boolean {
        if (from == to) return false
        if (state[from].isEmpty() || state[to].size >= CAP) return false
        if (state[to].isEmpty()) return true
        return state[to].last() == state[from].last()
    }

    /** Units that would move (0 when the move is illegal). */
    fun pourAmount(from: Int, to: Int): Int {
        if (!canPour(from, to)) return 0
        return minOf(runLength(from), CAP - state[to].size)
    }

    fun runLength(i: Int): Int = Companion.runLength(state[i])

    /** Number of tubes on the board (filled + the empty buffer). */
    val tubeCount: Int get() = state.size

    /** True when the game is not won and no legal move is left (dead end). */
    fun isStuck(): Boolean {
        if (isWon) return false
        for (f in state.indices) for (t in state.indices) if (canPour(f, t)) return false
        return true
    }

    /** Perform a move. Returns true if a move happened. */
    fun pour(from: Int, to: Int): Boolean {
        val amt = pourAmount(from, to)
        if (amt == 0) return false
        pushUndo()
        repeat(amt) { state[to].add(state[from].removeAt(state[from].size - 1)) }
        moves++
        return true
    }

    fun undo(): Boolean {
        val prev = history.removeLastOrNull() ?: return false
        val restored = prev.split(';').map { t ->
            if (t.isEmpty()) ArrayList() else t.split(',').map { it.toInt() }.toMutableList()
        }
        state.clear()
        state.addAll(restored)
        if (moves > 0) moves--
        return true
    }

    val isWon: Boolean get() = state.all { it.isEmpty() || (it.size == CAP && uniform(it)) }

    fun serialize(): String = "${level.name}|$moves|${board()}"
}
