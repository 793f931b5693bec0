/*
 * Base activity for the weather tabs: it shows the cached forecast at once, then gets one location
 * fix and from it starts a city-name lookup on a worker thread and a forecast load through the
 * repository. The screen is rebuilt from scratch by render() out of the shared fields forecast,
 * city, loading, loadError and tab, so every callback only updates those fields and calls
 * render(). Without location permission only the permission prompt is shown. Otherwise the screen
 * shows the segmented control, the status row, and then a loading card, an error card or the
 * subclass's renderTab output. Location and load callbacks check alive first, so results that
 * arrive after the activity is finishing are dropped.
 */
package com.norvolio.smarttools.tools

import android.Manifest
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts

import com.google.android.material.button.MaterialButton
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.util.startActivitySafely
import com.norvolio.smarttools.we.OpenMeteoRepository
import com.norvolio.smarttools.we.WeatherLocation
import com.norvolio.smarttools.we.WxForecast

/**
 * Shared base for the data-driven weather tabs.
 *
 * Handles the one-tap location flow, the Open-Meteo fetch (cached), and the
 * permission / loading / error / status chrome. Each tab supplies its title, icon,
 * rationale and its own [renderTab]. No user input — everything loads automatically.
 */
abstract class WeatherDataActivity : BaseToolActivity() {

    /**
     * The lazy delegate delays the repository lookup until first access, which happens in
     * buildContent, after the activity has a usable context.
     */
    protected val repo by lazy { OpenMeteoRepository.get(this) }

