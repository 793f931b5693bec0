// Local stand-in for the Frankfurter exchange-rate API (api.frankfurter.app), so that runs and
// tests never reach the internet: a JDK HttpServer on 127.0.0.1 that serves rates worked out from
// its own small table. Point the app at it through CurrencyRepository.BASE_URL_PROPERTY.
package com.norvolio.smarttools.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.math.MathContext
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate

/**
 * Answers Frankfurter's time-series request, `GET /<start>..<end>?from=X&to=Y`, with
 * `{"amount":1.0,"base":X,"start_date":…,"end_date":…,"rates":{"<date>":{"Y":rate},…}}`, one entry
 * for every date of the range. Rates come from a fixed table of euro rates, moved a little each day
 * so that a history has a shape, and crossed through the euro for any other pair. An unknown
 * currency or another path gets 404, as the real server does.
 */
class RatesServer private constructor(private val server: HttpServer) {

    /** What to set CurrencyRepository.BASE_URL_PROPERTY to. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, body) = runCatching { answer(exchange) }.getOrElse { 404 to """{"message":"not found"}""" }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Throws for anything it can't serve, which [handle] turns into a 404. */
    private fun answer(exchange: HttpExchange): Pair<Int, String> {
        val (startText, endText) = exchange.requestURI.path.removePrefix("/").split("..")
        val start = LocalDate.parse(startText)
        val end = LocalDate.parse(endText)
        val query = exchange.requestURI.query.orEmpty().split("&")
            .filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }
        val from = query["from"] ?: "EUR"
        // Frankfurter takes a comma-separated list of targets; without one it gives every currency.
        val targets = query["to"]?.split(",") ?: EURO_RATES.keys.filter { it != from }
        require(from in EURO_RATES && targets.all { it in EURO_RATES })

        val days = generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }
        val rates = days.joinToString(",") { date ->
            "\"$date\":{" + targets.joinToString(",") { "\"$it\":${rate(from, it, date)}" } + "}"
        }
        return 200 to """{"amount":1.0,"base":"$from","start_date":"$start","end_date":"$end","rates":{$rates}}"""
    }

    companion object {
        /** Units of each currency per euro, near real rates; the server moves them a little by day. */
        private val EURO_RATES = mapOf(
            "EUR" to 1.0, "USD" to 1.08, "GBP" to 0.85, "INR" to 90.2, "JPY" to 162.0,
            "AUD" to 1.64, "CAD" to 1.47, "SGD" to 1.45, "CHF" to 0.96, "CNY" to 7.8,
        )

        /** Starts a server on a free port of the loopback address. */
        fun start(): RatesServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            return RatesServer(server).also {
                server.createContext("/") { exchange -> it.handle(exchange) }
                server.start()
            }
        }

        /**
         * Units of [to] for one [from] on [date], as the server serves it (6 significant digits,
         * as Frankfurter gives about that many).
         */
        fun rate(from: String, to: String, date: LocalDate): Double {
            val cross = perEuro(to, date) / perEuro(from, date)
            return BigDecimal(cross).round(MathContext(6)).toDouble()
        }

        /**
         * The table's rate moved by -0.3% to +0.3% in steps of 0.1%, by the date and the code, so
         * every day is the same on every run and currencies don't all move together.
         */
        private fun perEuro(code: String, date: LocalDate): Double {
            if (code == "EUR") return 1.0
            val step = Math.floorMod(date.toEpochDay() + code.hashCode(), 7L) - 3
            return EURO_RATES.getValue(code) * (1 + step * 0.001)
        }
    }
}
