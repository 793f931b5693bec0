package com.norvolio.smarttools.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Fuel Tracking log: one entry a fill-up, kept in metric (odometer in km, fuel in litres) as a
 * JSON list in SharedPreferences, and the mileage and costs worked out from it by the full-tank
 * method: the fuel put in at a fill-up is what the car used since the one before.
 */
object FuelLog {

    private const val PREFS = "stp_fuel_log"
    private const val KEY = "fill_ups"

    /** One fill-up; [cost] is what was paid, in the app's currency. */
    data class FillUp(val id: Long, val atMillis: Long, val odometerKm: Double, val litres: Double, val cost: Double)

    /** One fill-up with the distance and mileage since the one before, null for the first. */
    data class Leg(val fillUp: FillUp, val distanceKm: Double?, val kmPerLitre: Double?)

    /** The log's totals; the per-distance figures need two fill-ups, else they are null. */
    data class Summary(
        val fillUps: Int,
        val totalCost: Double,
        val totalLitres: Double,
        val distanceKm: Double,
        val kmPerLitre: Double?,
        val costPerKm: Double?,
    )

    private fun sp(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Every fill-up, lowest odometer first. */
    fun all(context: Context): List<FillUp> {
        val raw = sp(context).getString(KEY, null) ?: return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrElse { return emptyList() }
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            FillUp(o.getLong("id"), o.getLong("at"), o.getDouble("odometer"), o.getDouble("litres"), o.getDouble("cost"))
        }.sortedBy { it.odometerKm }
    }

    /** The highest odometer logged, which a new fill-up must pass; null while the log is empty. */
    fun lastOdometerKm(context: Context): Double? = all(context).lastOrNull()?.odometerKm

    fun add(context: Context, odometerKm: Double, litres: Double, cost: Double, atMillis: Long = System.currentTimeMillis()): FillUp {
        val fillUps = all(context)
        val fillUp = FillUp((fillUps.maxOfOrNull { it.id } ?: 0L) + 1, atMillis, odometerKm, litres, cost)
        save(context, fillUps + fillUp)
        return fillUp
    }

    fun delete(context: Context, id: Long) = save(context, all(context).filterNot { it.id == id })

    private fun save(context: Context, fillUps: List<FillUp>) {
        val array = JSONArray()
        fillUps.forEach {
            array.put(JSONObject().put("id", it.id).put("at", it.atMillis).put("odometer", it.odometerKm)
                .put("litres", it.litres).put("cost", it.cost))
        }
        sp(context).edit().putString(KEY, array.toString()).apply()
    }

    /** Each fill-up with its leg since the previous one, lowest odometer first. */
    fun legs(fillUps: List<FillUp>): List<Leg> = fillUps.mapIndexed { i, fillUp ->
        val previous = fillUps.getOrNull(i - 1) ?: return@mapIndexed Leg(fillUp, null, null)
        val distance = fillUp.odometerKm - previous.odometerKm
        Leg(fillUp, distance, if (fillUp.litres > 0) distance / fillUp.litres else null)
    }

    fun summary(fillUps: List<FillUp>): Summary {
        val distance = if (fillUps.size < 2) 0.0 else fillUps.last().odometerKm - fillUps.first().odometerKm
        // The first fill-up only fills the tank the log starts from, so its fuel and cost belong
        // to driving before the log and stay out of the per-distance figures.
        val usedLitres = fillUps.drop(1).sumOf { it.litres }
        val usedCost = fillUps.drop(1).sumOf { it.cost }
        return Summary(
            fillUps = fillUps.size,
            totalCost = fillUps.sumOf { it.cost },
            totalLitres = fillUps.sumOf { it.litres },
            distanceKm = distance,
            kmPerLitre = if (distance > 0 && usedLitres > 0) distance / usedLitres else null,
            costPerKm = if (distance > 0) usedCost / distance else null,
        )
    }
}
