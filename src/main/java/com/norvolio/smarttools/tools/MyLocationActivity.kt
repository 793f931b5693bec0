/*
 * Shows the device's current position on a map tool screen, with a coordinate card in decimal and
 * degrees-minutes-seconds form, a reverse-geocoded address card, accuracy and altitude tiles, and
 * refresh and copy buttons. buildControls creates the views and keeps references to the ones that
 * change. onMapConfigured or onLocationPermissionGranted then call requestFix, which asks
 * WeatherLocation for one location and hands it to show. show fills the coordinate, accuracy and
 * altitude views, stores the fix for copying and centres the map. It then looks up the address on
 * a background thread and posts the result back through a main-looper handler.
 */
package com.norvolio.smarttools.tools

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.maps.model.LatLng
import com.norvolio.smarttools.R
import com.norvolio.smarttools.we.WeatherLocation
import java.util.Locale

/**
 * My Location — shows the current position at a glance:
 *
 *   • Decimal coordinates — tap to copy
 *   • DMS coordinates
 *   • Reverse-geocoded address
 *   • Accuracy, altitude
 *   • Refresh + copy-address buttons
 */
class MyLocationActivity : MapToolActivity() {

    /**
     * These view fields stay null until buildControls runs, so the ?. updates elsewhere do nothing
     * if a fix arrives earlier.
     */
    private var coordTv: TextView? = null
    private var dmsTv: TextView? = null
    private var addressTv: TextView? = null
    private var accTv: TextView? = null
    private var altTv: TextView? = null
    /**
     * Most recent fix passed to show, and the only source for copyCoords.
     */
    private var last: Location? = null

    /**
     * Bound to the main looper so the geocoding thread hands its result back to the UI thread
     * before touching views.
     */
    private val handler = Handler(Looper.getMainLooper())

    override val toolTitle: String
        get() = getString(R.string.mps_my_location_title)
    override val tapToAddPoints: Boolean = false
    override val drawMode: DrawMode = DrawMode.NONE

