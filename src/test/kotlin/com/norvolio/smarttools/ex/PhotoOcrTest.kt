/*
 * Runs PhotoOcr on a missing file and on a blank image, and expects no text from either. read()
 * turns the callback API into a blocking call for the test.
 */
package com.norvolio.smarttools.ex

import android.os.Looper
import com.norvolio.smarttools.util.PhotoOcr
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Receipt text comes from the text-recognition stand-in, which runs Debian's tesseract. */
@RunWith(RobolectricTestRunner::class)
class PhotoOcrTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun read(path: String): PhotoOcr.Outcome {
        var outcome: PhotoOcr.Outcome? = null
        PhotoOcr.read(app, path) { outcome = it }
        // Polls up to 300 times at 100 ms, about 30 seconds, idling the main looper each round so
        // a result posted there gets delivered. A result arriving before the first sleep ends the
        // loop at once. A callback that never comes makes the !! below fail.
        for (i in 0 until 300) {
            if (outcome != null) break
            Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle()
        }
        return outcome!!
    }

    @Test
    fun missingPhotoReadsAsNoText() {
        assertEquals(PhotoOcr.Outcome.None, read(File(app.cacheDir, "none.jpg").path))
    }

    @Test
    fun blankPhotoHasNoText() {
        val blank = File(app.cacheDir, "blank.png")
        // Copies the blank image from test resources into the cache, so PhotoOcr is given a plain
        // file path.
        javaClass.getResourceAsStream("/ex/blank.png")!!.use { it.copyTo(blank.outputStream()) }
        assertEquals(PhotoOcr.Outcome.None, read(blank.path))
    }
}
