// Local stand-in for a network speed-test server, so that runs and tests never reach the internet:
// a JDK HttpServer on 127.0.0.1 that answers the three requests of HttpSpeedTestClient. Point the
// app at it through HttpSpeedTestClient.BASE_URL_PROPERTY.
package com.norvolio.smarttools.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/**
 * `GET /ping` answers "pong" at once; `GET /download?bytes=N` sends N bytes; `POST /upload` reads
 * the body and answers how many bytes came. Every answer names the server and the network it is
 * on in the headers `X-Server` and `X-Isp`. Another path gets 404.
 */
class SpeedTestServer private constructor(private val server: HttpServer) {

    /** What to set HttpSpeedTestClient.BASE_URL_PROPERTY to. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) = exchange.use {
        it.responseHeaders.add("X-Server", NAME)
        it.responseHeaders.add("X-Isp", ISP)
        when (it.requestURI.path) {
            "/ping" -> send(it, "pong".toByteArray())
            "/download" -> {
                val size = it.requestURI.query.orEmpty().substringAfter("bytes=", "").substringBefore('&').toLongOrNull() ?: 0L
                it.sendResponseHeaders(200, size)
                val chunk = ByteArray(CHUNK) { i -> (i * 31).toByte() }
                it.responseBody.use { out ->
                    var left = size
                    while (left > 0) {
                        val n = minOf(left, CHUNK.toLong()).toInt()
                        out.write(chunk, 0, n)
                        left -= n
                    }
                }
            }
            "/upload" -> {
                var count = 0L
                val buffer = ByteArray(CHUNK)
                it.requestBody.use { input -> while (true) { val n = input.read(buffer); if (n < 0) break; count += n } }
                send(it, count.toString().toByteArray())
            }
            else -> { it.sendResponseHeaders(404, -1) }
        }
    }

    private fun send(exchange: HttpExchange, body: ByteArray) {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        const val NAME = "Local test server"
        const val ISP = "Loopback"
        private const val CHUNK = 64 * 1024

        /** Starts a server on a free port of the loopback address. */
        fun start(): SpeedTestServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "speed-test-server").apply { isDaemon = true } }
            return SpeedTestServer(server).also {
                server.createContext("/") { exchange -> it.handle(exchange) }
                server.start()
            }
        }
    }
}
