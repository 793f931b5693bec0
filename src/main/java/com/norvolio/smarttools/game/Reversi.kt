package com.norvolio.smarttools.game

import kotlin.random.Random

/**
 * Reversi (Othello) engine. Black (idx 1) moves first; a player with no legal
 * move passes; the game ends when neither side can move.
 */
class Reversi {
    enum class Player { BLACK, WHITE }
    enum class Level { EASY, MEDIUM, HARD }

    companion object {
        const val N = 8
        const val CELLS = N * N
        const val EMPTY = 0
        const val BLACK = 1
        const val WHITE = 2

        /**
         * Eight neighbour offsets as (row, column) pairs. Captures are checked along each of them.
         */
        private val DIRS = arrayOf(
            -1 to -1, -1 to 0, -1 to 1,
            0 to -1, 0 to 1,
            1 to -1, 1 to 0, 1 to 1,
        )

        // Classic positional weights — corners dominate, X-squares punish.
        private val WEIGHTS = intArrayOf(
            120, -20, 20, 5, 5, 20, -20, 120,
            -20, -40, -5, -5, -5, -5, -40, -20,
            20, -5, 15, 3, 3, 15, -5, 20,
            5, -5, 3, 3, 3, 3, -5, 5,
            5, -5, 3, 3, 3, 3, -5, 5,
            20, -5, 15, 3, 3, 15, -5, 20,
            -20, -40, -5, -5, -5, -5, -40, -20,
            120, -20, 20, 5, 5, 20, -20, 120,
        )

        /**
         * Maps BLACK to WHITE and every other value, EMPTY included, to BLACK.
         */
        private fun opp(p: Int) = if (p == BLACK) WHITE else BLACK

        /** Empty-square count at or below which the evaluation switches from
         *  positional weights and mobility to plain disc difference. */
        private const val ENDGAME_EMPTIES = 12
    }

    /**
     * Row-major board where index = row * N + column. Each cell holds EMPTY, BLACK or WHITE.
     */
    val cells = IntArray(CELLS)
    var turn = BLACK
        private set
    var isOver = false
        private set
    var lastFlips: List<Int> = emptyList()
        private set
    var lastMove = -1
        private set

    /** True when the last advance passed the turn rather than moving. */
    var lastWasPass = false
        private set

    private var rng: Random = Random

    fun reset(random: Random = Random) {
        rng = random
        cells.fill(EMPTY)
        // For N = 8 these are squares 27 (white), 28 (black), 35 (black) and 36 (white).
        cells[(N / 2 - 1) * N + N / 2 - 1] = WHITE
        cells[(N / 2 - 1) * N + N / 2] = BLACK
        cells[(N / 2) * N + N / 2 - 1] = BLACK
        cells[(N / 2) * N + N / 2] = WHITE
        turn = BLACK
        isOver = false
        lastWasPass = false
        lastFlips = emptyList()
        lastMove = -1
    }

    fun count(player: Int): Int = cells.count { it == player }

    /** Positions the player at [move] would capture; empty if illegal or an occupied square. */
    fun flipsFor(move: Int, player: Int): List<Int> {
        if (move !in 0 until CELLS || cells[move] != EMPTY) return emptyList()
        val r = move / N
        val c = move % N
        val other = opp(player)
        // The list is created only when a direction actually captures, since most squares capture
        // nothing.
        var flips: MutableList<Int>? = null
        for ((dr, dc) in DIRS) {
            val line = mutableListOf<Int>()
            var rr = r + dr
            var cc = c + dc
            while (rr in 0 until N && cc in 0 until N && cells[rr * N + cc] == other) {
                line.add(rr * N + cc)
                rr += dr
                cc += dc
            }
            // A run of opponent discs counts only when one of the player's own discs closes it
            // before the edge or an empty square.
            if (line.isNotEmpty() && rr in 0 until N && cc in 0 until N && cells[rr * N + cc] == player) {
                (flips ?: mutableListOf<Int>().also { flips = it }).addAll(line)
            }
        }
        return flips ?: emptyList()
    }

