/*
 * Builds an on-screen ruler tool. On start it loads a saved scale factor. It then lays out a unit
 * selector, a readout pill, a fixed-height ruler box with an optional back-camera preview behind
 * the ruler, and a calibration section. The ruler's onChange stores a length in lastMm, and
 * renderPill formats it in the selected unit. Calibrating turns the bar width into mm at scale 1
 * and divides the card width by it. The result is saved under "ruler_scale" and pushed into the
 * ruler. The camera switch runs through the permission check, enableCamera and bindCamera; onPause
 * unbinds, and onResume rebinds while cameraOn is set.
 */
package com.norvolio.smarttools.tools

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.norvolio.smarttools.R
import com.norvolio.smarttools.cm.CmFormat
import com.norvolio.smarttools.cm.RulerCalibration.Companion.CARD_WIDTH_MM
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.CalibrationView
import com.norvolio.smarttools.view.RulerView

/**
 * On-screen ruler with calibration + optional camera overlay. [RulerView] measures
 * physical mm via the display's ydpi times a calibration [scale]; [CalibrationView]
 * lets the user size a bar to a card's width (85.6 mm → sets `scale`).
 */
class ScreenRulerActivity : BaseToolActivity() {

    /**
     * Holds the "ruler_scale" key: buildContent reads it, the calibrate button writes it and the
     * reset button removes it.
     */
    private val sp by lazy { getSharedPreferences("stp_tools", MODE_PRIVATE) }

    /**
     * Calibration factor, where 1f means uncalibrated. updateCalLabel, renderScaleRow and both
     * calls to ruler.setCalibration read it, so every one of them must be re-run after it changes.
     */
    private var scale = 1f
    /**
     * Holds the last length reported by the ruler. Until the ruler first reports, renderPill
     * formats 0 in the chosen unit.
     */
    private var lastMm = 0f
    /**
     * Tracks whether the camera should run. bindCamera checks it after the provider arrives
     * asynchronously, and onResume checks it before rebinding.
     */
    private var cameraOn = false

    private lateinit var ruler: RulerView
    private lateinit var calWidthLabel: TextView
    private lateinit var scaleRow: TextView
    private lateinit var pill: TextView
    private lateinit var unit: Segmented

    private var previewView: PreviewView? = null
    /**
     * camSwitch and camHint are created only when hasCamera() is true, so every ?. call on them
     * does nothing on devices without a camera.
     */
    private var camSwitch: MaterialSwitch? = null
    private var camHint: TextView? = null
    private var cameraProvider: ProcessCameraProvider? = null

    /**
     * xdpi sizes the horizontal calibration bar and ydpi feeds the vertical ruler. Both are read
     * again from resources on each access.
     */
    private val xdpi get() = resources.displayMetrics.xdpi
    private val ydpi get() = resources.displayMetrics.ydpi

    override val toolTitle: String get() = getString(R.string.sr_title)

