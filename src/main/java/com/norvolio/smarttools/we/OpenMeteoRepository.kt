/*
 * Supplies a weather forecast for a coordinate pair, either from a JSON payload kept in
 * SharedPreferences or from a fresh HTTP request to the forecast service. load first asks cached()
 * for the stored payload. It returns that payload when it is recent and close to the requested
 * spot. Otherwise fetch runs on a background thread, and the result is posted to the main thread.
 * There parse turns the JSON into a WxForecast, and the raw body, coordinates and timestamp are
 * saved for later calls. parse slices the hourly arrays from the current hour and hands them to
 * small extractor helpers. A single instance per process comes from get.
 */
package com.norvolio.smarttools.we

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.norvolio.smarttools.util.formatHourLabel
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

/**
 * Fetches current + hourly + daily forecast from Open-Meteo and caches the raw payload in
 * SharedPreferences, falling back to it when the service can't be reached.
 */
class OpenMeteoRepository private constructor(private val appCtx: Context) : WeatherProvider {

    /**
     * Results are posted through this handler, so onResult and the preferences write both run on
     * the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The preferences object is looked up on each access rather than held in a field; the "json",
     * "lat", "lng" and "at" keys written in load are the ones read back by cached.
     */
    private val prefs: SharedPreferences get() = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns null when nothing is stored or when the stored payload fails to parse, because
     * runCatching swallows any JSON exception.
     */
    override fun cached(): WxForecast? {
        val json = prefs.getString("json", null) ?: return null
        // Coordinates are stored as raw double bits in longs, since SharedPreferences has no
        // double type; this reverses doubleToRawLongBits in load.
        val lat = java.lang.Double.longBitsToDouble(prefs.getLong("lat", 0L))
        val lng = java.lang.Double.longBitsToDouble(prefs.getLong("lng", 0L))
        val at = prefs.getLong("at", 0L)
        return runCatching { parse(JSONObject(json), lat, lng, at, fromCache = true) }.getOrNull()
    }

    /**
     * onResult is called exactly once: synchronously when the cache is fresh, otherwise later on
     * the main thread from either the success or the failure branch.
     */
    override fun load(lat: Double, lng: Double, forceRefresh: Boolean, onResult: (WxForecast?, String?) -> Unit) {
        val cached = cached()
        // Fresh means younger than FRESH_MS and within 0.1 degree on both axes; for example, a
        // cache at latitude 51.50 serves a request for 51.58 but not one for 51.62.
        val fresh = cached != null &&
            System.currentTimeMillis() - cached.updatedAtMillis < FRESH_MS &&
            abs(cached.lat - lat) < 0.1 && abs(cached.lng - lng) < 0.1
        if (!forceRefresh && fresh) { onResult(cached, null); return }

        // Network I/O can't run on the main thread, so each refresh starts a new plain thread for
        // fetch.
        Thread {
            val result = runCatching { fetch(lat, lng) }
            main.post {
                result.onSuccess { json ->
                    val now = System.currentTimeMillis()
                    // Only a payload that parses is written, so a malformed response never
                    // overwrites a good stored one.
                    val fc = runCatching { parse(json, lat, lng, now, fromCache = false) }.getOrNull()?.also {
                        prefs.edit()
                            .putString("json", json.toString())
                            .putLong("lat", java.lang.Double.doubleToRawLongBits(lat))
                            .putLong("lng", java.lang.Double.doubleToRawLongBits(lng))
                            .putLong("at", now)
                            .apply()
                    }
                    // If the response can't be parsed, the earlier cached forecast, which may be
                    // null, is returned with an error message.
                    if (fc != null) onResult(fc, null)
                    else onResult(cached, "Couldn't read the forecast")
                }.onFailure {
                    // Any exception from fetch ends here, including the error thrown for a non-2xx
                    // status.
                    if (cached != null) onResult(cached, "Offline — showing last update")
                    else onResult(null, "Couldn't reach the weather service. Check your connection.")
                }
            }
        }.start()
    }

