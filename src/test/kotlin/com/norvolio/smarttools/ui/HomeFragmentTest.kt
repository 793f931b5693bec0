/*
 * Exercises the Home tab of the shell activity. Typing in the search box filters tools, and
 * tapping a result starts the tool and records it in the Prefs recents. A category card starts
 * CategoryToolsActivity with a chip index, and the crown starts the paywall. The voice tests first
 * call hearingDevice, which grants RECORD_AUDIO and registers a component answering the
 * RecognitionService interface so that a recognizer is found. Robolectric's ShadowSpeechRecognizer
 * then feeds results or errors, and removing that service afterwards makes the mic report that no
 * recognizer exists.
 */
package com.norvolio.smarttools.ui

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.widget.EditText
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.TipActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The Home tab: search, opening a tool, recents, category cards, the crown and voice search. */
@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun searchFindsAToolAndOpeningItMakesItRecent() {
        val main = openShell()
        val root = main.window.decorView
        main.findViewById<EditText>(R.id.search).setText("tip")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(root.shows("Tip Calculator"))
        assertFalse(root.shows("Age Calculator"))

        root.tap("Tip Calculator")
        assertEquals(TipActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(listOf("Tip Calculator"), Prefs.get(app).recents())

        // Clearing the search returns Home to its default content, where the recents section must
        // now list the opened tool.
        main.findViewById<EditText>(R.id.search).setText("")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(root.shows(app.getString(R.string.home_recent)))
        assertTrue(root.shows("Tip Calculator"))
    }

    @Test
    fun aCategoryCardOpensItsTools() {
        val main = openShell()
        main.window.decorView.tap("Calculators")
        val started = shadowOf(main).nextStartedActivity
        assertEquals(CategoryToolsActivity::class.java.name, started.component!!.className)
        // Calculators is chip index 1; the default of -1 makes a missing extra fail the check.
        assertEquals(1, started.getIntExtra(CategoryToolsActivity.EXTRA_CHIP_INDEX, -1))
    }

    @Test
    fun theCrownOffersProToAFreeUser() {
        val main = openShell()
        main.findViewById<android.view.View>(R.id.crown).performClick()
        assertEquals(PaywallActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun voiceSearchFillsTheSearchBox() {
        hearingDevice()
        val main = openShell()
        main.findViewById<android.view.View>(R.id.searchMic).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The listening sheet is the latest dialog. It is kept so the test can check after the
        // result that the sheet closed.
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.window!!.decorView.shows(app.getString(R.string.voice_search_listening)))

        // A bundle with one phrase under RESULTS_RECOGNITION plays the part of a recognizer
        // result. The phrase must land in the search box and filter the list to the tip tool.
        val heard = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("tip"))
        }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(sheet.isShowing)
        assertEquals("tip", main.findViewById<EditText>(R.id.search).text.toString())
        assertTrue(main.window.decorView.shows("Tip Calculator"))
    }

    @Test
    fun voiceSearchSaysWhenNothingWasHeardOrNoRecognizerExists() {
        hearingDevice()
        val main = openShell()
        main.findViewById<android.view.View>(R.id.searchMic).performClick()
        // ERROR_NO_MATCH is the recognizer's error for speech that matched nothing, and the sheet
        // must switch to the error text.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.shows(app.getString(R.string.voice_search_error)))

        // With the service gone no recognizer is found, so the next mic tap must show the
        // unavailable message instead.
        shadowOf(app.packageManager).removeService(RECOGNIZER)
        main.findViewById<android.view.View>(R.id.searchMic).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.shows(app.getString(R.string.voice_search_unavailable)))
    }

    /** Microphone allowed and a speech recognition service installed, as on most phones. */
    private fun hearingDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val packages = shadowOf(app.packageManager)
        packages.addServiceIfNotPresent(RECOGNIZER)
        // The framework finds recognizers by querying services for the
        // RecognitionService.SERVICE_INTERFACE action, so the component needs this filter as well
        // as being registered.
        packages.addIntentFilterForService(RECOGNIZER, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    private companion object {
        val RECOGNIZER = ComponentName("com.example.speech", "com.example.speech.Recognizer")
    }
}
