package com.norvolio.smarttools.pd

import android.content.Context
import com.norvolio.smarttools.R
import org.json.JSONArray
import org.json.JSONObject
import kotlin.random.Random

/**
 * The Random Generator's engine: draws with [random] and keeps the newest results in "stp_tools"
 * (which the backup covers), so the recent list outlives the screen.
 */
class LocalRandomEngine(
    context: Context,
    private val random: Random = Random.Default,
) : RandomEngine {

    private val context = context.applicationContext
    private val sp = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Throws IllegalArgumentException for a draw that can't be made (an empty list, more lottery
     * numbers than the pool holds); the screen checks its input first and says why.
     */
    override fun generate(spec: RandomSpec): RandomResult {
        val result = when (spec) {
            is RandomSpec.Dice -> {
                require(spec.count >= 1 && spec.sides >= 2) { "dice" }
                val values = List(spec.count) { random.nextInt(1, spec.sides + 1) }
                // One die shows its face; several show each face and the sum.
                val display = if (values.size == 1) values[0].toString()
                else values.joinToString(" + ") + " = " + values.sum()
                RandomResult(display, values, spec)
            }
            is RandomSpec.ListPick -> {
                val items = spec.items.map { it.trim() }.filter { it.isNotEmpty() }
                require(items.isNotEmpty()) { "list" }
                val index = random.nextInt(items.size)
                RandomResult(items[index], listOf(index), RandomSpec.ListPick(items))
            }
            is RandomSpec.Number -> {
                // The bounds may come in either order; both ends can be drawn.
                val low = minOf(spec.min, spec.max)
                val high = maxOf(spec.min, spec.max)
                val value = random.nextLong(low.toLong(), high.toLong() + 1).toInt()
                RandomResult(value.toString(), listOf(value), RandomSpec.Number(low, high))
            }
            RandomSpec.Coin -> {
                val heads = random.nextBoolean()
                RandomResult(context.getString(if (heads) R.string.pd_rnd_heads else R.string.pd_rnd_tails), listOf(if (heads) 1 else 0), spec)
            }
            is RandomSpec.Lottery -> {
                require(spec.pick >= 1 && spec.pick <= spec.poolMax) { "lottery" }
                // Drawn without repeats, as balls from a drum, and shown in ascending order.
                val values = (1..spec.poolMax).shuffled(random).take(spec.pick).sorted()
                RandomResult(values.joinToString(" · "), values, spec)
            }
        }
        remember(result)
        return result
    }

    /** Newest first. */
    override fun recent(limit: Int): List<RandomResult> = load().take(limit)

    /** Empties the recent list. */
    fun clearRecent() = sp.edit().remove(KEY).apply()

    private fun remember(result: RandomResult) {
        val list = (listOf(result) + load()).take(KEEP)
        sp.edit().putString(KEY, JSONArray().apply { list.forEach { put(toJson(it)) } }.toString()).apply()
    }

    private fun load(): List<RandomResult> {
        val raw = sp.getString(KEY, null) ?: return emptyList()
        // An unreadable list counts as empty and an unreadable result is skipped; the next draw
        // writes a fresh one.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { runCatching { fromJson(array.getJSONObject(it)) }.getOrNull() }
        }.getOrDefault(emptyList())
    }

    private fun toJson(result: RandomResult) = JSONObject().apply {
        put("display", result.display)
        put("values", JSONArray(result.values))
        when (val spec = result.spec) {
            is RandomSpec.Dice -> put("kind", "dice").put("a", spec.count).put("b", spec.sides)
            is RandomSpec.ListPick -> put("kind", "list").put("items", JSONArray(spec.items))
            is RandomSpec.Number -> put("kind", "number").put("a", spec.min).put("b", spec.max)
            RandomSpec.Coin -> put("kind", "coin")
            is RandomSpec.Lottery -> put("kind", "lottery").put("a", spec.pick).put("b", spec.poolMax)
        }
    }

    private fun fromJson(o: JSONObject): RandomResult? {
        val spec = when (o.optString("kind")) {
            "dice" -> RandomSpec.Dice(o.getInt("a"), o.getInt("b"))
            "list" -> o.getJSONArray("items").let { a -> RandomSpec.ListPick(List(a.length()) { a.getString(it) }) }
            "number" -> RandomSpec.Number(o.getInt("a"), o.getInt("b"))
            "coin" -> RandomSpec.Coin
            "lottery" -> RandomSpec.Lottery(o.getInt("a"), o.getInt("b"))
            else -> return null
        }
        val values = o.getJSONArray("values").let { a -> List(a.length()) { a.getInt(it) } }
        return RandomResult(o.getString("display"), values, spec)
    }

    private companion object {
        const val PREFS = "stp_tools"
        const val KEY = "random_recent"
        /** The most the recent list keeps; the screen shows fewer. */
        const val KEEP = 30
    }
}