    /**
     * Scans all 64 squares with a full capture check on each.
     */
    fun hasMove(player: Int): Boolean = (0 until CELLS).any { flipsFor(it, player).isNotEmpty() }

    fun legalMoves(player: Int): Map<Int, List<Int>> =
        (0 until CELLS).mapNotNull { m -> flipsFor(m, player).takeIf { it.isNotEmpty() }?.let { m to it } }.toMap()

    /** Plays [move] for the side to move. Returns false if the move is illegal. */
    fun play(move: Int): Boolean {
        if (isOver) return false
        val flips = flipsFor(move, turn)
        if (flips.isEmpty()) return false
        cells[move] = turn
        for (f in flips) cells[f] = turn
        lastFlips = flips
        lastMove = move
        // Runs after the flips are written so the move check sees the new board.
        advance()
        return true
    }

    /**
     * The opponent moves if it can. Otherwise the same side moves again if it can, and the game
     * ends only when both sides are stuck.
     */
    private fun advance() {
        val other = opp(turn)
        if (hasMove(other)) {
            turn = other
            lastWasPass = false
        } else if (hasMove(turn)) {
            lastWasPass = true // other side is stuck — keep the current player going
        } else {
            isOver = true
            lastWasPass = false
        }
    }

    /**
     * Best move for the side to move, or -1 when it has no legal move.
     * - EASY: a random one among the moves that flip the most discs — greedy
     *   locally, blind to corners.
     * - MEDIUM: 3-ply alpha-beta minimax.
     * - HARD: 5-ply alpha-beta minimax.
     * Both searches score positions by positional weight + mobility, or by plain
     * disc difference once the board is nearly full.
     */
    fun aiMove(level: Level): Int {
        val moves = legalMoves(turn)
        if (moves.isEmpty()) return -1
        if (level == Level.EASY) {
            val best = moves.maxOf { it.value.size }
            // Ties are broken with the Random given to reset, so a seeded Random repeats EASY's
            // choices.
            return moves.filter { it.value.size == best }.keys.toList().random(rng)
        }
        val depth = if (level == Level.MEDIUM) 3 else 5
        // Searches a copy so the live board is never touched. Falls back to the first legal move
        // if the search returns none.
        return search(cells.copyOf(), turn, turn, depth, Int.MIN_VALUE / 2, Int.MAX_VALUE / 2).second ?: moves.keys.first()
    }

    /**
     * Returns the score from me's point of view and the best move at this node. The move is null
     * at leaves and passes.
     */
    private fun search(board: IntArray, player: Int, me: Int, depth: Int, alpha0: Int, beta0: Int): Pair<Int, Int?> {
        var alpha = alpha0
        var beta = beta0
        if (depth == 0) return evaluate(board, me) to null
        val moves = movesOn(board, player)
        if (moves.isEmpty()) {
            if (movesOn(board, opp(player)).isEmpty()) {
                // Game over: score decisive results decisively.
                val mine = board.count { it == me }
                val theirs = board.count { it == opp(me) }
                // The largest heuristic score is below 2,000 (absolute weights total 1,176, plus
                // mobility), so ±10,000 always outranks it.
                return (if (mine > theirs) 10_000 else if (mine < theirs) -10_000 else 0) to null
            }
            // A pass still uses up one ply of depth.
            return search(board, opp(player), me, depth - 1, alpha, beta).first to null // forced pass
        }
        if (player == me) {
            var best = Int.MIN_VALUE / 2
            var bestMove: Int? = null
            for ((m, flips) in moves) {
                val score = search(applyOn(board, m, player, flips), opp(player), me, depth - 1, alpha, beta).first
                if (score > best) { best = score; bestMove = m }
                // Stops trying moves once the minimizing side already has a reply scoring no
                // better than beta.
                alpha = maxOf(alpha, best); if (beta <= alpha) break
            }
            return best to bestMove
        } else {
            var best = Int.MAX_VALUE / 2
            var bestMove: Int? = null
            for ((m, flips) in moves) {
                val score = search(applyOn(board, m, player, flips), opp(player), me, depth - 1, alpha, beta).first
                if (score < best) { best = score; bestMove = m }
                beta = minOf(beta, best); if (beta <= alpha) break
            }
            return best to bestMove
        }
    }

