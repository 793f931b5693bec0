/*
 * Runs a tic-tac-toe match on a nine-cell board, indexed 0..8 row by row and holding EMPTY, X or
 * O, and keeps running win and draw tallies. Every move, human or computer, goes through play(),
 * which marks the cell and then either tallies the result or passes the turn. aiMove() only
 * chooses an index, and the caller must then pass it to play(). The hard search writes trial marks
 * into the shared cells array and clears each one before it returns. toJson() and restore() save
 * and rebuild the whole state.
 */
package com.norvolio.smarttools.game

import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class TicTacToe(
    val mode: Mode,
    private val rng: Random = Random.Default
) {
    enum class Mode { EASY, MEDIUM, HARD, TWO_PLAYER }

    companion object {
        const val EMPTY = 0
        const val X = 1
        const val O = 2

        /**
         * The eight winning triples are three rows, three columns and two diagonals, and their
         * order decides which line winningLine() reports first.
         */
        val LINES = arrayOf(
            intArrayOf(0, 1, 2), intArrayOf(3, 4, 5), intArrayOf(6, 7, 8),
            intArrayOf(0, 3, 6), intArrayOf(1, 4, 7), intArrayOf(2, 5, 8),
            intArrayOf(0, 4, 8), intArrayOf(2, 4, 6)
        )

        /**
         * A missing key, an unknown mode name or a board that is not nine long makes runCatching
         * yield null. Tallies that are absent read as 0.
         */
        fun restore(json: String?): TicTacToe? {
            if (json == null) return null
            return runCatching {
                val o = JSONObject(json)
                val t = TicTacToe(Mode.valueOf(o.getString("mode")))
                val arr = o.getJSONArray("cells")
                require(arr.length() == 9) { "bad board" }
                for (i in 0 until 9) t.cells[i] = arr.getInt(i)
                t.turn = o.getInt("turn")
                t.human = o.getInt("human")
                t.starter = o.getInt("starter")
                t.winsX = o.optInt("winsX")
                t.winsO = o.optInt("winsO")
                t.draws = o.optInt("draws")
                t
            }.getOrNull()
        }
    }

    var cells = IntArray(9)
        private set
    var turn = X; private set
    private var starter = X
    var human = X; private set

    var winsX = 0; private set
    var winsO = 0; private set
    var draws = 0; private set

    fun isAiTurn() = mode != Mode.TWO_PLAYER && turn != human

    fun play(index: Int): Boolean {
        if (isOver() || index !in 0..8 || cells[index] != EMPTY) return false
        cells[index] = turn
        // After a finishing move, turn stays on the player who made it, so the result is tallied
        // once and the isOver() check rejects any later call.
        if (isOver()) recordResult() else turn = if (turn == X) O else X
        return true
    }

    fun aiMove(): Int {
        if (isOver() || mode == Mode.TWO_PLAYER) return -1
        val me = turn
        val empty = (0..8).filter { cells[it] == EMPTY }
        if (empty.isEmpty()) return -1
        return when (mode) {
            Mode.EASY -> empty.random(rng)
            // Takes a winning cell if there is one, otherwise blocks the opponent's two-in-a-row,
            // otherwise picks at random.
            Mode.MEDIUM -> immediate(me) ?: immediate(if (me == X) O else X) ?: empty.random(rng)
            Mode.HARD -> best(me)
            Mode.TWO_PLAYER -> -1
        }
    }

    fun nextRound() {
        cells = IntArray(9)
        starter = if (starter == X) O else X
        turn = starter
    }

    fun resetAll() {
        winsX = 0; winsO = 0; draws = 0
        // Setting O here makes the flip in nextRound() hand the fresh match's opening move to X.
        starter = O
        nextRound()
    }

    fun winner(): Int = winningLine()?.let { cells[it[0]] } ?: EMPTY
    fun isFull() = cells.all { it != EMPTY }
    fun isOver() = winner() != EMPTY || isFull()

    fun winningLine(): IntArray? = LINES.firstOrNull { (a, b, c) ->
        cells[a] != EMPTY && cells[a] == cells[b] && cells[b] == cells[c]
    }

    private fun recordResult() {
        when (winner()) {
            X -> winsX++
            O -> winsO++
            else -> draws++
        }
    }

    private fun immediate(p: Int): Int? {
        for (line in LINES) {
            val v = line.map { cells[it] }
            // Finds a line with two of p's marks and one gap. For example, X, EMPTY, X yields the
            // middle index.
            if (v.count { it == p } == 2 && v.count { it == EMPTY } == 1) {
                return line[v.indexOf(EMPTY)]
            }
        }
        return null
    }

    private fun best(me: Int): Int {
        // unbeatable; random first move keeps openings varied
        if (cells.none { it != EMPTY }) return listOf(0, 2, 4, 6, 8).random(rng)
        var bestScore = Int.MIN_VALUE
        var bestMove = -1
        for (i in 0..8) {
            if (cells[i] != EMPTY) continue
            cells[i] = me
            val score = minimax(if (me == X) O else X, me, 1)
            cells[i] = EMPTY
            // The strict comparison keeps the lowest index among moves with equal scores.
            if (score > bestScore) {
                bestScore = score
                bestMove = i
            }
        }
        return bestMove
    }

    private fun minimax(player: Int, me: Int, depth: Int): Int {
        winner().let {
            // Scores depend on depth. A win right after the trial move scores 10-1=9, and one two
            // plies later scores 10-3=7, so quicker wins and slower losses rank higher.
            if (it != EMPTY) return if (it == me) 10 - depth else depth - 10
        }
        if (isFull()) return 0
        var result = if (player == me) Int.MIN_VALUE else Int.MAX_VALUE
        for (i in 0..8) {
            if (cells[i] != EMPTY) continue
            cells[i] = player
            val score = minimax(if (player == X) O else X, me, depth + 1)
            cells[i] = EMPTY
            result = if (player == me) maxOf(result, score) else minOf(result, score)
        }
        return result
    }

    fun toJson(): String {
        val o = JSONObject().apply {
            put("mode", mode.name)
            put("cells", JSONArray().apply { cells.forEach { put(it) } })
            put("turn", turn)
            put("human", human)
            put("starter", starter)
            put("winsX", winsX); put("winsO", winsO); put("draws", draws)
        }
        return o.toString()
    }
}
