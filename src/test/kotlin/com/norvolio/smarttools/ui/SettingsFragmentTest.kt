/*
 * Tests the Settings tab of MainActivity for a returning user. start saves consent, marks units
 * chosen, builds the activity with the skip_splash extra and selects the Settings tab. screen then
 * finds the SettingsFragment's view, so lookups stay inside it. tap and pickInSheet climb from a
 * label to the first clickable ancestor, in the fragment or in the latest dialog. answerPicker
 * answers the last startActivityForResult with a file Uri. The tests cover units, push and theme,
 * a backup round trip, refused import files, the feedback mail, the rating sheet and the language
 * row.
 */
package com.norvolio.smarttools.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norvolio.smarttools.MainActivity
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.ConsentPrefs
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: AppCompatActivity

    @Before
    fun start() {
        // A returning user: consent given and units chosen, so the tabs open straight away.
        ConsentPrefs.saveAccepted(app, System.currentTimeMillis())
        Prefs.get(app).unitsChosen = true
        activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("skip_splash", true)).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_settings
        idle()
    }

    // The night mode is process-wide; later tests start from the default again.
    @After
    fun resetNightMode() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun screen(): View =
        activity.supportFragmentManager.fragments.first { it is SettingsFragment }.requireView()

    private fun tap(label: String) {
        generateSequence(screen().findText(label) as View?) { it.parent as? View }
            .first { it.hasOnClickListeners() }.performClick()
        // Idling after each tap lets sheets, toasts and posted updates settle before the next
        // lookup.
        idle()
    }

    private fun pickInSheet(label: String, thenIdle: Boolean = true) {
        // The sheet is taken to be the latest dialog, so pickInSheet must follow the tap that
        // opened it.
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        generateSequence(sheet.findText(label) as View?) { it.parent as? View }
            .first { it.hasOnClickListeners() }.performClick()
        if (thenIdle) idle()
    }

    /** Answers the file picker the last tap opened with [file]. */
    private fun answerPicker(file: File) {
        val shadow = shadowOf(activity)
        // nextStartedActivityForResult pops the request the tap made. receiveResult then answers
        // that same request with RESULT_OK and the file's Uri as data.
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    @Test
    fun unitsPushAndThemeAreChangedFromTheTab() {
        tap(app.getString(R.string.settings_unit_system))
        pickInSheet(app.getString(R.string.settings_imperial))
        assertEquals("imperial", Prefs.get(app).unitSystem)

        val push = generateSequence(screen().findText(app.getString(R.string.settings_push)) as View?) { it.parent as? View }
            .first { v -> v.descendants().any { it is SwitchCompat } }
            .descendants().filterIsInstance<SwitchCompat>().single()
        // performClick toggles the switch; push starts enabled, so one click must turn it off.
        push.performClick()
        assertFalse(Prefs.get(app).pushEnabled)

        // Last: the new night mode recreates the screen, which is left queued (Robolectric can't
        // recreate it while a layout pass is pending).
        tap(app.getString(R.string.settings_theme))
        pickInSheet(app.getString(R.string.settings_theme_dark), thenIdle = false)
        // Dark is stored as themeMode 2, which maps to MODE_NIGHT_YES.
        assertEquals(2, Prefs.get(app).themeMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun backupIsWrittenToAFileAndRestoredFromIt() {
        // EUR is set before the export and USD before the import, so a restored EUR proves that
        // the import read the file back.
        Prefs.get(app).currencyCode = "EUR"
        val file = File(app.cacheDir, "backup.json")
        tap(app.getString(R.string.settings_export))
        answerPicker(file)
        assertEquals(app.getString(R.string.settings_backup_saved), ShadowToast.getTextOfLatestToast())
        // The exported JSON must hold the currency as a quoted string.
        assertTrue(file.readText().contains("\"EUR\""))

        Prefs.get(app).currencyCode = "USD"
        tap(app.getString(R.string.settings_import))
        answerPicker(file)
        assertEquals("EUR", Prefs.get(app).currencyCode)
        // The number of entries under stores in the written file is the count the restored toast
        // must name.
        val stores = org.json.JSONObject(file.readText()).getJSONObject("stores").length()
        assertEquals(app.getString(R.string.settings_import_restored, stores), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun filesThatAreNotBackupsAreRefused() {
        // Each text is written to the same file in turn. Empty content must get the empty message,
        // while JSON naming another app and text that isn't JSON must both get the not-a-backup
        // message.
        val cases = mapOf(
            "" to R.string.settings_import_empty,
            "{\"app\":\"Other\"}" to R.string.settings_import_not_backup,
            "not json" to R.string.settings_import_not_backup,
        )
        cases.forEach { (text, message) ->
            val file = File(app.cacheDir, "in.json").apply { writeText(text) }
            tap(app.getString(R.string.settings_import))
            answerPicker(file)
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
        }
        // A file that was never written can't be read, which must give the read-failure message.
        tap(app.getString(R.string.settings_import))
        answerPicker(File(app.cacheDir, "missing.json"))
        assertEquals(app.getString(R.string.settings_import_read_fail), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun feedbackMailNamesThisAppAndRateUsOpensTheRatingSheet() {
        tap(app.getString(R.string.settings_feedback))
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mail body must carry the package name followed by 2.0 (12).
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("App: ${app.packageName} 2.0 (12)"))

        tap(app.getString(R.string.settings_rate_us))
        assertTrue(ShadowDialog.getLatestDialog().window!!.decorView.findText(app.getString(R.string.rate_dialog_title)) != null)
    }

    @Test
    fun languageRowOpensTheLanguageScreen() {
        tap(app.getString(R.string.settings_language))
        assertEquals(LanguageActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
