package com.norvolio.smarttools.game

import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * The classic minesweeper rules engine, kept free of UI code.
 *
 * The first tap is always safe: mines are only laid down after it lands, and
 * they avoid the tapped cell *and* its eight neighbours when the board has room.
 */
class Minesweeper(
    val width: Int,
    val height: Int,
    val mineCount: Int,
    /** Source of randomness for mine placement; injectable for tests. */
    private val rng: Random = Random.Default,
) {

    enum class State { PLAYING, WON, LOST }

    /** Standard difficulties. */
    enum class Level(val width: Int, val height: Int, val mines: Int) {
        BEGINNER(9, 9, 10),
        INTERMEDIATE(12, 15, 30),
        EXPERT(14, 20, 58),
    }

    val cells = width * height

    // BooleanArray/IntArray rather than per-cell objects: expert is 280 cells.
    var mines = BooleanArray(cells); private set
    var revealed = BooleanArray(cells); private set
    var flagged = BooleanArray(cells); private set

    /** Neighbouring-mine count per cell; 0 until mines exist. */
    var adjacent = IntArray(cells) { 0 }; private set

    /** Mines are generated lazily so the first tap can be guaranteed clear. */
    var started = false; private set
    var state = State.PLAYING; private set
    var elapsedMs: Long = 0

    /** The mine the player actually blew (shown differently from the rest). */
    var explodedAt: Int = -1; private set

    /** Orthogonal + diagonal neighbours that exist on the board. */
    fun neighbours(i: Int): List<Int> {
        // Index layout is row-major. Example: with width 9, i = 10 gives r = 1, c = 1. Corners get
        // 3 neighbours and edges get 5.
        val r = i / width
        val c = i % width
        val out = ArrayList<Int>(8)
        for (dr in -1..1) for (dc in -1..1) {
            if (dr == 0 && dc == 0) continue
            val nr = r + dr
            val nc = c + dc
            if (nr in 0 until height && nc in 0 until width) out.add(nr * width + nc)
        }
        return out
    }

    val flagsPlaced: Int get() = flagged.count { it }
    /**
     * This goes negative when more flags than mines are placed.
     */
    val minesRemaining: Int get() = mineCount - flagsPlaced

    /**
     * Reveal [i] (and flood outward through blanks). Flagged cells are never
     * opened, neither directly nor by the flood.
     *
     * Returns true if anything opened.
     */
    fun tap(i: Int): Boolean {
        if (state != State.PLAYING || flagged[i] || revealed[i]) return false
        // Placement runs before the mine check, so the first tap can never be a mine.
        if (!started) place(safe = i)
        if (mines[i]) {
            // The hit cell is remembered separately; every mine gets revealed.
            revealed[i] = true
            explodedAt = i
            for (j in mines.indices) if (mines[j]) revealed[j] = true
            state = State.LOST
            return true
        }
        flood(i)
        checkWin()
        return true
    }

    /**
     * Chording: tapping a revealed number whose surrounding flags equal the
     * number clears the rest. Hitting an unflagged mine here still loses.
     */
    fun chord(i: Int): Boolean {
        if (state != State.PLAYING || !revealed[i] || adjacent[i] == 0) return false
        val around = neighbours(i)
        // A wrong flag can match the count and leave a real mine unflagged, and then the loop
        // below hits it.
        if (around.count { flagged[it] } != adjacent[i]) return false
        var opened = false
        for (n in around) {
            if (flagged[n] || revealed[n]) continue
            if (mines[n]) {
                // Same loss handling as an ordinary tap on a mine.
                revealed[n] = true
                explodedAt = n
                for (j in mines.indices) if (mines[j]) revealed[j] = true
                state = State.LOST
                // Neighbours after the hit mine are left untouched.
                return true
            }
            flood(n)
            opened = true
        }
        if (opened) checkWin()
        return opened
    }

    /** Toggle the flag on an unrevealed cell while the game is running. */
    fun toggleFlag(i: Int): Boolean {
        // Flags may be placed before the first tap, and place() ignores them.
        if (state != State.PLAYING || revealed[i]) return false
        flagged[i] = !flagged[i]
        return true
    }

    /** Lay down [mineCount] mines, keeping the tapped cell and its neighbours clear. */
    private fun place(safe: Int) {
        val safeZone = HashSet<Int>().apply {
            add(safe)
            addAll(neighbours(safe))
        }
        val candidates = (0 until cells).filter { it !in safeZone }
        // On a board too small for a full safe zone plus N mines, only the
        // tapped cell itself is kept clear.
        val pool = if (candidates.size >= mineCount) candidates
                   else (0 until cells).filter { it != safe }
        pool.shuffled(rng).take(mineCount).forEach { mines[it] = true }
        // Counts are computed once here, so they stay fixed for the rest of the game and are saved
        // rather than rebuilt.
        for (i in 0 until cells) adjacent[i] = neighbours(i).count { mines[it] }
        started = true
    }

    /**
     * Zero-cell openings cascade outward through their neighbours.
     */
    private fun flood(from: Int) {
        // Iterative, not recursive, so stack depth stays bounded.
        val queue = ArrayDeque<Int>()
        queue.addLast(from)
        while (queue.isNotEmpty()) {
            // Cells can be queued twice before being opened, so the revealed/flagged check on
            // removal is what stops repeats.
            val i = queue.removeLast()
            if (revealed[i] || flagged[i]) continue
            revealed[i] = true
            // Numbered cells open but stop the cascade, and only blanks push their neighbours.
            if (adjacent[i] == 0 && !mines[i]) {
                for (n in neighbours(i)) if (!revealed[n] && !flagged[n]) queue.addLast(n)
            }
        }
    }

    private fun checkWin() {
        // Win == every safe cell opened; flags are irrelevant, and a player who
        // never flagged anything can still clear the board.
        val allSafeOpen = (0 until cells).all { revealed[it] || mines[it] }
        if (allSafeOpen) state = State.WON
    }

    // ── Persistence ─────────────────────────────────────────────────────────

    private fun bits(b: BooleanArray) = JSONArray().also { a -> b.forEach { a.put(if (it) 1 else 0) } }

    fun toJson(): String = JSONObject().apply {
        put("w", width)
        put("h", height)
        put("m", mineCount)
        put("mines", bits(mines))
        put("revealed", bits(revealed))
        put("flagged", bits(flagged))
        // Keys here must match those read in restore().
        put("adjacent", JSONArray().also { a -> adjacent.forEach { a.put(it) } })
        put("started", started)
        put("state", state.name)
        put("exploded", explodedAt)
        put("elapsed", elapsedMs)
    }.toString()

    companion object {
        fun of(level: Level, rng: Random = Random.Default) =
            Minesweeper(level.width, level.height, level.mines, rng)

        /** Null when there is nothing valid saved — caller starts a fresh game. */
        fun restore(json: String?): Minesweeper? {
            return runCatching {
                // This returns null from restore itself, because runCatching is inline; any parse
                // or length failure below also ends as null through getOrNull.
                if (json == null) return null
                val o = JSONObject(json)
                // The restored game always uses Random.Default, so if it was saved before the
                // first tap, its later mine placement ignores any injected rng.
                val g = Minesweeper(o.getInt("w"), o.getInt("h"), o.getInt("m"))
                fun bools(key: String): BooleanArray {
                    val a = o.getJSONArray(key)
                    require(a.length() == g.cells) { "bad $key length" }
                    // Any stored value other than 1 reads as false.
                    return BooleanArray(g.cells) { a.getInt(it) == 1 }
                }
                g.mines = bools("mines")
                g.revealed = bools("revealed")
                g.flagged = bools("flagged")
                val adj = o.getJSONArray("adjacent")
                require(adj.length() == g.cells) { "bad adjacent length" }
                g.adjacent = IntArray(g.cells) { adj.getInt(it) }
                g.started = o.getBoolean("started")
                g.state = State.valueOf(o.getString("state"))
                // A missing "exploded" key means no mine was hit (-1), and a missing "elapsed" key
                // means 0 ms.
                g.explodedAt = o.optInt("exploded", -1)
                g.elapsedMs = o.optLong("elapsed")
                g
            }.getOrNull()
        }
    }
}
