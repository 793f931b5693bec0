package com.norvolio.smarttools.tools

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.norvolio.smarttools.R
import com.norvolio.smarttools.cm.GlintFinder
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.CameraXFrames
import com.norvolio.smarttools.util.dp
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Hidden camera detector: two checks and how to use them. The magnetic scan takes the field where
 * it starts as its baseline and flags a rise of more than [SPIKE_DELTA] µT, as the electronics of
 * a camera give when the phone passes close. The lens check looks through the camera for the
 * small bright point a lens throws back under the torch ([GlintFinder]).
 */
class HiddenCameraDetectorActivity : BaseToolActivity(), SensorEventListener {

    private val sensorManager by lazy { getSystemService(SENSOR_SERVICE) as SensorManager }
    private val magnetometer by lazy { sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) }
    private val preview by lazy { PreviewView(this).apply { scaleType = PreviewView.ScaleType.FILL_CENTER } }
    private val camera by lazy { CameraXFrames(this, preview) { toast(getString(R.string.pd_scan_cant_start)) } }
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { render() }

    private var scanning = false
    private var baseline: Float? = null
    private var peak = 0f
    private var lensLive = false
    private var field: TextView? = null
    private var peakValue: TextView? = null
    private var verdict: TextView? = null
    private var scanButton: MaterialButton? = null
    private var lensResult: TextView? = null

    override val toolTitle: String get() = getString(R.string.hcd_title)

    override fun buildContent() = render()

    override fun onResume() {
        super.onResume()
        if (scanning) listen()
        if (lensLive) startLens()
    }

    override fun onPause() {
        super.onPause()
        sensorManager.unregisterListener(this)
        camera.stop()
    }

    private fun render() {
        content.removeAllViews()
        camera.stop()
        lensLive = false
        sectionLabel(getString(R.string.hcd_magnetic))
        if (magnetometer == null) {
            addInfoCard(R.drawable.ic_info_circle, getString(R.string.hcd_no_sensor), R.color.st_warn, 0)
        } else {
            val card = addCard(0)
            field = card.row(getString(R.string.md_strength), "—", Emphasis.ACCENT)
            peakValue = card.row(getString(R.string.hcd_peak), "—")
            verdict = card.row(getString(R.string.md_status), getString(R.string.hcd_idle))
            scanButton = addPrimaryButton(getString(if (scanning) R.string.hcd_stop else R.string.hcd_start)).apply {
                setOnClickListener { if (scanning) stopScan() else startScan() }
            }
        }

        sectionLabel(getString(R.string.hcd_lens))
        when {
            !packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ->
                addInfoCard(R.drawable.ic_camera, getString(R.string.pd_nv_no_cam_msg), R.color.st_warn, 0)
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED -> {
                addInfoCard(R.drawable.ic_camera, getString(R.string.hcd_perm_msg), R.color.st_warn, 0)
                addPrimaryButton(getString(R.string.pd_nv_grant_cam)).setOnClickListener { permission.launch(Manifest.permission.CAMERA) }
            }
            else -> {
                (preview.parent as? FrameLayout)?.removeView(preview)
                content.addView(FrameLayout(this).apply {
                    setBackgroundColor(colorInt(R.color.st_cam_surface))
                    addView(preview, FrameLayout.LayoutParams(-1, -1))
                }, LinearLayout.LayoutParams(-1, dp(240)))
                lensResult = addCard().row(getString(R.string.hcd_lens_result), getString(R.string.si_waiting))
                lensLive = true
                startLens()
            }
        }

        sectionLabel(getString(R.string.hcd_how))
        listOf(R.string.hcd_tip_sweep, R.string.hcd_tip_dark, R.string.hcd_tip_spots, R.string.hcd_tip_limits).forEach {
            addInfoCard(R.drawable.ic_info_circle, getString(it), R.color.st_accent, 8)
        }
    }

    private fun startScan() {
        scanning = true
        baseline = null
        peak = 0f
        verdict?.text = getString(R.string.hcd_scanning)
        scanButton?.text = getString(R.string.hcd_stop)
        listen()
    }

    private fun stopScan() {
        scanning = false
        sensorManager.unregisterListener(this)
        scanButton?.text = getString(R.string.hcd_start)
    }

    private fun listen() {
        magnetometer?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!scanning) return
        val (x, y, z) = Triple(event.values[0], event.values[1], event.values[2])
        val strength = sqrt(x * x + y * y + z * z)
        val base = baseline ?: strength.also { baseline = it }
        val change = abs(strength - base)
        peak = maxOf(peak, change)
        field?.text = "%.1f µT".format(strength)
        peakValue?.text = "+%.1f µT".format(peak)
        val spike = change > SPIKE_DELTA
        verdict?.text = getString(if (spike) R.string.hcd_spike else R.string.hcd_scanning)
        verdict?.setTextColor(emphasisColor(if (spike) Emphasis.WARN else Emphasis.NONE))
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun startLens() = camera.start { frame ->
        // Read on the camera's worker thread; shown on the main one.
        val scan = GlintFinder.scan(frame)
        runOnUiThread { showLens(scan) }
    }

    private fun showLens(scan: GlintFinder.Scan) {
        val view = lensResult ?: return
        view.text = when (scan.verdict) {
            GlintFinder.Verdict.CLEAR -> getString(R.string.hcd_lens_clear)
            GlintFinder.Verdict.TOO_BRIGHT -> getString(R.string.hcd_lens_too_bright)
            GlintFinder.Verdict.GLINT -> getString(R.string.hcd_lens_glint, place(scan.x, scan.y))
        }
        view.setTextColor(emphasisColor(if (scan.verdict == GlintFinder.Verdict.GLINT) Emphasis.WARN else Emphasis.GOOD))
    }

    /** Where in the picture, in thirds: "top left", "centre", … */
    private fun place(x: Float, y: Float): String {
        val rows = listOf(R.string.hcd_top, R.string.hcd_middle, R.string.hcd_bottom)
        val columns = listOf(R.string.hcd_left, R.string.hcd_middle, R.string.hcd_right)
        val row = rows[(y * 3).toInt().coerceIn(0, 2)]
        val column = columns[(x * 3).toInt().coerceIn(0, 2)]
        return if (row == column) getString(R.string.hcd_centre) else "${getString(row)} ${getString(column)}"
    }

    companion object {
        /** Smaller than a metal detector's alert: a camera's circuit board disturbs the field little. */
        const val SPIKE_DELTA = 15f
    }
}
