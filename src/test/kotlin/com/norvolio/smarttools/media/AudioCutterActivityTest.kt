/*
 * Checks the audio cutter end to end under Robolectric. choose() registers a duration for the
 * file's URI with the shadow metadata reader, taps the choose button and answers the picker with
 * that URI. The start and end fields then take seconds, and export() taps export and drains the
 * main looper so the outcome is visible. The tests cut 1.5 seconds from a 4-second tone and share
 * it, drag the end handle, refuse a reversed range, and fail on bytes no exporter can read.
 */
package com.norvolio.smarttools.media

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.ex.tap
import com.norvolio.smarttools.field
import com.norvolio.smarttools.fp.forgetFileProviderFolders
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.AudioCutterActivity
import com.norvolio.smarttools.view.AudioTrimView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Cutting a clip out of a recording through the media3 stand-in, and sharing it. */
@RunWith(RobolectricTestRunner::class)
class AudioCutterActivityTest {

    /**
     * Built on first use; JUnit makes a new test instance per test, so each test gets its own
     * activity.
     */
    private val activity by lazy { Robolectric.buildActivity(AudioCutterActivity::class.java).setup().get() }
    private val root get() = activity.window.decorView
    private val clip get() = File(activity.cacheDir, "smart_tools_clip.m4a")

    @Before fun freshShareFolders() = forgetFileProviderFolders()

    /** Picks [file] as the audio; its length is what the device's metadata reader would report. */
    private fun choose(file: File, durationMs: Long) {
        val uri = Uri.fromFile(file)
        // Must run before the pick, since the shadow reader only reports what was added for this
        // data source; the length comes from durationMs, not from the file.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
        root.tap(activity.getString(R.string.action_choose_audio))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun export() {
        root.tap(activity.getString(R.string.action_export_trimmed_clip))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aStretchOfARecordingIsExportedAndShared() {
        choose(writeToneWav(File(activity.cacheDir, "talk.wav"), 4.0), 4000)
        root.field(activity.getString(R.string.label_start)).setText("1")
        root.field(activity.getString(R.string.label_end)).setText("2.5")
        export()

        assertTrue(root.shows(activity.getString(R.string.section_exported_audio).uppercase()))
        // End 2.5 minus start 1 gives 1.5 seconds, so the clip must hold 1.5 × WAV_RATE frames,
        // truncated to Int.
        assertEquals((1.5 * WAV_RATE).toInt(), wavFrames(clip))
        root.tap(activity.getString(R.string.action_share_exported_clip))
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("${activity.packageName}.fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
    }

    @Test
    fun draggingTheEndHandleSetsTheEndField() {
        choose(writeToneWav(File(activity.cacheDir, "talk.wav"), 4.0), 4000)
        val trim = root.descendants().filterIsInstance<AudioTrimView>().single()
        // Gives the view a 1000 × 200 size so the touch coordinates below have a width to measure
        // against.
        trim.layout(0, 0, 1000, 200)
        val now = SystemClock.uptimeMillis()
        // From the end handle at the right edge to the middle of the strip.
        trim.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, trim.width - 30f, 100f, 0))
        // Halfway along a strip covering the 4-second recording: 500 of 1000 pixels, expected to
        // read 2.0 seconds within 0.01.
        trim.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, trim.width / 2f, 100f, 0))
        trim.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, trim.width / 2f, 100f, 0))
        assertEquals("2.0", root.field(activity.getString(R.string.label_end)).text.toString())
        assertEquals(2f, trim.endSec, 0.01f)
    }

    @Test
    fun anEndBeforeTheStartIsRefused() {
        choose(writeToneWav(File(activity.cacheDir, "talk.wav"), 4.0), 4000)
        root.field(activity.getString(R.string.label_start)).setText("3")
        root.field(activity.getString(R.string.label_end)).setText("2")
        export()
        assertEquals(activity.getString(R.string.error_end_after_start), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFileTheExporterCannotReadFails() {
        // Filler bytes in no audio format; the reported 60-second length lets the pick succeed, so
        // only the export fails.
        choose(File(activity.cacheDir, "song.mp3").apply { writeBytes(ByteArray(512) { 0x55 }) }, 60_000)
        export()
        assertEquals(activity.getString(R.string.error_export_audio), ShadowToast.getTextOfLatestToast())
        // A failed export leaves no clip file behind.
        assertTrue(!clip.exists())
    }
}
