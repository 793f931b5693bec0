// Part of the media3 stand-in (stubs/androidx/media3): androidx.media3 is not served by the
// package registries this project reaches, and its Transformer drives the device's codecs, which
// no host here has. The stand-in really edits audio, for uncompressed sources: it reads a 16-bit
// PCM WAV file, cuts the clipped stretch, runs the audio processors, and writes the result as a
// WAV file (there is no AAC encoder, so the requested audio MIME type is not honoured). Other
// sources fail the export as an unsupported format does in media3.
package androidx.media3.transformer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** What was exported: the media items of one export. */
class Composition internal constructor(val items: List<EditedMediaItem>)

/** The outcome of an export: the written file's length and duration. */
class ExportResult internal constructor(val fileSizeBytes: Long, val durationMs: Long)

/** Why an export failed. */
class ExportException internal constructor(message: String, cause: Throwable?) : Exception(message, cause)

/**
 * Exports edited media to a file. As in media3, [start] is called on a looper thread and the
 * listeners are called back on that looper; the stand-in does the work at once and posts the result.
 */
class Transformer private constructor(
    private val context: Context,
    private val listeners: List<Listener>,
) {

    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult) {}
        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
    }

    class Builder(context: Context) {
        private val context = context.applicationContext
        private val listeners = mutableListOf<Listener>()
        fun setAudioMimeType(audioMimeType: String) = this
        fun addListener(listener: Listener) = apply { listeners += listener }
        fun build() = Transformer(context, listeners.toList())
    }

    fun start(editedMediaItem: EditedMediaItem, path: String) {
        val composition = Composition(listOf(editedMediaItem))
        val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        try {
            val result = export(editedMediaItem, File(path))
            handler.post { listeners.forEach { it.onCompleted(composition, result) } }
        } catch (e: Exception) {
            val failure = ExportException(e.message ?: "export failed", e)
            handler.post { listeners.forEach { it.onError(composition, ExportResult(0, 0), failure) } }
        }
    }

    private fun export(item: EditedMediaItem, output: File): ExportResult {
        val wav = context.contentResolver.openInputStream(item.mediaItem.uri)?.use { Wav.read(it.readBytes()) }
            ?: throw IOException("cannot open ${item.mediaItem.uri}")
        val clipping = item.mediaItem.clippingConfiguration
        val frames = wav.samples.size / wav.channels
        val first = (clipping.startPositionMs * wav.sampleRate / 1000).coerceIn(0, frames.toLong()).toInt()
        val last = if (clipping.endPositionMs == MediaItem.C_TIME_END_OF_SOURCE) frames
            else (clipping.endPositionMs * wav.sampleRate / 1000).coerceIn(first.toLong(), frames.toLong()).toInt()
        var samples = wav.samples.copyOfRange(first * wav.channels, last * wav.channels)
        for (processor in item.effects.audioProcessors) samples = processor.process(samples, wav.channels)
        output.writeBytes(Wav(wav.sampleRate, wav.channels, samples).bytes())
        return ExportResult(output.length(), samples.size / wav.channels * 1000L / wav.sampleRate)
    }
}

/** 16-bit PCM audio in a RIFF WAVE file. */
internal class Wav(val sampleRate: Int, val channels: Int, val samples: ShortArray) {

    fun bytes(): ByteArray {
        val data = samples.size * 2
        val buffer = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
            .putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
        buffer.put("data".toByteArray()).putInt(data)
        samples.forEach { buffer.putShort(it) }
        return buffer.array()
    }

    companion object {
        fun read(bytes: ByteArray): Wav {
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            fun tag(): String = String(ByteArray(4).also { buffer.get(it) }, Charsets.US_ASCII)
            if (bytes.size < 12 || tag() != "RIFF") throw IOException("unsupported format: not a WAV file")
            buffer.int
            if (tag() != "WAVE") throw IOException("unsupported format: not a WAV file")
            var channels = 0
            var sampleRate = 0
            var bits = 0
            while (buffer.remaining() >= 8) {
                val id = tag()
                val size = buffer.int
                val next = buffer.position() + size + (size and 1)
                when (id) {
                    "fmt " -> {
                        if (buffer.short.toInt() != 1) throw IOException("unsupported format: compressed WAV")
                        channels = buffer.short.toInt(); sampleRate = buffer.int; buffer.int; buffer.short; bits = buffer.short.toInt()
                    }
                    "data" -> {
                        if (bits != 16 || channels <= 0) throw IOException("unsupported format: $bits-bit audio")
                        val samples = ShortArray(minOf(size, buffer.remaining()) / 2) { buffer.short }
                        return Wav(sampleRate, channels, samples)
                    }
                }
                if (next > bytes.size) break
                buffer.position(next)
            }
            throw IOException("unsupported format: no audio data")
        }
    }
}
