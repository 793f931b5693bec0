/*
 * Shows the device's altitude from two sources side by side: GPS fixes in the hero panel, and a
 * pressure-derived estimate with the raw pressure in the telemetry row. buildContent creates the
 * views and keeps references to them. onResume then starts GPS updates, but only once fine
 * location is granted, and registers the pressure sensor if the device has one; onPause removes
 * both. Each location fix that carries a height sets hasFix and refreshes the GPS text. showStatus
 * keeps the allow button and status line in step with the permission and hasFix.
 */
package com.norvolio.smarttools.tools

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.AppUnits
import com.norvolio.smarttools.we.BaroMath
import kotlin.math.roundToInt

/**
 * Altimeter: the height above sea level from GPS, and from the pressure sensor where the device
 * has one, in feet or metres as the person's length unit says.
 */
class AltimeterActivity : GpsInstrumentActivity(), LocationListener, SensorEventListener {

    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    private val sensorManager by lazy { getSystemService(SENSOR_SERVICE) as SensorManager }
    /**
     * getDefaultSensor returns null on devices without a barometer; that null is what switches the
     * telemetry blocks to the no-sensor text and skips registration in onResume.
     */
    private val pressureSensor by lazy { sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) }

    /**
     * The views stay null until buildContent runs, and every callback writes to them through safe
     * calls.
     */
    private var gpsTv: TextView? = null
    private var accuracyTv: TextView? = null
    private var statusTv: TextView? = null
    private var allowButton: View? = null
    private var pressureAltitudeTv: TextView? = null
    private var pressureTv: TextView? = null

    /**
     * This flag is only ever set to true, so after the first fix with a height the status line
     * stays hidden, even across pause and resume.
     */
    private var hasFix = false
    /** Smoothed pressure in hPa, NaN until the first reading. */
    private var pressure = Float.NaN

    /** A grant starts the updates at once; a denial leaves the prompt up. */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { startUpdates() }

    override val toolTitle: String get() = getString(R.string.alti_title)

    /** GPS altitude needs the fine location permission; coarse fixes carry no usable height. */
    private fun hasFineLocation() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    override fun buildContent() {
        requireLocationEnabledOrBanner()

        val hero = panel(16, 18).apply { gravity = Gravity.CENTER_HORIZONTAL }
        hero.addView(TextView(this).apply {
            text = getString(R.string.alti_gps_altitude); setTextColor(gc(R.color.gps_sub)); textSize = 11f
            letterSpacing = 0.08f; typeface = condensed(true)
        })
        gpsTv = TextView(this).apply {
            text = "—"; setTextColor(gc(R.color.gps_cyan)); textSize = 52f; typeface = condensed(true)
        }
        hero.addView(gpsTv)
        accuracyTv = TextView(this).apply { setTextColor(gc(R.color.gps_sub)); textSize = 13f; typeface = condensed(false) }
        hero.addView(accuracyTv)
        statusTv = TextView(this).apply {
            setTextColor(gc(R.color.gps_sub)); textSize = 13f; typeface = condensed(false); gravity = Gravity.CENTER
        }
        hero.addView(statusTv, lp(8))
        allowButton = neonButton(getString(R.string.alti_allow_location), primary = true).apply {
            setOnClickListener {
                // The launcher's callback ignores which permissions were granted and calls
                // startUpdates, which checks fine location again itself.
                permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            }
        }
        hero.addView(allowButton, lp(10))
        content.addView(hero, lp(12))

        val noSensor = getString(R.string.alti_no_sensor)
        val altitudeBlock = telemetry(getString(R.string.alti_pressure_altitude), if (pressureSensor == null) noSensor else "—", gc(R.color.gps_cyan))
        val pressureBlock = telemetry(getString(R.string.alti_pressure), if (pressureSensor == null) noSensor else "—", gc(R.color.gps_text), border = true)
        // The value TextView is taken as child 1 of each telemetry block, so the cast throws if
        // telemetry's layout changes.
        pressureAltitudeTv = altitudeBlock.getChildAt(1) as TextView
        pressureTv = pressureBlock.getChildAt(1) as TextView
        addPanel(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(altitudeBlock, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(pressureBlock, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }, top = 12)

        content.addView(TextView(this).apply {
            text = getString(R.string.alti_note); setTextColor(gc(R.color.gps_sub)); textSize = 12f
            gravity = Gravity.CENTER; setPadding(dp(8), dp(12), dp(8), 0)
        }, lp(4))
        // Runs once here so the allow button and status text match the current permission before
        // any update arrives.
        showStatus()
    }

    override fun onResume() {
        super.onResume()
        // Updates are requested again on every resume because onPause removed them.
        startUpdates()
        pressureSensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }

    override fun onPause() {
        super.onPause()
        // A failure while removing updates is swallowed so it cannot crash onPause.
        runCatching { locationManager.removeUpdates(this) }
        sensorManager.unregisterListener(this)
    }

    @SuppressLint("MissingPermission")
    private fun startUpdates() {
        // The status refreshes before the permission check, so a denial still shows the prompt and
        // button.
        showStatus()
        if (!hasFineLocation()) return
        // Asks for GPS fixes at most about once a second, with a minimum distance of 0 so fixes
        // are not held back by lack of movement. runCatching drops any exception the request
        // throws, and then no fixes arrive.
        runCatching { locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper()) }
    }

    private fun showStatus() {
        val allowed = hasFineLocation()
        allowButton?.visibility = if (allowed) View.GONE else View.VISIBLE
        statusTv?.text = getString(if (!allowed) R.string.alti_permission_needed else R.string.alti_waiting)
        // The status stays visible until the permission is granted and a fix has arrived, both
        // together.
        statusTv?.visibility = if (allowed && hasFix) View.GONE else View.VISIBLE
    }

    override fun onLocationChanged(location: Location) {
        // Network fixes often carry no height; those leave the last GPS figure up.
        if (!location.hasAltitude()) return
        hasFix = true
        gpsTv?.text = formatAltitude(location.altitude)
        // The accuracy line is cleared when a fix reports no vertical accuracy, so a stale figure
        // from an earlier fix is never shown.
        accuracyTv?.text = if (location.hasVerticalAccuracy()) getString(R.string.alti_accuracy, formatAltitude(location.verticalAccuracyMeters.toDouble())) else ""
        showStatus()
    }

    override fun onSensorChanged(event: SensorEvent) {
        // For example, a smoothed 1000.0 hPa and a raw reading of 1010.0 give 1000 + 0.15 × 10 =
        // 1001.5.
        val raw = event.values[0]
        // The same smoothing as the Barometer: the first reading seeds it, later ones move it by 15 %.
        pressure = if (pressure.isNaN()) raw else pressure + 0.15f * (raw - pressure)
        // The standard atmosphere's formula: weather moves it by tens of metres, hence the "~".
        pressureAltitudeTv?.text = "~" + formatAltitude(BaroMath.altitude(pressure))
        // String.format uses the default locale, so the decimal separator may be a comma.
        pressureTv?.text = "%.1f hPa".format(pressure)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /** Whole metres, or whole feet where heights are shown in feet. */
    private fun formatAltitude(metres: Double): String =
        if (AppUnits.feetForAltitude(this)) "${(metres * FEET_PER_METRE).roundToInt()} ft" else "${metres.roundToInt()} m"

    /**
     * Provider and status changes are ignored, so the screen keeps the last figures it showed.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    private companion object {
        /**
         * 100 m times this factor is 328.084, which formatAltitude rounds to "328 ft".
         */
        const val FEET_PER_METRE = 3.28084
    }
}
