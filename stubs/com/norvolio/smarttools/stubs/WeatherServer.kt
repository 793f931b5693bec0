// Local stand-in for the Open-Meteo forecast API (api.open-meteo.com), so that runs and tests never
// reach the internet: a JDK HttpServer on 127.0.0.1 answering the forecast request with values
// worked out from the coordinates asked for. Point the app at it through
// OpenMeteoRepository.BASE_URL_PROPERTY.
package com.norvolio.smarttools.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Answers `GET /v1/forecast?latitude=…&longitude=…` with Open-Meteo's shape: `current`, `hourly`
 * (168 hours from today's midnight) and `daily` (7 days) blocks holding the fields the app asks
 * for. The weather is a plain model: warmer nearer the equator, a daily swing peaking at 15:00,
 * UV following the sun between 06:00 and 18:00. The time is the host's local time. Another path,
 * or a request without coordinates, gets 400 as the real server gives.
 */
class WeatherServer private constructor(private val server: HttpServer) {

    /** What to set OpenMeteoRepository.BASE_URL_PROPERTY to. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, body) = runCatching { answer(exchange) }
            .getOrElse { 400 to """{"error":true,"reason":"bad request"}""" }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Throws for anything it can't serve, which [handle] turns into a 400. */
    private fun answer(exchange: HttpExchange): Pair<Int, String> {
        require(exchange.requestURI.path == "/v1/forecast")
        val query = exchange.requestURI.query.orEmpty().split("&")
            .filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }
        val lat = query.getValue("latitude").toDouble()
        val lng = query.getValue("longitude").toDouble()
        require(lat in -90.0..90.0 && lng in -180.0..180.0)

        val now = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS)
        val today = now.toLocalDate()
        val hours = (0 until 168).map { today.atStartOfDay().plusHours(it.toLong()) }
        val days = (0 until 7).map { today.plusDays(it.toLong()) }
        val code = code(lat, lng)

        fun list(values: List<Any>) = values.joinToString(",", "[", "]") { if (it is String) "\"$it\"" else "$it" }
        val current = """{"time":"$now","temperature_2m":${temperature(lat, now)},""" +
            """"relative_humidity_2m":${humidity(lat, now)},"apparent_temperature":${temperature(lat, now) - 1.5},""" +
            """"weather_code":$code,"wind_speed_10m":${windKmh(lat, lng)},"wind_direction_10m":${windDirection(lng)}}"""
        val hourly = """{"time":${list(hours.map { it.toString() })},""" +
            """"temperature_2m":${list(hours.map { temperature(lat, it) })},""" +
            """"relative_humidity_2m":${list(hours.map { humidity(lat, it) })},""" +
            """"weather_code":${list(hours.map { code })},""" +
            """"visibility":${list(hours.map { 20000.0 })},""" +
            """"uv_index":${list(hours.map { uv(lat, it) })}}"""
        val daily = """{"time":${list(days.map { it.toString() })},""" +
            """"weather_code":${list(days.map { code })},""" +
            """"temperature_2m_max":${list(days.map { temperature(lat, it.atTime(15, 0)) })},""" +
            """"temperature_2m_min":${list(days.map { temperature(lat, it.atTime(3, 0)) })},""" +
            """"uv_index_max":${list(days.map { uv(lat, it.atTime(12, 0)) })},""" +
            """"sunrise":${list(days.map { it.atTime(6, 0).toString() })},""" +
            """"sunset":${list(days.map { it.atTime(18, 0).toString() })}}"""
        return 200 to """{"latitude":$lat,"longitude":$lng,"current":$current,"hourly":$hourly,"daily":$daily}"""
    }

    companion object {
        /** Starts a server on a free port of the loopback address. */
        fun start(): WeatherServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            return WeatherServer(server).also {
                server.createContext("/") { exchange -> it.handle(exchange) }
                server.start()
            }
        }

        /** °C, one decimal: 30 at the equator falling 0.5 a degree of latitude, ±4 over the day. */
        fun temperature(lat: Double, at: LocalDateTime): Double {
            val swing = 4 * cos((at.hour - 15) / 24.0 * 2 * Math.PI)
            return ((30 - abs(lat) * 0.5 + swing) * 10).roundToInt() / 10.0
        }

        /** Relative humidity in %, highest before dawn when the air is coolest. */
        fun humidity(lat: Double, at: LocalDateTime): Int =
            (60 + abs(lat) * 0.2 - 15 * cos((at.hour - 15) / 24.0 * 2 * Math.PI)).roundToInt().coerceIn(5, 100)

        /** UV index, one decimal: 0 at night, up to 11 at noon on the equator. */
        fun uv(lat: Double, at: LocalDateTime): Double {
            val sun = max(0.0, cos((at.hour - 12) / 12.0 * Math.PI))
            return ((11 * cos(Math.toRadians(lat)) * sun) * 10).roundToInt() / 10.0
        }

        /** One WMO code for the place: clear, partly cloudy, overcast or rain by the coordinates. */
        fun code(lat: Double, lng: Double): Int =
            listOf(0, 2, 3, 61)[Math.floorMod((lat + lng).roundToInt(), 4)]

        fun windKmh(lat: Double, lng: Double): Double = (5 + Math.floorMod((lat * lng).roundToInt(), 25)).toDouble()

        fun windDirection(lng: Double): Int = Math.floorMod(lng.roundToInt() * 7, 360)
    }
}