    private fun fetch(lat: Double, lng: Double): JSONObject {
        // Runs and tests point this at a local stand-in (stubs/…/WeatherServer.kt) through the property.
        val base = System.getProperty(BASE_URL_PROPERTY) ?: "https://api.open-meteo.com"
        // timezone=auto makes the service return times local to the location, and the current-hour
        // matching in parse relies on this.
        val url = "$base/v1/forecast?latitude=$lat&longitude=$lng" +
            "&current=temperature_2m,relative_humidity_2m,apparent_temperature,weather_code," +
            "wind_speed_10m,wind_direction_10m" +
            "&hourly=temperature_2m,relative_humidity_2m,weather_code,visibility,uv_index" +
            "&daily=weather_code,temperature_2m_max,temperature_2m_min,uv_index_max,sunrise,sunset" +
            "&timezone=auto&forecast_days=7&wind_speed_unit=kmh"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // Both timeouts are 10 seconds, so a stalled request becomes a failure in load instead
            // of blocking the thread indefinitely.
            connectTimeout = 10_000; readTimeout = 10_000; requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        try {
            // error throws an IllegalStateException, which runCatching in load turns into the
            // onFailure branch.
            if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            return JSONObject(body)
        } finally { conn.disconnect() }
    }

    /**
     * Any missing required key throws a JSONException; both callers wrap this call in runCatching.
     */
    private fun parse(o: JSONObject, lat: Double, lng: Double, updatedAt: Long, fromCache: Boolean): WxForecast {
        val cur = o.getJSONObject("current")
        val hourly = o.getJSONObject("hourly")
        val daily = o.getJSONObject("daily")

        val hTime = hourly.getJSONArray("time"); val hTemp = hourly.getJSONArray("temperature_2m")
        val hCode = hourly.getJSONArray("weather_code")
        val hVis = hourly.getJSONArray("visibility")
        val hUv = hourly.getJSONArray("uv_index")
        // Index of the current hour within the hourly arrays.
        val nowKey = cur.getString("time").take(13) // "yyyy-MM-ddTHH"
        var startIdx = 0
        // Matches on the first 13 characters, so a current time of …T14:15 selects the hourly
        // entry …T14:00; with no match startIdx stays 0.
        for (i in 0 until hTime.length()) if (hTime.getString(i).take(13) == nowKey) { startIdx = i; break }

        val dMax = daily.getJSONArray("temperature_2m_max"); val dMin = daily.getJSONArray("temperature_2m_min")

        // UV and visibility come from the hourly slot at startIdx, and visibility is divided from
        // metres into km (24140 becomes 24.14); hi and lo fall back to the current temperature
        // when the daily arrays are empty.
        val current = WxCurrent(
            tempC = cur.getDouble("temperature_2m"),
            feelsC = cur.getDouble("apparent_temperature"),
            code = cur.getInt("weather_code"),
            windKmh = cur.getDouble("wind_speed_10m"),
            windDir = cur.optInt("wind_direction_10m", 0),
            humidity = cur.getDouble("relative_humidity_2m").toInt(),
            uv = hUv.optDouble(startIdx, 0.0),
            visibilityKm = hVis.optDouble(startIdx, 0.0) / 1000.0,
            hiC = dMax.optDouble(0, cur.getDouble("temperature_2m")),
            loC = dMin.optDouble(0, cur.getDouble("temperature_2m"))
        )

        val hours = ArrayList<WxHour>()
        var i = startIdx
        // Keeps at most 12 hours starting at the current one, which is labelled "Now" and flagged
        // isNow.
        while (i < hTime.length() && hours.size < 12) {
            val label = if (i == startIdx) "Now" else hourLabel(hTime.getString(i))
            hours.add(WxHour(label, hTemp.getDouble(i), hCode.getInt(i), isNow = i == startIdx))
            i++
        }

        val dTime = daily.getJSONArray("time"); val dCode = daily.getJSONArray("weather_code")
        val dUv = daily.getJSONArray("uv_index_max")
        val days = ArrayList<WxDay>()
        // Adds one entry per daily slot, and the first is labelled "Today".
        for (d in 0 until dTime.length()) {
            val label = if (d == 0) "Today" else dayLabel(dTime.getString(d))
            days.add(WxDay(label, dCode.getInt(d), dMax.getDouble(d), dMin.getDouble(d), dUv.optDouble(d, 0.0)))
        }

        val humidity = extractHumidity(hourly, startIdx)
        val uvHours = extractUvHours(hourly, startIdx)
        val sunset = extractSunset(daily)
        val (peakUvTime, peakUv) = extractPeakUv(cur, hourly)

        return WxForecast(lat, lng, current, hours, days, updatedAt, fromCache,
            humidity,
            uvHours,
            sunset,
            peakUvTime,
            peakUv)
    }