    /**
     * Registered as a field initialiser, before the activity starts. If permission is denied,
     * unchecking the switch fires its listener, which runs disableCamera.
     */
    private val permLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) enableCamera() else {
                camSwitch?.isChecked = false
                toast(getString(R.string.sr_cam_perm_needed))
            }
        }

    override fun buildContent() {
        // Must run before the ruler and calibration bar are built, because both read scale.
        scale = sp.getFloat("ruler_scale", 1f)

        sectionLabel(getString(R.string.sr_unit))
        // Indexes 0 = cm, 1 = inch and 2 = mm must match the when in renderPill. Index 0 starts
        // selected.
        unit = addSegmented(listOf("cm", getString(R.string.sr_unit_inch), "mm"), 0).also {
            it.onChange { renderPill() }
        }

        // Readout pill
        pill = TextView(this).apply {
            gravity = Gravity.CENTER
            textSize = 22f
            setTextColor(colorInt(R.color.st_white))
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            background = GradientDrawable().apply {
                cornerRadius = dp(14).toFloat(); setColor(colorInt(R.color.st_accent))
            }
            setPadding(dp(20), dp(12), dp(20), dp(12))
        }
        content.addView(
            LinearLayout(this).apply {
                gravity = Gravity.CENTER
                addView(pill)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(14) },
        )

        // Ruler canvas (+ optional camera behind) — fixed height.
        ruler = RulerView(this).apply {
            setCalibration(ydpi, scale)
            onChange = { mm -> lastMm = mm; renderPill() }
        }
        // Starts hidden and sits 60 dp in from the box's left edge. The ruler is added after it,
        // so the ruler draws on top and covers the whole box.
        previewView = PreviewView(this).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            visibility = View.GONE
        }
        val rulerBox = FrameLayout(this).apply {
            setBackgroundColor(colorInt(R.color.st_bg))
            addView(previewView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            ).apply { leftMargin = dp(60) })
            addView(ruler, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            ))
        }
        content.addView(rulerBox, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(400))
            .apply { topMargin = dp(14) })

        // Camera toggle (only if the device has a camera)
        if (hasCamera()) {
            content.addView(
                LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setBackgroundResource(R.drawable.bg_field)
                    setPadding(dp(14), dp(8), dp(12), dp(8))
                    addView(TextView(this@ScreenRulerActivity).apply {
                        text = getString(R.string.sr_camera_bg); setTextColor(colorInt(R.color.st_text)); textSize = 15f
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    camSwitch = MaterialSwitch(this@ScreenRulerActivity).apply {
                        setOnCheckedChangeListener { _, checked ->
                            if (checked) requestCamera() else disableCamera()
                        }
                    }
                    addView(camSwitch)
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(12) },
            )
            camHint = TextView(this).apply {
                text = getString(R.string.sr_cam_hint); setTextColor(colorInt(R.color.st_sub)); textSize = 12f
                setLineSpacing(0f, 1.15f); visibility = View.GONE
            }
            content.addView(camHint, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(6) })
        }

        // Calibration section
        sectionLabel(getString(R.string.sr_calibration))
        content.addView(TextView(this).apply {
            text = getString(R.string.sr_calib_instr)
            setTextColor(colorInt(R.color.st_sub)); textSize = 12.5f; setLineSpacing(0f, 1.1f)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // 85.6 mm is the width of a standard ID-1 card
        val calib = CalibrationView(this).apply {
            // Starts at the card width under the saved scale, so a device that was calibrated
            // before shows the bar at its calibrated size.
            widthPx = CmFormat.mmToPx(CARD_WIDTH_MM, xdpi, scale)
            setOnChange { px -> updateCalLabel(px) }
        }
        content.addView(calib, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(10) })
        calWidthLabel = TextView(this).apply {
            gravity = Gravity.CENTER; setTextColor(colorInt(R.color.st_sub)); textSize = 13f
        }
        content.addView(calWidthLabel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(6) })
        updateCalLabel(calib.widthPx)

        content.addView(MaterialButton(this).apply {
            text = getString(R.string.sr_equals_card); isAllCaps = false; textSize = 15f
            setBackgroundResource(R.drawable.bg_button_primary)
            backgroundTintList = null; setTextColor(colorInt(R.color.st_white))
            setOnClickListener {
                // Despite its name this value is in mm, taken at scale 1. For example, a bar that
                // reads 80 mm at scale 1 gives scale = CARD_WIDTH_MM / 80.
                val widthPxAt1 = CmFormat.pxToMm(calib.widthPx, xdpi, 1f) // mm at scale 1
                // Skips a zero or negative width, which would divide by zero or give a negative
                // scale. In that case nothing changes and no toast is shown.
                if (widthPxAt1 > 0f) {
                    scale = CARD_WIDTH_MM / widthPxAt1
                    sp.edit().putFloat("ruler_scale", scale).apply()
                    ruler.setCalibration(ydpi, scale)
                    // The label is redrawn under the new scale, and the scale row shows it to
                    // three decimals.
                    updateCalLabel(calib.widthPx); renderScaleRow()
                    toast(getString(R.string.sr_calibrated))
                }
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50))
            .apply { topMargin = dp(12) })

        addCard().also { c ->
            scaleRow = c.row(getString(R.string.sr_scale_factor), "")
            // Built once from ydpi and never refreshed.
            c.row(getString(R.string.sr_screen_density), "%.0f dpi".format(ydpi))
            renderScaleRow()
        }

        content.addView(MaterialButton(this).apply {
            text = getString(R.string.sr_reset_calib); isAllCaps = false; textSize = 14f
            setBackgroundResource(R.drawable.bg_field)
            backgroundTintList = null; setTextColor(colorInt(R.color.st_accent))
            setOnClickListener {
                // With the key removed, the next buildContent falls back to the 1f default.
                scale = 1f; sp.edit().remove("ruler_scale").apply()
                ruler.setCalibration(ydpi, scale)
                // Resizes the bar to the card width at scale 1.
                calib.widthPx = CmFormat.mmToPx(CARD_WIDTH_MM, xdpi, scale)
                updateCalLabel(calib.widthPx); renderScaleRow()
                toast(getString(R.string.sr_reset))
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46))
            .apply { topMargin = dp(10) })
    }

    /**
     * Converts the bar's pixel width to mm using the current scale, so the label changes after a
     * calibration or a reset even when the bar itself is not moved.
     */
    private fun updateCalLabel(px: Float) {
        calWidthLabel.text = getString(R.string.sr_card_width,
            CmFormat.mm(CmFormat.pxToMm(px, xdpi, scale)))
    }

    private fun renderScaleRow() { scaleRow.text = "%.3f×".format(scale) }

    private fun renderPill() {
        // Any index other than 0 or 1 falls through to mm.
        pill.text = when (unit.selected) {
            0 -> CmFormat.cm(lastMm); 1 -> CmFormat.inches(lastMm); else -> CmFormat.mm(lastMm)
        }
    }

    // ── Camera ──────────────────────────────────────────────────────────────

    private fun hasCamera() = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    private fun hasPermission() = ContextCompat.checkSelfPermission(this,
        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun requestCamera() {
        // If permission is already granted the launcher is skipped. Otherwise the flow continues
        // in the permLauncher callback.
        if (hasPermission()) enableCamera() else permLauncher.launch(Manifest.permission.CAMERA)
    }

    private fun enableCamera() {
        cameraOn = true
        // Keeps the switch in step when this is reached from the permission callback. From the
        // switch path it is already checked, so this changes nothing there.
        camSwitch?.isChecked = true
        previewView?.visibility = View.VISIBLE
        camHint?.visibility = View.VISIBLE
        bindCamera()
    }

    private fun disableCamera() {
        cameraOn = false
        previewView?.visibility = View.GONE
        camHint?.visibility = View.GONE
        // runCatching swallows any exception from unbinding. If the provider was never fetched,
        // this call does nothing.
        runCatching { cameraProvider?.unbindAll() }
    }

    private fun bindCamera() {
        // The provider arrives through a future. Its listener runs on the main executor, so it can
        // touch views and bind the camera on the main thread.
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            // A failed future exits quietly, leaving cameraProvider as it was.
            val provider = runCatching { future.get() }.getOrNull() ?: return@addListener
            cameraProvider = provider
            // The provider is stored before this check, so a switch turned off while waiting still
            // leaves a provider for later unbinds.
            if (!cameraOn) return@addListener
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView?.surfaceProvider)
            }
            // Unbinds first so that repeated calls from enableCamera and onResume do not stack
            // several previews.
            provider.unbindAll()
            runCatching {
                // If binding fails, only a toast is shown; cameraOn and the switch stay on.
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview)
            }.onFailure { toast(getString(R.string.cm_couldnt_start_camera)) }
        }, ContextCompat.getMainExecutor(this))
    }

    override fun onResume() {
        super.onResume()
        // Checks permission again, because it may have been revoked while the activity was paused.
        if (cameraOn && hasPermission()) bindCamera()
    }

    override fun onPause() {
        super.onPause()
        // Leaves cameraOn unchanged, so onResume binds the camera again.
        runCatching { cameraProvider?.unbindAll() }
    }
}
