/*
 * Turns GPS fixes into a live speed and a trip summary. Updates are requested in onResume through
 * startUpdates and removed in onPause, and the permission callback calls startUpdates too. Each
 * fix reaches onLocationChanged, which updates the trip state in first, previous, distanceM and
 * maxMs, then show redraws the gauge and the three figures. resetTrip clears that state, so the
 * next fix starts a new trip. showStatus runs from each of these paths, so the allow button and
 * status line follow the permission and whether a fix has arrived.
 */
package com.norvolio.smarttools.tools

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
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
import com.norvolio.smarttools.nav.GeoMath
import com.norvolio.smarttools.nav.GeoPoint
import com.norvolio.smarttools.view.NeonSpeedGaugeView
import kotlin.math.roundToInt

/**
 * Speedometer: GPS speed on a gauge in the person's speed unit, with the trip's top speed, average
 * speed and distance since the screen opened or the trip was reset.
 */
class SpeedometerActivity : GpsInstrumentActivity(), LocationListener {

    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }

    /**
     * The views are nullable and written with safe calls, so a call that comes before buildContent
     * changes nothing.
     */
    private var gauge: NeonSpeedGaugeView? = null
    private var speedTv: TextView? = null
    private var statusTv: TextView? = null
    private var allowButton: View? = null
    private var maxTv: TextView? = null
    private var avgTv: TextView? = null
    private var distanceTv: TextView? = null

    /**
     * The first fix of the trip; its time starts the average speed's clock.
     */
    private var first: Location? = null
    /**
     * The latest fix; the next segment starts here, and once it is set the status reads live.
     */
    private var previous: Location? = null
    /**
     * Metres travelled, counting only segments taken while moving.
     */
    private var distanceM = 0.0
    /**
     * Top speed in m/s, converted to the person's unit only when shown.
     */
    private var maxMs = 0.0

    /** A grant starts the updates at once; a denial leaves the prompt up. */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { startUpdates() }

    override val toolTitle: String get() = getString(R.string.speedo_title)

    /** GPS updates need the fine location permission; coarse alone would give no fixes at all. */
    private fun hasFineLocation() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    override fun buildContent() {
        requireLocationEnabledOrBanner()

        val hero = panel(16, 16).apply { gravity = Gravity.CENTER_HORIZONTAL }
        // Starts at zero against the full scale of the current unit.
        gauge = NeonSpeedGaugeView(this).apply { setValue(0f, fullScale()) }
        hero.addView(gauge, LinearLayout.LayoutParams(dp(260), dp(260)))
        speedTv = TextView(this).apply {
            text = "0"; setTextColor(gc(R.color.gps_cyan)); textSize = 48f; typeface = condensed(true)
        }
        hero.addView(speedTv)
        hero.addView(TextView(this).apply {
            // The unit symbol is read once here, while the figures are converted on every fix.
            text = AppUnits.speed(this@SpeedometerActivity).symbol
            setTextColor(gc(R.color.gps_sub)); textSize = 14f; typeface = condensed(true)
        })
        statusTv = TextView(this).apply {
            setTextColor(gc(R.color.gps_sub)); textSize = 13f; typeface = condensed(false); gravity = Gravity.CENTER
        }
        hero.addView(statusTv, lp(8))
        // showStatus hides this button once the fine permission is granted.
        allowButton = neonButton(getString(R.string.speedo_allow_location), primary = true).apply {
            setOnClickListener {
                permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            }
        }
        hero.addView(allowButton, lp(10))
        content.addView(hero, lp(12))

        val maxBlock = telemetry(getString(R.string.speedo_max), "—", gc(R.color.gps_text))
        val avgBlock = telemetry(getString(R.string.speedo_avg), "—", gc(R.color.gps_text), border = true)
        val distanceBlock = telemetry(getString(R.string.speedo_distance), "—", gc(R.color.gps_cyan), border = true)
        // Takes each block's second child as its value text, which the updates write to.
        maxTv = maxBlock.getChildAt(1) as TextView
        avgTv = avgBlock.getChildAt(1) as TextView
        distanceTv = distanceBlock.getChildAt(1) as TextView
        addPanel(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            listOf(maxBlock, avgBlock, distanceBlock).forEach {
                // Zero width with equal weight gives three equal columns.
                addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
        }, top = 12)

        content.addView(neonButton(getString(R.string.speedo_reset)).apply { setOnClickListener { resetTrip() } }, lp(12))
        // Sets the status line and button before any fix arrives.
        showStatus()
    }

    override fun onResume() {
        super.onResume()
        startUpdates()
    }

    override fun onPause() {
        super.onPause()
        // Wrapped so that a failure to remove updates cannot break onPause.
        runCatching { locationManager.removeUpdates(this) }
    }

    /**
     * The lint check is suppressed because startUpdates returns early without the fine permission;
     * fixes are asked for every second with no minimum distance.
     */
    @SuppressLint("MissingPermission")
    private fun startUpdates() {
        showStatus()
        // Without the permission, showStatus has already left the prompt and allow button showing.
        if (!hasFineLocation()) return
        // Without the GPS provider no request is made; the banner above says why.
        runCatching { locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper()) }
    }

    /**
     * A missing permission comes first, then waiting until the first fix, then live.
     */
    private fun showStatus() {
        val allowed = hasFineLocation()
        allowButton?.visibility = if (allowed) View.GONE else View.VISIBLE
        statusTv?.text = getString(
            when {
                !allowed -> R.string.speedo_permission_needed
                previous == null -> R.string.speedo_waiting
                else -> R.string.speedo_live
            },
        )
    }

    override fun onLocationChanged(location: Location) {
        // Read before previous is overwritten below, so the segment runs from the last fix to this
        // one.
        val last = previous
        // The first fix of a trip has no segment and adds no distance.
        val segment = last?.let { GeoMath.distanceMeters(point(it), point(location)) } ?: 0.0
        val seconds = last?.let { (location.time - it.time) / 1000.0 } ?: 0.0
        // A fix without a Doppler speed gets the speed of the way covered since the last one.
        val speedMs = when {
            // Without a Doppler speed, 20 m covered in 2 s gives 10 m/s; the first fix, with no
            // time gap, gives 0.
            location.hasSpeed() -> location.speed.toDouble()
            seconds > 0 -> segment / seconds
            else -> 0.0
        }
        // Standing still, GPS fixes wander by metres; counting that would add distance nobody travelled.
        if (speedMs >= STILL_MS) distanceM += segment
        // Set only once per trip, so the average's start time stays fixed until reset.
        if (first == null) first = location
        previous = location
        // The top speed includes speeds worked out from distance and time.
        maxMs = maxOf(maxMs, speedMs)
        show(speedMs)
    }

    private fun show(speedMs: Double) {
        val unit = AppUnits.speed(this)
        // Converts m/s into the chosen unit for both the gauge and the large figure.
        val value = unit.fromMs(speedMs)
        gauge?.setValue(value.toFloat(), fullScale())
        speedTv?.text = value.roundToInt().toString()
        maxTv?.text = AppUnits.formatSpeedMs(this, maxMs)
        val start = first
        val end = previous
        // Average is distance over time from first to latest fix: 1200 m over 120 s gives 10 m/s;
        // stops add time but no distance, so they lower it.
        val elapsedS = if (start != null && end != null) (end.time - start.time) / 1000.0 else 0.0
        avgTv?.text = if (elapsedS > 0) AppUnits.formatSpeedMs(this, distanceM / elapsedS) else "—"
        distanceTv?.text = AppUnits.formatDistanceM(this, distanceM)
        showStatus()
    }

    private fun resetTrip() {
        // With previous cleared, the next fix starts the new trip and no segment bridges the
        // reset.
        first = null; previous = null; distanceM = 0.0; maxMs = 0.0
        gauge?.setValue(0f, fullScale())
        speedTv?.text = "0"
        maxTv?.text = "—"; avgTv?.text = "—"; distanceTv?.text = "—"
        showStatus()
    }

    /** The gauge's top figure: 160 km/h, or 100 mph, covers road speeds in either unit. */
    private fun fullScale() = if (AppUnits.speed(this) == AppUnits.Speed.KMH) 160f else 100f

    /**
     * Only latitude and longitude go into the distance; altitude is ignored.
     */
    private fun point(location: Location) = GeoPoint(location.latitude, location.longitude)

    /**
     * The listener also requires these methods; they do nothing, so provider changes do not touch
     * the screen.
     */
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    /**
     * STILL_MS is compared with each fix's speed; at 0.4 m/s the segment is left out of the
     * distance.
     */
    private companion object {
        /** Below about 2 km/h a reading is taken as standing still. */
        const val STILL_MS = 0.5
    }
}