    /** Same as [flipsFor], but on an arbitrary [board] instead of the live one. */
    private fun flipsOn(board: IntArray, move: Int, player: Int): List<Int> {
        if (board[move] != EMPTY) return emptyList()
        val r = move / N
        val c = move % N
        val other = opp(player)
        var flips: MutableList<Int>? = null
        for ((dr, dc) in DIRS) {
            val line = mutableListOf<Int>()
            var rr = r + dr
            var cc = c + dc
            while (rr in 0 until N && cc in 0 until N && board[rr * N + cc] == other) {
                line.add(rr * N + cc)
                rr += dr
                cc += dc
            }
            if (line.isNotEmpty() && rr in 0 until N && cc in 0 until N && board[rr * N + cc] == player) {
                (flips ?: mutableListOf<Int>().also { flips = it }).addAll(line)
            }
        }
        return flips ?: emptyList()
    }

    private fun movesOn(board: IntArray, player: Int): Map<Int, List<Int>> =
        (0 until CELLS).mapNotNull { m -> flipsOn(board, m, player).takeIf { it.isNotEmpty() }?.let { m to it } }.toMap()

    /**
     * Returns a new array, so sibling moves in the search all start from the same parent board.
     */
    private fun applyOn(board: IntArray, move: Int, player: Int, flips: List<Int>): IntArray =
        board.copyOf().also { b -> b[move] = player; flips.forEach { b[it] = player } }

    private fun evaluate(board: IntArray, me: Int): Int {
        val otherPlayer = opp(me)
        // best counts me's discs, and mine accumulates the weight sum, plus for me's squares and
        // minus for the opponent's.
        var best = 0; var mine = 0; var emptyCount = 0; var theirs = 0
        board.indices.forEach { i ->
            when (board[i]) { me -> { best++; mine += WEIGHTS[i] }; otherPlayer -> { theirs++; mine -= WEIGHTS[i] }; else -> emptyCount++ }
        }
        // Example: 30 against 24 discs with 10 empty squares scores 60.
        if (emptyCount <= ENDGAME_EMPTIES) return (best - theirs) * 10
        // Computed only before the endgame because it runs the full move scan twice. Example:
        // weights +25 with 7 moves against 4 gives 49.
        val mobility = movesOn(board, me).size - movesOn(board, otherPlayer).size
        return mine + mobility * 8
    }

    /** Saved-state round-trip: "turn|over|cells". */
    fun serialize(): String =
        "$turn|${if (isOver) 1 else 0}|" + cells.joinToString(",")

    fun restore(s: String?): Boolean {
        if (s.isNullOrBlank()) return false
        return try {
            val p = s.split('|')
            val t = p[0].toInt()
            val gameOver = p[1]
            val board = p[2].split(',').map { it.toInt() }
            // Validates everything before writing, so rejected input leaves the game unchanged.
            // Missing fields throw and return false, and extra fields are ignored.
            if (board.size != CELLS || (t != BLACK && t != WHITE) || board.any { it !in 0..WHITE }) return false
            for (i in 0 until CELLS) cells[i] = board[i]
            turn = t
            // Any value other than "1" counts as not over.
            isOver = gameOver == "1"
            // The last move and its flips are not saved, so they are cleared.
            lastFlips = emptyList()
            lastMove = -1
            lastWasPass = false
            true
        } catch (e: Exception) {
            false
        }
    }
}
