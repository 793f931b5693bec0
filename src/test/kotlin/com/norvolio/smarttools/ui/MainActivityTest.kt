/*
 * Follows the start of the app through MainActivity. On a first start the consent card shows: its
 * privacy link opens LegalActivity, and its accept button stores consent and hands over to
 * UnitsSetupActivity. That screen saves the unit system and starts the shell with
 * EXTRA_SKIP_SPLASH. A returning person passes the splash after the ad wait, and someone without
 * chosen units is sent to setup. On the shell, back first returns to Home, then shows a rating
 * dialog unless hasRated is set, and nightMode maps the theme setting 0, 1 and 2 to follow-system,
 * no and yes.
 */
package com.norvolio.smarttools.ui

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norvolio.smarttools.MainActivity
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.ConsentPrefs
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.shows
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start: splash, consent, the hand-over to the units setup, and the tabs. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun firstStartAsksForConsentThenUnitsThenOpensTheTabs() {
        val splash = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = splash.window.decorView
        assertTrue(root.shows(app.getString(R.string.splash_consent_title)))

        root.tap(app.getString(R.string.splash_consent_privacy_title))
        // nextStartedActivity consumes each intent, so the call after accept sees only the setup
        // intent.
        val legal = shadowOf(splash).nextStartedActivity
        assertEquals(LegalActivity::class.java.name, legal.component!!.className)
        assertEquals(LegalActivity.PAGE_PRIVACY, legal.getStringExtra(LegalActivity.EXTRA_PAGE))

        root.tap(app.getString(R.string.splash_consent_accept))
        assertTrue(ConsentPrefs.isAccepted(app))
        val setup = shadowOf(splash).nextStartedActivity
        assertEquals(UnitsSetupActivity::class.java.name, setup.component!!.className)
        assertTrue(splash.isFinishing)

        // The intent the splash started is reused to build the units screen, so the screen gets
        // exactly the extras it was given.
        val units = Robolectric.buildActivity(UnitsSetupActivity::class.java, setup).setup().get()
        units.window.decorView.tap(app.getString(R.string.settings_imperial))
        units.window.decorView.tap(app.getString(R.string.setup_continue))
        assertEquals("imperial", Prefs.get(app).unitSystem)
        assertTrue(Prefs.get(app).unitsChosen)
        val shell = shadowOf(units).nextStartedActivity
        assertTrue(shell.getBooleanExtra(MainActivity.EXTRA_SKIP_SPLASH, false))

        // The shell is built from the intent the setup started, which carries the skip flag, so
        // Home shows without the splash.
        val main = Robolectric.buildActivity(MainActivity::class.java, shell).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.window.decorView.shows(app.getString(R.string.home_question)))
    }

    @Test
    fun turningTheScreenBeforeAcceptingKeepsTheConsentCard() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // recreate runs the same destroy and rebuild as turning the screen. The consent card must
        // survive it, and consent must stay unaccepted.
        controller.recreate()
        val root = controller.get().window.decorView
        assertTrue(root.shows(app.getString(R.string.splash_consent_title)))
        assertFalse(ConsentPrefs.isAccepted(app))
    }

    @Test
    fun aReturningPersonPassesTheSplashByItselfWhenNoAdFills() {
        returningPerson()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.window.decorView.shows(app.getString(R.string.splash_loading)))
        assertFalse(main.window.decorView.shows(app.getString(R.string.splash_consent_title)))
        // The splash, then the app-open ad's wait, which ends without an ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(main.window.decorView.shows(app.getString(R.string.home_question)))
    }

    @Test
    fun unitsNotChosenYetGoesToTheSetupAfterTheSplash() {
        // Consent is saved with a time of 1 but units are left unchosen. After six seconds the
        // splash must hand over to setup and finish.
        ConsentPrefs.saveAccepted(app, 1L)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(UnitsSetupActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun backReturnsHomeFromAnotherTabThenAsksForARatingBeforeLeaving() {
        val main = openShell()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        nav.selectedItemId = R.id.nav_favorites
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.window.decorView.shows(app.getString(R.string.favorites_empty)))
        assertFalse(main.window.decorView.shows(app.getString(R.string.home_question)))

        main.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.nav_home, nav.selectedItemId)
        assertTrue(main.window.decorView.shows(app.getString(R.string.home_question)))

        // On Home with no rating recorded, back opens a dialog and the activity stays open.
        main.onBackPressedDispatcher.onBackPressed()
        assertNotNull(ShadowDialog.getLatestDialog())
        assertFalse(main.isFinishing)
    }

    @Test
    fun backOnHomeLeavesAtOnceOnceRated() {
        val main = openShell()
        // hasRated is set after the shell opens and before back is pressed, and back must then
        // finish the activity at once.
        Prefs.get(app).hasRated = true
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun theThemeSettingPicksTheNightMode() {
        // Theme 0 follows the system, 1 is light and 2 is dark; the Settings test also expects
        // themeMode 2 to give MODE_NIGHT_YES.
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, MainActivity.nightMode(0))
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO, MainActivity.nightMode(1))
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES, MainActivity.nightMode(2))
    }
}
