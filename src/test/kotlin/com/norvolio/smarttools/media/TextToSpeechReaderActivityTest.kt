/*
 * Tests TextToSpeechReaderActivity against Robolectric's shadow of the platform speech engine.
 * engine fetches the shadow of the most recent TextToSpeech instance. The engine becomes ready
 * only when a test calls its init listener with SUCCESS; without that call the activity is
 * expected to report that it is still preparing. type fills the text field, and read-aloud trims
 * the text before speaking while the field keeps it unchanged.
 */
package com.norvolio.smarttools.media

import android.speech.tts.TextToSpeech
import android.widget.SeekBar
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.ex.tap
import com.norvolio.smarttools.field
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.tools.TextToSpeechReaderActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/** Reading typed text aloud through the device's speech engine (Robolectric's engine shadow). */
@RunWith(RobolectricTestRunner::class)
class TextToSpeechReaderActivityTest {

    private val activity by lazy { Robolectric.buildActivity(TextToSpeechReaderActivity::class.java).setup().get() }
    private val root get() = activity.window.decorView
    /**
     * activity is touched first so the lazy activity, and with it its engine, exists before the
     * last instance is looked up.
     */
    private val engine get() = activity.let { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()) }

    private fun type(text: String) = root.field(activity.getString(R.string.label_text_to_read)).setText(text)

    @Test
    fun typedTextIsReadAloudAndStopped() {
        // The shadow does not start on its own, so init success is delivered by hand before
        // reading.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        type("  Good morning  ")
        // Progress 100 is expected to show a speed of 1.5.
        root.descendants().filterIsInstance<SeekBar>().single().progress = 100
        root.tap(activity.getString(R.string.action_read_aloud))

        // Spaces around the text are dropped from what is spoken.
        assertEquals("Good morning", engine.lastSpokenText)
        assertNotNull(root.findText(activity.getString(R.string.tts_speed, 1.5f)))
        // The field itself still holds the untrimmed text.
        assertNotNull(root.findText("  Good morning  "))
        root.tap(activity.getString(R.string.action_stop_reading))
        assertTrue(engine.isStopped)
    }

    @Test
    fun blankTextAsksForTextEvenBeforeTheEngineIsReady() {
        type("   ")
        // The blank check comes before any engine check, so the error shows even though init never
        // ran.
        root.tap(activity.getString(R.string.action_read_aloud))
        assertEquals(activity.getString(R.string.error_paste_text), ShadowToast.getTextOfLatestToast())
        // The preview falls back to its placeholder for blank text.
        assertNotNull(root.findText(activity.getString(R.string.tts_preview_empty)))
    }

    @Test
    fun textWaitsUntilTheEngineHasStarted() {
        type("Hello")
        root.tap(activity.getString(R.string.action_read_aloud))
        // With init never called, nothing is spoken.
        assertEquals(activity.getString(R.string.tts_preparing), ShadowToast.getTextOfLatestToast())
        assertNull(engine.lastSpokenText)
    }
}
