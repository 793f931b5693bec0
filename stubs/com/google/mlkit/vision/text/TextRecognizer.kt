// Stand-in for ML Kit's TextRecognizer: runs Debian's `tesseract` command on the image file, so
// text is really read (packages tesseract-ocr and tesseract-ocr-eng).
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Reads English text from images. As with ML Kit, [process] works off the main thread and its
 * task's listeners are called on the main thread. The task fails when `tesseract` is missing,
 * fails or runs longer than a minute.
 */
class TextRecognizer internal constructor() : Closeable {

    fun process(image: InputImage): Task<Text> {
        val result = TaskCompletionSource<Text>()
        worker.execute {
            try {
                result.setResult(Text(tesseract(image)))
            } catch (e: Exception) {
                result.setException(e)
            }
        }
        return result.task
    }

    /** Nothing is held between calls. */
    override fun close() {}

    private fun tesseract(image: InputImage): String {
        // "stdout" as the output base makes tesseract print the text instead of writing a file;
        // it goes to a temporary file so the wait below can time out. Progress notes go to
        // stderr and are dropped. One OpenMP thread: with one per core, tesseract's threads spin
        // against the app's own and a one-page read takes minutes instead of a second.
        val out = File.createTempFile("ocr", ".txt")
        try {
            val process = ProcessBuilder("tesseract", image.file.absolutePath, "stdout", "-l", "eng")
                .redirectOutput(out)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .apply { environment()["OMP_THREAD_LIMIT"] = "1" }
                .start()
            if (!process.waitFor(1, TimeUnit.MINUTES)) {
                process.destroy()
                throw IOException("tesseract took too long")
            }
            if (process.exitValue() != 0) throw IOException("tesseract failed (${process.exitValue()})")
            return out.readText().trim()
        } finally {
            out.delete()
        }
    }

    private companion object {
        /** One reader thread at a time, as ML Kit runs one recognition after another. */
        val worker = Executors.newSingleThreadExecutor { Thread(it, "text-recognition").apply { isDaemon = true } }
    }
}
