/*
 * Records a GPS track as a line on the inherited map and shows distance, elapsed time, average
 * speed and current speed. The start button toggles tracking. Starting registers for GPS fixes and
 * posts a once-per-second ticker. Each fix appends a point, and the stats refresh from both the
 * ticker and onPointsChanged. Elapsed time is accumulatedMs plus the open segment since
 * segStartMs, so paused spans are excluded. onPause drops the fixes and the ticker but leaves
 * tracking set, so onResume restarts both for a running session.
 */
package com.norvolio.smarttools.tools

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.maps.model.LatLng
import com.norvolio.smarttools.R
import com.norvolio.smarttools.fb.Analytics
import com.norvolio.smarttools.nav.DistanceUnit
import com.norvolio.smarttools.nav.GeoMath

class GpsTrackerActivity : MapToolActivity(), LocationListener {

    /**
     * Points come only from location fixes, never from taps, and they are drawn as a line without
     * vertex markers.
     */
    override val drawMode = DrawMode.LINE
    override val tapToAddPoints = false
    override val markerVertices = false

    override val toolTitle get() = getString(R.string.mps_gps_tracker_title)
    override fun buildControls() {
        requireLocationEnabledOrBanner()
        val distRow = telemetry(getString(R.string.mps_distance), "0 m", gc(R.color.gps_cyan))
        // Each value TextView is read as child 1 of its telemetry row, so these casts depend on
        // that row layout.
        distTv = distRow.getChildAt(1) as TextView
        val durRow = telemetry(getString(R.string.mps_trk_duration), "00:00:00", gc(R.color.gps_text), border = true)
        durTv = durRow.getChildAt(1) as TextView
        val avgRow = telemetry(getString(R.string.mps_avg_speed), "0 km/h", gc(R.color.gps_text))
        avgTv = avgRow.getChildAt(1) as TextView
        val curRow = telemetry(getString(R.string.mps_trk_current), "0 km/h", gc(R.color.gps_cyan), border = true)
        curTv = curRow.getChildAt(1) as TextView
        addPanel(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(LinearLayout(this@GpsTrackerActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(distRow, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    addView(durRow, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                })
                addView(LinearLayout(this@GpsTrackerActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(avgRow, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    addView(curRow, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(14) })
            },
            marginBottom = 12
        )
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            val start = neonButton(getString(R.string.mps_trk_start), primary = true).apply {
                setOnClickListener { toggleTracking() }
            }
            // Kept so that start, stop and reset can relabel the same button as start, pause or
            // resume.
            startBtn = start
            addView(start, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = dp(6)
            })
            addView(neonButton(getString(R.string.mps_clear), primary = false).apply {
                setOnClickListener { resetTrack() }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp(6)
            })
        }, lp(14))
    }

    private var distTv: TextView? = null
    private var durTv: TextView? = null
    private var avgTv: TextView? = null
    private var curTv: TextView? = null
    private var startBtn: TextView? = null
    /**
     * The camera centers only on the first fix after launch or a reset, so the user can pan freely
     * afterwards.
     */
    private var centered = false

    private val lm by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    private val handler = Handler(Looper.getMainLooper())

    private var tracking = false
    private var segStartMs = 0L
    private var accumulatedMs = 0L // total elapsed across pause/resume
    private var currentKmh = 0f

    /**
     * Reposts itself every 1000 ms until removeCallbacks runs, so the duration advances even when
     * no fixes arrive.
     */
    private val ticker = object : Runnable {
        override fun run() {
            updateStats()
            handler.postDelayed(this, 1000)
        }
    }

    private fun toggleTracking() = if (tracking) stopTracking() else startTracking()

    private fun startTracking() {
        if (!hasLocationPermission()) {
            toast(getString(R.string.mps_trk_perm_needed)); return
        }
        // An exception from the provider check counts as disabled, so tracking does not start.
        if (runCatching { lm.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false).not()) {
            toast(getString(R.string.mps_trk_turn_on_gps)); return
        }
        tracking = true
        segStartMs = System.currentTimeMillis()
        startBtn?.text = getString(R.string.mps_trk_pause)
        Analytics.action(this, toolTitle, "tracking_started")
        requestUpdates()
        handler.post(ticker)
    }

    private fun stopTracking() {
        // The guard keeps a second stop, such as reset after a pause, from adding the segment
        // again. Start at 0 s, pause at 90 s gives 90000 ms. Resume at 120 s, and at 150 s
        // durationMs is 120000.
        if (tracking) accumulatedMs += System.currentTimeMillis() - segStartMs
        tracking = false
        startBtn?.text = getString(R.string.mps_trk_resume)
        runCatching { lm.removeUpdates(this) }
        handler.removeCallbacks(ticker)
        updateStats()
    }

    private fun durationMs(): Long =
        accumulatedMs + if (tracking) System.currentTimeMillis() - segStartMs else 0L

    private fun requestUpdates() {
        if (!hasLocationPermission()) return
        // Only request updates while the GPS provider is enabled.
        if (runCatching { lm.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)) {
            runCatching {
                // A 1000 ms interval with 0 m minimum distance delivers fixes even when standing
                // still. The main looper lets the callback update the views directly.
                lm.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper()
                )
            }
        }
    }

    override fun onLocationChanged(location: Location) {
        // Converts m/s to km/h, so 5 m/s shows as 18.0. A fix without speed reads 0.
        currentKmh = (if (location.hasSpeed()) location.speed else 0f) * 3.6f
        // Centering uses the same fix, so the first point is in view.
        addPoint(LatLng(location.latitude, location.longitude))
        if (!centered) {
            centered = true
            centerOn(LatLng(location.latitude, location.longitude))
        }
    }

    override fun onPointsChanged() = updateStats()

    private fun updateStats() {
        val distM = GeoMath.pathLength(geoPoints())
        distTv?.text = GeoMath.formatDistance(distM, DistanceUnit.METRIC)
        val s = durationMs() / 1000
        // Whole seconds split into h:m:s, so 3725 s shows as 01:02:05.
        durTv?.text = String.format("%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
        // A 1000 m path over 300 s gives 12.0 km/h. At s = 0 the value is 0 instead of dividing by
        // zero.
        val avg = if (s > 0) (distM / s) * 3.6 else 0.0
        avgTv?.text = String.format("%.1f km/h", avg)
        curTv?.text = String.format("%.1f km/h", currentKmh)
    }

    private fun resetTrack() {
        // Stopping first folds the open segment into accumulatedMs before it is zeroed. The resume
        // label it sets is then replaced with start.
        stopTracking()
        accumulatedMs = 0L
        currentKmh = 0f
        centered = false
        clearPoints()
        startBtn?.text = getString(R.string.mps_trk_start)
        updateStats()
    }

    @Deprecated("Deprecated in API 29")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    override fun onResume() {
        super.onResume()
        // Only a running session re-registers. A paused one stays idle until the user resumes it.
        if (tracking) { requestUpdates(); handler.post(ticker) }
    }

    // Stop sampling while backgrounded, but KEEP tracking — the session survives.
    override fun onPause() {
        super.onPause()
        // segStartMs is left untouched, so time spent in the background still counts toward the
        // duration once tracking continues.
        runCatching { lm.removeUpdates(this) }
        handler.removeCallbacks(ticker)
    }
}