    /**
     * A failed load does not clear this, so a forecast that is already shown stays on screen and
     * the error appears in the status row instead.
     */
    protected var forecast: WxForecast? = null
    protected var city: String? = null
    protected var loading = false
    protected var loadError: String? = null
    /**
     * Selected index into tabTitles, kept across renders so each rebuild reselects the same
     * segment.
     */
    protected var tab = 0
    /**
     * Needed because shouldShowRequestPermissionRationale also returns false before the first
     * request; only after one dialog result does false mean the user blocked further prompts.
     */
    private var askedOnce = false

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        askedOnce = true
        if (granted) beginLocate(false)
        render()
    }

    /* --- subclass contract --- */
    protected abstract val toolIconRes: Int
    protected abstract val tabTitles: List<String>
    protected abstract val rationale: String
    protected abstract fun renderTab(f: WxForecast)

    private val alive get() = !isFinishing && !isDestroyed

    override fun buildContent() {
        // Instant paint from cache, then a silent refresh if we have permission.
        forecast = repo.cached()
        // beginLocate renders the loading state itself; the render() after it runs again, which is
        // harmless because render() rebuilds everything.
        if (WeatherLocation.hasPermission(this)) beginLocate(false)
        render()
    }

    override fun onResume() {
        super.onResume()
        // This covers a permission granted in system settings while away. The forecast and loading
        // checks stop it from starting a second request when data is already present or a request
        // is in flight.
        if (WeatherLocation.hasPermission(this) && forecast == null && !loading) beginLocate(false)
    }

    protected fun render() {
        val content = this.content
        // Every call clears and rebuilds the whole screen, so the builders below always add views
        // and never update them.
        content.removeAllViews()

        if (!WeatherLocation.hasPermission(this)) {
            buildPermission()
            return
        }

        addSegmented(tabTitles, tab, 0).onChange { pos -> if (pos != tab) { tab = pos; render() } }
        buildStatusRow()

        val f = forecast
        when {
            // The loading card appears only when nothing else can be shown; with a cached forecast
            // the tab stays visible and the status row says it is updating.
            f == null && loading -> loadingCard()
            f == null -> errorCard(loadError ?: getString(R.string.wx_no_data))
            else -> renderTab(f)
        }
    }

    /* --- location / fetch --- */

    protected fun beginLocate(force: Boolean) {
        // loading is set before render() so the spinner or the updating text appears at once, and
        // the refresh button ignores taps until a result arrives.
        loading = true
        loadError = null
        render()
        WeatherLocation.requestOnce(this) { loc ->
            if (!alive) return@requestOnce
            if (loc == null) {
                loading = false
                loadError = getString(R.string.wx_loc_error)
                render()
                return@requestOnce
            }
            // Look up the city name on a background thread.
            Thread {
                val name = WeatherLocation.cityName(this, loc.latitude, loc.longitude)
                runOnUiThread { if (alive) { city = name; render() } }
            }.start()

            repo.load(loc.latitude, loc.longitude, force) { f, err ->
                if (!alive) return@load
                loading = false
                // On failure only loadError changes; on success err is presumably null and clears
                // the earlier error.
                if (f != null) forecast = f
                loadError = err
                render()
            }
        }
    }

    /* --- permission + error states --- */

    private fun buildPermission() {
        // Example: the user denies twice and the system stops showing rationale, so blocked is
        // true and the button opens this app's settings page instead of the dialog.
        val blocked = askedOnce && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
        val title = getString(if (blocked) R.string.wx_perm_needed else R.string.wx_perm_title)
        stateBox(title, rationale, getString(if (blocked) R.string.wx_open_settings else R.string.wx_allow_location)) {
            if (blocked) startActivitySafely(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            ) else permLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }

    private fun errorCard(msg: String) {
        // Retry passes true for force, unlike the automatic loads from buildContent and onResume.
        stateBox(getString(R.string.wx_err_title), msg, getString(R.string.wx_retry)) { beginLocate(true) }
    }

    private fun loadingCard() {
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(8), dp(60), dp(8), dp(8))
            addView(ProgressBar(this@WeatherDataActivity))
            addView(TextView(this@WeatherDataActivity).apply {
                text = getString(R.string.wx_fetching); setTextColor(colorInt(R.color.st_sub)); textSize = 14f
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(16) })
        }
        content.addView(col, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** Centered icon + title + message + optional primary button. */
    protected fun stateBox(title: String, message: String, button: String?, onClick: () -> Unit) {
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(8), dp(48), dp(8), dp(8))
            addView(FrameLayout(this@WeatherDataActivity).apply {
                setBackgroundResource(R.drawable.bg_icon_chip)
                addView(ImageView(this@WeatherDataActivity).apply {
                    setImageResource(toolIconRes); setColorFilter(colorInt(R.color.st_accent))
                }, FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER))
            }, LinearLayout.LayoutParams(dp(64), dp(64)))
            addView(TextView(this@WeatherDataActivity).apply {
                text = title; setTextColor(colorInt(R.color.st_text)); textSize = 18f; setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(16) })
            addView(TextView(this@WeatherDataActivity).apply {
                text = message; setTextColor(colorInt(R.color.st_sub)); textSize = 14f
                gravity = Gravity.CENTER; setLineSpacing(0f, 1.15f)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(8); leftMargin = dp(24); rightMargin = dp(24) })
            // A null label drops the button entirely, so onClick can never run.
            if (button != null) {
                addView(MaterialButton(this@WeatherDataActivity).apply {
                    text = button; isAllCaps = false; textSize = 16f
                    setBackgroundResource(R.drawable.bg_button_primary); backgroundTintList = null
                    setTextColor(colorInt(R.color.st_white)); width = dp(240)
                    setOnClickListener { onClick() }
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(50)).apply { topMargin = dp(22) })
            }
        }
        content.addView(col, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /* --- status row: "City · Updated X ago" + refresh --- */

    private fun buildStatusRow() {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            val f = forecast
            // With city "Oslo" and a forecast updated 5 minutes ago, this builds "Oslo · "
            // followed by wx_updated filled with the minutes text. Without a city the prefix is
            // empty, and any loadError replaces the whole text.
            val text = when {
                loading -> getString(R.string.wx_updating)
                f != null -> loadError?.let { it }
                    ?: ((city?.plus(" \u00b7 ") ?: "") + getString(R.string.wx_updated, ago(f.updatedAtMillis)))
                else -> ""
            }
            addView(TextView(this@WeatherDataActivity).apply {
                this.text = text
                setTextColor(colorInt(if (loadError != null) R.color.st_warn else R.color.st_sub))
                textSize = 12.5f
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(ImageView(this@WeatherDataActivity).apply {
                setImageResource(R.drawable.ic_refresh); setColorFilter(colorInt(R.color.st_accent)); isClickable = true
                setPadding(dp(6), dp(6), dp(6), dp(6))
                // Taps are ignored while loading so a second location request cannot overlap the
                // first.
                setOnClickListener { if (!loading) beginLocate(true) }
            }, LinearLayout.LayoutParams(dp(32), dp(32)))
        }
        content.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(12) })
    }

    protected fun ago(thenMillis: Long): String {
        // Integer division truncates. A value of 150000 ms gives 2, which uses wx_ago_min. A value
        // of 7500000 ms gives 125, which uses wx_ago_hr with 2. A future timestamp gives a
        // negative count and falls into the "now" case.
        val mins = ((System.currentTimeMillis() - thenMillis) / 60000L).toInt()
        return when {
            mins <= 0 -> getString(R.string.wx_ago_now)
            mins == 1 -> getString(R.string.wx_ago_1min)
            mins < 60 -> getString(R.string.wx_ago_min, mins)
            else -> getString(R.string.wx_ago_hr, mins / 60)
        }
    }
}
