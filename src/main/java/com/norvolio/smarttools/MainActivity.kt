package com.norvolio.smarttools

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norvolio.smarttools.ads.AdManager
import com.norvolio.smarttools.data.ConsentPrefs
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.fb.Crash
import com.norvolio.smarttools.rate.RateManager
import com.norvolio.smarttools.ui.FavoritesFragment
import com.norvolio.smarttools.ui.HistoryFragment
import com.norvolio.smarttools.ui.HomeFragment
import com.norvolio.smarttools.ui.LegalActivity
import com.norvolio.smarttools.ui.SettingsFragment
import com.norvolio.smarttools.ui.UnitsSetupActivity

/**
 * The app's start and shell. A cold start shows the splash; until the terms are accepted the
 * splash holds the consent card, afterwards it passes on (through the app-open ad) by itself.
 * While no display currency and unit system are chosen, the start hands over to
 * UnitsSetupActivity, which comes back with [EXTRA_SKIP_SPLASH]. Then the tabs: each tab's
 * fragment is added once and the bottom navigation shows one and hides the others, so the tabs
 * keep their state (they refresh in onHiddenChanged).
 */
class MainActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    /** Registered up front, as the Activity Result API requires; launched once the tabs are up. */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private var bottomNav: BottomNavigationView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Before super.onCreate, so the first frame is already drawn in the chosen theme.
        AppCompatDelegate.setDefaultNightMode(nightMode(Prefs.get(this).themeMode))
        super.onCreate(savedInstanceState)
        // A recreated activity (rotation, theme change) was past the splash already once the terms are accepted.
        if (intent.getBooleanExtra(EXTRA_SKIP_SPLASH, false) ||
            (savedInstanceState != null && ConsentPrefs.isAccepted(this))) afterSplash()
        else showSplash()
    }

    /** A push notification's tap brings the running shell to the front (single top). */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // ---- Splash and consent ----

    private fun showSplash() {
        setContentView(R.layout.activity_splash)
        if (ConsentPrefs.isAccepted(this)) {
            // The app-open ad loads while the splash shows and is offered when it ends.
            AdManager.preloadAppOpenAd(this)
            handler.postDelayed({
                if (!isFinishing) AdManager.showAppOpenAdWithRetry(this) { afterSplash() }
            }, SPLASH_MS)
            return
        }
        // First start: no ad; the consent card waits for the person.
        findViewById<View>(R.id.progressLoading).visibility = View.GONE
        findViewById<View>(R.id.tvLoading).visibility = View.GONE
        findViewById<View>(R.id.cardTerms).visibility = View.VISIBLE
        findViewById<View>(R.id.llPrivacyPolicy).setOnClickListener {
            startActivity(Intent(this, LegalActivity::class.java).putExtra(LegalActivity.EXTRA_PAGE, LegalActivity.PAGE_PRIVACY))
        }
        findViewById<View>(R.id.btnAcceptContinue).setOnClickListener {
            ConsentPrefs.saveAccepted(this, System.currentTimeMillis())
            afterSplash()
        }
    }

    /** First run goes to the units setup; everyone else gets the tabs. */
    private fun afterSplash() {
        if (isFinishing) return
        if (!Prefs.get(this).unitsChosen) {
            startActivity(Intent(this, UnitsSetupActivity::class.java))
            // UnitsSetup starts a new shell when it is done; this one must not stay under it.
            finish()
            return
        }
        showTabs()
    }

    // ---- Tabs ----

    private fun showTabs() {
        setContentView(R.layout.activity_main)
        val fragments = supportFragmentManager
        // After a recreation the fragment manager has put the tabs back itself.
        if (fragments.findFragmentByTag(tag(R.id.nav_home)) == null) {
            val transaction = fragments.beginTransaction()
            for ((id, create) in TABS) {
                val fragment = create()
                transaction.add(R.id.navHost, fragment, tag(id))
                if (id != R.id.nav_home) transaction.hide(fragment)
            }
            transaction.commitNow()
        }
        val nav = findViewById<BottomNavigationView>(R.id.bottomNav)
        bottomNav = nav
        // Also called when code sets selectedItemId (the Home crown does), not only on taps.
        nav.setOnItemSelectedListener { item -> showTab(item.itemId) }
        onBackPressedDispatcher.addCallback(this) { onBack() }
        askNotificationPermission()
    }

    /** Shows the tab's fragment and hides the others; false leaves the selection unchanged. */
    private fun showTab(itemId: Int): Boolean {
        val fragments = supportFragmentManager
        val target = fragments.findFragmentByTag(tag(itemId)) ?: return false
        val transaction = fragments.beginTransaction()
        for ((id, _) in TABS) {
            val fragment = fragments.findFragmentByTag(tag(id)) ?: continue
            if (fragment === target) transaction.show(fragment) else transaction.hide(fragment)
        }
        transaction.commit()
        Crash.screen(resources.getResourceEntryName(itemId))
        return true
    }

    /** Back from another tab returns Home; back on Home leaves, maybe asking for a rating first. */
    private fun onBack() {
        val nav = bottomNav ?: return finish()
        if (nav.selectedItemId != R.id.nav_home) {
            nav.selectedItemId = R.id.nav_home
            return
        }
        if (RateManager.shouldAskOnExit(this)) {
            RateManager.showOnExit(this, onDecline = { finish() }, onExit = { finish() })
        } else finish()
    }

    /** From Android 13 on, notifications (push, reminders) need the person's permission. */
    private fun askNotificationPermission() {
        if (Build.VERSION.SDK_INT < 33) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) return
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    companion object {
        /** Set by UnitsSetupActivity, which comes after the splash. */
        const val EXTRA_SKIP_SPLASH = "skip_splash"

        /** Long enough to read the name, short enough not to be in the way. */
        private const val SPLASH_MS = 1_200L

        /** The tabs in bottom-navigation order. */
        private val TABS: List<Pair<Int, () -> Fragment>> = listOf(
            R.id.nav_home to ::HomeFragment,
            R.id.nav_favorites to ::FavoritesFragment,
            R.id.nav_history to ::HistoryFragment,
            R.id.nav_settings to ::SettingsFragment,
        )

        private fun tag(itemId: Int) = "tab_$itemId"

        /** Prefs.themeMode: 0 follows the system, 1 light, 2 dark (as the widgets read it). */
        fun nightMode(themeMode: Int): Int = when (themeMode) {
            1 -> AppCompatDelegate.MODE_NIGHT_NO
            2 -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
    }
}
