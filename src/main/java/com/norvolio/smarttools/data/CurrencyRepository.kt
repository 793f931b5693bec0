package com.norvolio.smarttools.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * FX rates from Frankfurter over plain HttpURLConnection. Caches the last result
 * so a rate is still available offline. Never guesses a rate: if there is no
 * network and no cache, it reports an error.
 */
class CurrencyRepository private constructor(context: Context) {

    /**
     * Cached carries the timestamp of the last successful fetch. Error means the fetch failed and
     * no cache entry was usable.
     */
    sealed class Result {
        data class Live(val rate: Double, val series: List<Double>, val updatedAt: Long) : Result()
        data class Cached(val rate: Double, val series: List<Double>, val updatedAt: Long) : Result()
        object Error : Result()
    }

    private val sp: SharedPreferences = context.applicationContext.getSharedPreferences("stp_fx", Context.MODE_PRIVATE)
    /**
     * A single thread runs fetches one at a time, in the order they were submitted.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private fun key(from: String, to: String) = "${from}_$to"

    /**
     * Returns null when the entry is missing or unparsable. Non-numeric series pieces are dropped.
     */
    private fun loadCache(from: String, to: String): Result.Cached? {
        val raw = sp.getString(key(from, to), null) ?: return null
        return runCatching {
            val o = JSONObject(raw)
            Result.Cached(
                o.getDouble("rate"),
                o.getString("series").split(",").mapNotNull { it.toDoubleOrNull() },
                o.getLong("ts"),
            )
        }.getOrNull()
    }

    /**
     * Stored under a key such as "EUR_USD" as {"rate":0.92,"series":"0.91,0.92","ts":...}, with
     * the series flattened to a comma-joined string.
     */
    private fun cache(from: String, to: String, rate: Double, series: List<Double>, ts: Long) {
        val o = JSONObject().apply {
            put("rate", rate); put("series", series.joinToString(",")); put("ts", ts)
        }
        sp.edit().putString(key(from, to), o.toString()).apply()
    }

    private fun httpGet(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000; requestMethod = "GET"
        }
        try {
            // Any non-200 status throws, so fetch falls back to the cache.
            if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }

    /**
     * Fetch the latest rate and the last 10 days of history. Calls back on the main
     * thread, or directly when [from] equals [to].
     */
    fun fetch(from: String, to: String, callback: (Result) -> Unit) {
        // Runs synchronously on the caller's thread with a flat rate of 1.0.
        if (from == to) { callback(Result.Live(1.0, listOf(1.0, 1.0), System.currentTimeMillis())); return }
        io.execute {
            try {
                val end = LocalDate.now()
                // The range is inclusive, so minusDays(9) covers ten calendar days ending today.
                val start = end.minusDays(9)
                val base = System.getProperty(BASE_URL_PROPERTY) ?: "https://api.frankfurter.app"
                val url = "$base/$start..$end?from=$from&to=$to"
                val rates = JSONObject(httpGet(url)).getJSONObject("rates")
                // Keys are ISO dates, so a string sort is chronological and last() is the newest
                // rate.
                val series = rates.keys().asSequence().sorted().toList()
                    .map { rates.getJSONObject(it).getDouble(to) }
                if (series.isEmpty()) error("empty series")
                val now = System.currentTimeMillis()
                cache(from, to, series.last(), series, now)
                main.post { callback(Result.Live(series.last(), series, now)) }
            } catch (e: Exception) {
                val cached = loadCache(from, to)
                main.post { callback(cached ?: Result.Error) }
            }
        }
    }

    companion object {
        /**
         * System property that points fetches at another server with Frankfurter's API (the local
         * rates server that runs and tests use, since they never reach the internet).
         */
        const val BASE_URL_PROPERTY = "smarttools.rates.url"

        @Volatile private var instance: CurrencyRepository? = null
        /**
         * Double-checked locking keeps one shared instance. It holds only the application context.
         */
        fun get(context: Context): CurrencyRepository = instance ?: synchronized(this) {
            instance ?: CurrencyRepository(context).also { instance = it }
        }
    }
}
