package com.norvolio.smarttools.game

import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure 2048 logic — board math only. Cells are row-major ints where
 * 0 = empty and any other value is the tile number (2, 4, 8, …).
 */
class Game2048(val size: Int = 4, private val rng: Random = Random.Default) {

    enum class Dir { LEFT, RIGHT, UP, DOWN }

    var cells = IntArray(size * size)
        private set
    var score = 0
        private set

    /** Stored best value, set from outside. */
    var best = 0

    /** True once any tile has reached [WIN_TILE]. */
    var won = false
        private set

    /** Set once the win has been reported through [consumeWin], so it is
     *  reported only once. */
    private var wonAcknowledged = false

    private var prevCells: IntArray? = null
    private var prevScore = 0

    /** Tile indices that changed (merge winner or spawn) on the last move.
     *  Only valid right after a move. */
    var changed: MutableSet<Int> = mutableSetOf()
        private set

    fun get(r: Int, c: Int) = cells[r * size + c]

    private fun set(r: Int, c: Int, v: Int) { cells[r * size + c] = v }

    val canUndo: Boolean get() = prevCells != null

    fun reset() {
        cells = IntArray(size * size)
        score = 0; won = false; wonAcknowledged = false; prevCells = null; changed.clear()
        spawn(); spawn()
    }

    /** One-shot win signal: returns true (and sets the acknowledged flag) the
     *  first time after a 2048 reach, false afterwards. */
    fun consumeWin(): Boolean {
        if (won && !wonAcknowledged) { wonAcknowledged = true; return true }
        return false
    }

    /** Current board + score + flags as a small JSON blob for persistence.
     *  Undo buffer and change set are not persisted. */
    fun toJson(): String {
        val o = JSONObject()
        val arr = JSONArray()
        cells.forEach { arr.put(it) }
        o.put("cells", arr)
        o.put("score", score)
        o.put("won", won)
        o.put("wonAck", wonAcknowledged)
        return o.toString()
    }

    /** Restore from [toJson]. Returns false (and leaves state untouched) if
     *  the blob is malformed or has the wrong cell count for this board. */
    fun restore(json: String?): Boolean {
        if (json == null) return false
        return try {
            val o = JSONObject(json)
            val arr = o.getJSONArray("cells")
            if (arr.length() != size * size) return false
            val parsed = IntArray(size * size) { arr.getInt(it) }
            // An all-zero grid counts as invalid, since a live board always holds at least one
            // tile.
            if (parsed.all { it == 0 }) return false  // reject an all-empty grid
            cells = parsed
            score = o.optInt("score")
            won = o.optBoolean("won")
            wonAcknowledged = o.optBoolean("wonAck")
            prevCells = null
            changed.clear()
            true
        } catch (_: Throwable) { false }
    }

    fun undo(): Boolean {
        val p = prevCells ?: return false
        // won and wonAcknowledged are not rolled back.
        cells = p; score = prevScore; prevCells = null; changed.clear(); return true
    }

    private fun spawn() {
        val empty = cells.indices.filter { cells[it] == 0 }
        if (empty.isEmpty()) return
        val i = empty[rng.nextInt(empty.size)]
        cells[i] = if (rng.nextInt(10) == 0) 4 else 2
        changed.add(i)
    }

    /** Merge a single run in place; called per line after gather/scatter. */
    private fun slideAndMerge(idx: IntArray) {
        val vals = idx.map { cells[it] }.filter { it != 0 }.toMutableList()
        val merged = mutableListOf<Int>()
        var i = 0
        while (i < vals.size) {
            // Each tile merges at most once per move, so [2,2,2,2] becomes [4,4], not [8].
            if (i + 1 < vals.size && vals[i] == vals[i + 1]) {
                val v = vals[i] * 2
                merged.add(v); score += v
                // merged.size - 1 is the slot in the line where the merged tile lands. Example:
                // [2,2,4,0] moved left becomes [4,4], so the change is marked at idx[0].
                changed.add(idx[merged.size - 1])   // where the run lands after merging
                i += 2
            } else {
                merged.add(vals[i]); i++
            }
        }
        for (k in idx.indices) cells[idx[k]] = merged.getOrElse(k) { 0 }
    }

    /** Apply one swipe. Returns true if the board actually changed (then a new
     *  tile is spawned). */
    fun move(dir: Dir): Boolean {
        val before = cells.copyOf()
        val startScore = score
        // A fresh set per move, whereas reset and undo clear the existing one.
        changed = mutableSetOf()
        for (k in 0 until size) {
            // Lists each line starting from the edge the tiles move toward, so slideAndMerge
            // always packs toward slot 0.
            val idx = IntArray(size) { j ->
                when (dir) {
                    Dir.LEFT -> k * size + j
                    Dir.RIGHT -> k * size + (size - 1 - j)
                    Dir.UP -> j * size + k
                    Dir.DOWN -> (size - 1 - j) * size + k
                }
            }
            slideAndMerge(idx)
        }
        // Without any change, no tile spawns and no undo snapshot is taken.
        if (cells.contentEquals(before)) { score = startScore; return false }
        // Only one move can be undone.
        prevCells = before; prevScore = startScore
        spawn()
        if (!won) {
            // won is set only once and never cleared by a move.
            if (cells.any { it >= WIN_TILE }) { won = true; return true }
        }
        return true
    }

    fun isGameOver(): Boolean {
        // With no empty cell, a move exists only if two neighbours match. Checking right and down
        // covers every pair once.
        if (cells.any { it == 0 }) return false
        for (r in 0 until size) for (c in 0 until size) {
            val v = get(r, c)
            if (c + 1 < size && get(r, c + 1) == v) return false
            if (r + 1 < size && get(r + 1, c) == v) return false
        }
        return true
    }

    companion object { const val WIN_TILE = 2048 }
}