    /**
     * Characters 11 and 12 hold the hour, so "…T09:00" passes 9 to the formatter.
     */
    private fun hourLabel(iso: String): String =
        formatHourLabel(appCtx, iso.substring(11, 13).toInt())

    /**
     * If the date doesn't parse, the label falls back to its last two characters, the day of the
     * month.
     */
    private fun dayLabel(iso: String): String = runCatching {
        LocalDate.parse(iso).dayOfWeek
            .getDisplayName(TextStyle.SHORT, Locale.getDefault())
    }.getOrElse { iso.takeLast(2) }

    /**
     * Returns up to 24 values from the current hour, truncated to Int, or an empty list when the
     * array is absent.
     */
    private fun extractHumidity(hourly: JSONObject, startIdx: Int): List<Int> {
        val arr = hourly.optJSONArray("relative_humidity_2m") ?: return emptyList()
        val out = ArrayList<Int>()
        var i = startIdx
        while (i < arr.length() && out.size < 24) { out.add(arr.getDouble(i).toInt()); i++ }
        return out
    }

    private fun extractUvHours(hourly: JSONObject, startIdx: Int): List<Pair<String, Double>> {
        val hTime = hourly.getJSONArray("time")
        val hUv = hourly.getJSONArray("uv_index")
        val out = ArrayList<Pair<String, Double>>()
        var i = startIdx
        while (i < hTime.length() && out.size < 12) {
            val label = if (i == startIdx) "Now" else hourLabel(hTime.getString(i))
            out.add(label to hUv.optDouble(i, 0.0)); i++
        }
        return out
    }

    private fun extractSunset(daily: JSONObject): String? = daily.optJSONArray("sunset")?.optString(0)

    /**
     * Scans every hour on the current date and keeps the first strictly higher UV, so with 3.1 at
     * 12:00 and 3.1 at 13:00 the 12:00 entry wins; if no hour matches, the time is null and the
     * value is 0.
     */
    private fun extractPeakUv(cur: JSONObject, hourly: JSONObject): Pair<String?, Double> {
        val hTime = hourly.getJSONArray("time")
        val hUv = hourly.getJSONArray("uv_index")
        val currentDate = cur.getString("time").take(10)
        var maxUv = -1.0; var maxTime: String? = null
        for (i in 0 until hTime.length()) {
            // only consider hours on the current date
            val t = hTime.getString(i)
            if (t.take(10) == currentDate) {
                val uv = hUv.optDouble(i, 0.0)
                if (uv > maxUv) { maxUv = uv; maxTime = hTime.getString(i) }
            }
        }
        return maxTime to maxUv.coerceAtLeast(0.0)
    }

    companion object {
        private const val PREFS = "stp_weather"
        /**
         * 20 minutes, which is 1,200,000 ms.
         */
        private const val FRESH_MS = 20 * 60_000L

        /** System property naming the forecast server's base URL, for a local stand-in. */
        const val BASE_URL_PROPERTY = "smarttools.weather.url"

        @Volatile private var inst: OpenMeteoRepository? = null
        fun get(ctx: Context): OpenMeteoRepository =
            inst ?: synchronized(this) { inst ?: OpenMeteoRepository(ctx.applicationContext).also { inst = it } }
    }
}
