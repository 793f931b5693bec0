/*
 * Checks the language picker against AppCompatDelegate's application locales. tapRow walks up from
 * the label's view to the first view with a click listener and clicks it, so the tap works
 * whichever view inside the row holds the text. One test picks French and expects the locale tag
 * fr, the activity to finish and currentLabel to report the native name. The other test searches
 * by the English name and then resets the choice to automatic.
 */
package com.norvolio.smarttools.ui

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LanguageActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    // The app locale is process-wide; later tests start from the device language again.
    @After
    fun resetLocale() = AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())

    private fun tapRow(screen: View, label: String) =
        generateSequence(screen.findText(label) as View?) { it.parent as? View }
            .first { it.hasOnClickListeners() }.performClick()

    @Test
    fun pickedLanguageBecomesTheAppLocale() {
        val activity = Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
        tapRow(activity.window.decorView, "Français")
        assertEquals("fr", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        assertTrue(activity.isFinishing)
        assertEquals("Français", LanguageActivity.currentLabel(app))
    }

    @Test
    fun searchFiltersByEitherNameAndAutomaticClearsTheChoice() {
        // Starting from German gives the automatic row a choice to clear, and puts Deutsch in the
        // list for the search to hide.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("de"))
        val activity = Robolectric.buildActivity(LanguageActivity::class.java).setup().get()
        val screen = activity.window.decorView
        val search = screen.descendants().filterIsInstance<EditText>().single()
        // "span" is not part of "Español", so a shown Español row proves the search also matches a
        // row's English name.
        search.setText("span")
        assertTrue(screen.shows("Español"))
        assertFalse(screen.shows("Deutsch"))
        search.setText("")
        tapRow(screen, app.getString(R.string.lang_auto))
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty)
        assertEquals(app.getString(R.string.lang_auto), LanguageActivity.currentLabel(app))
    }
}
