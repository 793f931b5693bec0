package com.norvolio.smarttools.tools

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.cm.ColorNames
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.util.CameraXFrames
import com.norvolio.smarttools.util.dp

/**
 * Colour detector: the camera's picture with a crosshair at its centre; the colour under the
 * crosshair is shown as a swatch with its name, hex and RGB codes, and its hex code is copied
 * on a tap.
 */
class ColorDetectorActivity : BaseToolActivity() {

    private val preview by lazy { PreviewView(this).apply { scaleType = PreviewView.ScaleType.FILL_CENTER } }
    private val camera by lazy { CameraXFrames(this, preview) { toast(getString(R.string.pd_scan_cant_start)) } }
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { render() }

    /** Whether the live picture is on screen, so frames are read. */
    private var live = false
    private var color: Int? = null
    private lateinit var swatch: View
    private lateinit var name: TextView
    private lateinit var hex: TextView
    private lateinit var rgb: TextView

    override val toolTitle: String get() = getString(R.string.cdt_title)

    override fun buildContent() = render()

    override fun onResume() {
        super.onResume()
        if (live) start()
    }

    override fun onPause() {
        super.onPause()
        camera.stop()
    }

    private fun render() {
        content.removeAllViews()
        camera.stop()
        live = false
        when {
            !packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ->
                moduleEmptyState(R.drawable.ic_tool_color_detector, getString(R.string.pd_nv_no_cam), getString(R.string.pd_nv_no_cam_msg))
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED -> {
                moduleEmptyState(R.drawable.ic_tool_color_detector, getString(R.string.pd_nv_perm_title), getString(R.string.cdt_perm_msg))
                addPrimaryButton(getString(R.string.pd_nv_grant_cam)).setOnClickListener { permission.launch(Manifest.permission.CAMERA) }
            }
            else -> renderLive()
        }
    }

    private fun renderLive() {
        (preview.parent as? FrameLayout)?.removeView(preview)
        content.addView(FrameLayout(this).apply {
            setBackgroundColor(colorInt(R.color.st_cam_surface))
            addView(preview, FrameLayout.LayoutParams(-1, -1))
            addView(ImageView(context).apply { setImageResource(R.drawable.ic_crosshair_reticle) },
                FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER))
        }, LinearLayout.LayoutParams(-1, dp(280)))
        val card = addCard()
        swatch = View(this).apply { background = GradientDrawable().apply { cornerRadius = dp(12).toFloat(); setColor(colorInt(R.color.st_field)) } }
        card.addView(swatch, LinearLayout.LayoutParams(-1, dp(56)).apply { topMargin = dp(10) })
        name = card.row(getString(R.string.cdt_name), getString(R.string.cdt_waiting), Emphasis.ACCENT)
        hex = card.row(getString(R.string.cdt_hex), "—")
        rgb = card.row(getString(R.string.cdt_rgb), "—")
        addPrimaryButton(getString(R.string.cdt_copy)).setOnClickListener {
            color?.let { copyToClipboard(getString(R.string.cdt_title), ColorNames.hex(it)) }
        }
        addInfoCard(R.drawable.ic_info_circle, getString(R.string.cdt_hint), R.color.st_accent)
        live = true
        start()
    }

    private fun start() = camera.start { frame ->
        // Frames come on the camera's worker thread; the views change on the main one.
        val seen = ColorNames.centre(frame)
        runOnUiThread { show(seen) }
    }

    private fun show(seen: Int) {
        if (!live || isFinishing) return
        color = seen
        (swatch.background as GradientDrawable).setColor(seen)
        name.text = ColorNames.nameOf(seen)
        hex.text = ColorNames.hex(seen)
        rgb.text = ColorNames.rgb(seen)
    }
}