    override fun buildControls() {
        requireLocationEnabledOrBanner()

        // ── Hero coords card ──────────────────────────────────────────────
        val hero = panel(16, 16)
        hero.addView(TextView(this).apply {
            text = getString(R.string.mps_loc_coordinates)
            setTextColor(gc(R.color.gps_sub)); textSize = 11f; letterSpacing = 0.08f; typeface = condensed(true)
        })
        coordTv = TextView(this).apply {
            text = getString(R.string.mps_locating)
            setTextColor(gc(R.color.gps_cyan)); textSize = 26f; typeface = condensed(true)
        }
        hero.addView(coordTv, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(2) })
        dmsTv = TextView(this).apply {
            text = ""
            setTextColor(gc(R.color.gps_sub)); textSize = 13f; typeface = condensed(false)
        }
        hero.addView(dmsTv, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(4) })
        hero.addView(TextView(this).apply {
            text = getString(R.string.mps_loc_tap_to_copy)
            setTextColor(gc(R.color.gps_sub)); textSize = 10f; letterSpacing = 0.06f; typeface = condensed(true)
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(6) })
        // The whole hero card is the tap target for copying, not just the coordinate text.
        hero.isClickable = true
        hero.setOnClickListener { copyCoords() }
        content.addView(hero, lp(12))

        // ── Address card ──────────────────────────────────────────────────
        val addrPanel = panel()
        addrPanel.addView(TextView(this).apply {
            text = getString(R.string.mps_loc_address)
            setTextColor(gc(R.color.gps_sub)); textSize = 11f; letterSpacing = 0.08f; typeface = condensed(true)
        })
        addressTv = TextView(this).apply {
            text = getString(R.string.mps_locating)
            setTextColor(gc(R.color.gps_text)); textSize = 15f; typeface = condensed(false)
            setLineSpacing(dp(2).toFloat(), 1f)
        }
        addrPanel.addView(addressTv, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(4) })
        content.addView(addrPanel, lp(12))

        // ── Accuracy + altitude telemetry row ─────────────────────────────
        val accCard = telemetry(getString(R.string.mps_loc_accuracy), "—", gc(R.color.gps_text))
        // The value view is read back as child index 1 of the card that telemetry built, so this
        // cast depends on that child order.
        accTv = accCard.getChildAt(1) as TextView
        val altCard = telemetry(getString(R.string.mps_loc_altitude), "—", gc(R.color.gps_cyan), true)
        altTv = altCard.getChildAt(1) as TextView
        val metricsStack = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(accCard, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(altCard, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        metricsStack.addView(row)
        addPanel(metricsStack, 12)

        // ── Action bar ────────────────────────────────────────────────────
        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        actions.addView(neonButton(getString(R.string.mps_loc_refresh), primary = false).apply {
            setOnClickListener { requestFix() }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginEnd = dp(6)
        })
        actions.addView(neonButton(getString(R.string.mps_loc_copy_address), primary = true).apply {
            setOnClickListener { copyAddress() }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = dp(6)
        })
        content.addView(actions, lp(12))
    }

    override fun onMapConfigured() {
        // Fetches only when permission is already held; otherwise onLocationPermissionGranted
        // starts the first request.
        if (hasLocationPermission()) requestFix()
    }

    override fun onLocationPermissionGranted() {
        requestFix()
    }

    private fun requestFix() {
        // Refresh also lands here, so without permission it only shows the message and requests
        // nothing.
        if (!hasLocationPermission()) {
            coordTv?.text = getString(R.string.mps_loc_permission_needed)
            return
        }
        // On a null result, earlier values and last stay as they were; only the coordinate text
        // changes to the no-fix message.
        WeatherLocation.requestOnce(this) { loc ->
            if (loc == null) {
                coordTv?.text = getString(R.string.mps_loc_no_fix)
                return@requestOnce
            }
            show(loc)
        }
    }

    private fun show(loc: Location) {
        last = loc
        // Locale.US keeps a dot as the decimal separator; five decimals of latitude are roughly
        // one metre.
        coordTv?.text = String.format(Locale.US, "%.5f, %.5f", loc.latitude, loc.longitude)
        dmsTv?.text = "${dms(loc.latitude, "N", "S")}   ${dms(loc.longitude, "E", "W")}"
        // The float accuracy is truncated, not rounded, so 4.8 shows as "±4 m".
        accTv?.text = if (loc.hasAccuracy()) "±${loc.accuracy.toInt()} m" else "—"
        // The value is rounded to whole metres, so 123.6 shows as "124 m".
        altTv?.text = if (loc.hasAltitude()) String.format("%.0f m", loc.altitude) else "—"
        centerOn(LatLng(loc.latitude, loc.longitude))
        // Reverse-geocode off the main thread.
        Thread {
            // fullAddress runs on this worker thread because it is called off the main thread.
            val addr = WeatherLocation.fullAddress(this, loc.latitude, loc.longitude)
            handler.post {
                // The activity may have closed while the lookup ran, so the result is dropped
                // instead of written to dead views.
                if (isFinishing || isDestroyed) return@post
                // A null address shows the unavailable text, which copyAddress then refuses to
                // copy.
                addressTv?.text = addr ?: getString(R.string.mps_loc_address_unavailable)
            }
        }.start()
    }

    private fun dms(v: Double, pos: String, neg: String): String {
        // Counted in whole tenths of a second, so seconds that round to 60.0 carry into the minutes.
        val t = Math.round(kotlin.math.abs(v) * 36000)
        // Example: 12.3456 × 36000 = 444441.6 rounds to 444442; d = 12, m = 444442 / 600 = 740,
        // and 740 % 60 = 20; s = 442 / 10.0 = 44.2, giving 12°20'44.2".
        val d = t / 36000; val m = t / 600 % 60; val s = t % 600 / 10.0
        // Seconds are zero-padded to four characters, for example 04.2. Zero counts as the
        // positive hemisphere. With no Locale given, the default locale's decimal separator is
        // used.
        return String.format("%d\u00B0%02d\'%04.1f\"%s", d, m, s, if (v >= 0) pos else neg)
    }

    private fun copyCoords() {
        // Before the first fix, a tap does nothing and shows no toast.
        val l = last ?: return
        // The copied text has six decimals, one more than the five on screen.
        copyText("Coordinates", String.format(Locale.US, "%.6f, %.6f", l.latitude, l.longitude))
        Toast.makeText(this, getString(R.string.mps_loc_coords_copied), Toast.LENGTH_SHORT).show()
    }

    private fun copyAddress() {
        val text = addressTv?.text?.toString()?.trim().orEmpty()
        // These checks compare against the placeholder strings that buildControls and show write,
        // so the locating or unavailable message is never copied. Changing those placeholders
        // means changing the checks too.
        if (text.isEmpty() || text == getString(R.string.mps_locating) ||
            text == getString(R.string.mps_loc_address_unavailable)) {
            Toast.makeText(this, getString(R.string.mps_loc_address_not_ready), Toast.LENGTH_SHORT).show()
            return
        }
        copyText("Address", text)
        Toast.makeText(this, getString(R.string.mps_loc_address_copied), Toast.LENGTH_SHORT).show()
    }

    private fun copyText(label: String, text: String) {
        // The label is only the clip's description; the clipboard content is the text alone.
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }

}
