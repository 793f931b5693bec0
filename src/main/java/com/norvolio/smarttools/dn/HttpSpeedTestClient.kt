package com.norvolio.smarttools.dn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs

/**
 * [SpeedTestClient] over HTTP against the speed-test server that the setting [BASE_URL_PROPERTY]
 * names: [PINGS] requests of `GET /ping` time the round trip (ping is their mean, jitter the mean
 * change from one to the next), `GET /download?bytes=N` times [DOWNLOAD_BYTES] coming in and
 * `POST /upload` times [UPLOAD_BYTES] going out. The server names itself and its network in the
 * `X-Server` and `X-Isp` headers. Progress comes on the worker thread the test runs on.
 */
class HttpSpeedTestClient(context: Context, private val baseUrl: String? = System.getProperty(BASE_URL_PROPERTY)) : SpeedTestClient {

    private val connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java)

    /** Throws IllegalStateException without a server, IOException when the server can't be reached. */
    override suspend fun run(onProgress: (Double, Double, SpeedTestClient.Phase) -> Unit): SpeedResult = withContext(Dispatchers.IO) {
        val base = baseUrl?.trimEnd('/') ?: throw IllegalStateException("No speed-test server is set")
        var server = ""
        var isp = ""
        val pings = (1..PINGS).map { i ->
            val started = System.nanoTime()
            val connection = open("$base/ping")
            connection.inputStream.use { it.readBytes() }
            val ms = (System.nanoTime() - started) / 1_000_000.0
            server = connection.getHeaderField("X-Server") ?: URL(base).host
            isp = connection.getHeaderField("X-Isp").orEmpty()
            connection.disconnect()
            onProgress(ms, i.toDouble() / PINGS, SpeedTestClient.Phase.PING)
            ms
        }
        val download = timed(DOWNLOAD_BYTES, SpeedTestClient.Phase.DOWNLOAD, onProgress) { report ->
            val connection = open("$base/download?bytes=$DOWNLOAD_BYTES")
            connection.inputStream.use { input ->
                val buffer = ByteArray(CHUNK)
                var got = 0L
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    got += n
                    report(got)
                }
                if (got < DOWNLOAD_BYTES) throw IOException("Download ended early")
            }
            connection.disconnect()
        }
        val upload = timed(UPLOAD_BYTES, SpeedTestClient.Phase.UPLOAD, onProgress) { report ->
            val connection = open("$base/upload").apply {
                requestMethod = "POST"
                doOutput = true
                setFixedLengthStreamingMode(UPLOAD_BYTES)
            }
            connection.outputStream.use { out ->
                val chunk = ByteArray(CHUNK)
                var sent = 0L
                while (sent < UPLOAD_BYTES) {
                    val n = minOf(CHUNK.toLong(), UPLOAD_BYTES - sent).toInt()
                    out.write(chunk, 0, n)
                    sent += n
                    report(sent)
                }
            }
            val code = connection.responseCode
            if (code != 200) {
                connection.disconnect()
                throw IOException("Upload refused: $code")
            }
            connection.inputStream.use { it.readBytes() }
            connection.disconnect()
        }
        SpeedResult(download, upload, pings.average().toInt(), jitter(pings).toInt(), server, isp, connectionType())
    }

    /** Runs [transfer] of [bytes], reporting the speed so far as it goes; returns the speed in Mbps. */
    private inline fun timed(
        bytes: Long,
        phase: SpeedTestClient.Phase,
        crossinline onProgress: (Double, Double, SpeedTestClient.Phase) -> Unit,
        transfer: ((Long) -> Unit) -> Unit,
    ): Double {
        val started = System.nanoTime()
        var lastReport = 0L
        transfer { done ->
            val now = System.nanoTime()
            // A report every 50 ms is enough for the gauge to move smoothly.
            if (now - lastReport > 50_000_000L || done == bytes) {
                lastReport = now
                onProgress(mbps(done, now - started), done.toDouble() / bytes, phase)
            }
        }
        return mbps(bytes, System.nanoTime() - started)
    }

    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = TIMEOUT_MS
        readTimeout = TIMEOUT_MS
        useCaches = false
    }

    private fun connectionType(): String {
        val capabilities = runCatching { connectivity?.getNetworkCapabilities(connectivity.activeNetwork) }.getOrNull()
            ?: return "Unknown"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile data"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "Unknown"
        }
    }

    companion object {
        /** System property naming the speed-test server's base URL; the code names none of its own. */
        const val BASE_URL_PROPERTY = "smarttools.speedtest.url"
        const val PINGS = 5
        const val DOWNLOAD_BYTES = 8L * 1024 * 1024
        const val UPLOAD_BYTES = 4L * 1024 * 1024
        private const val CHUNK = 64 * 1024
        private const val TIMEOUT_MS = 10_000

        /** Megabits a second for [bytes] in [nanos]; 0 when no time has passed. */
        fun mbps(bytes: Long, nanos: Long): Double = if (nanos <= 0) 0.0 else bytes * 8.0 / (nanos / 1e9) / 1e6

        /** The mean change between one ping and the next; 0 for fewer than two. */
        fun jitter(pings: List<Double>): Double =
            if (pings.size < 2) 0.0 else pings.zipWithNext { a, b -> abs(b - a) }.average()
    }
}
