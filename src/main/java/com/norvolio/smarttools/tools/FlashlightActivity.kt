/*
 * Runs a flashlight screen that drives the camera torch and a coloured on-screen light panel.
 * buildContent lays out a power button, pattern chips (only when a flash camera was found), a
 * colour panel with swatches and a full-brightness switch. Power taps and mode changes go through
 * applyMode, which either lights the torch steadily or posts patRunner on the main-looper handler
 * to step through timed on/off states via setTorch. torchOn, pattern and patIdx are shared by the
 * click handlers, the runner and setTorch's failure path. onPause stops any pattern, turns the
 * torch off and restores window brightness, and onResume reapplies full brightness if the switch
 * is on.
 */
package com.norvolio.smarttools.tools

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp

/** Flashlight — torch via CameraManager + a screen-light panel. */
class FlashlightActivity : BaseToolActivity() {

    private val cameraManager by lazy { getSystemService(CAMERA_SERVICE) as CameraManager }

    /**
     * Computed once, on first use, as the first camera id whose characteristics report a flash.
     * Any exception while querying gives null, which leaves the power control inert and shows a
     * notice instead of the pattern chips.
     */
    private val torchId: String? by lazy {
        runCatching {
            cameraManager.cameraIdList.firstOrNull { id ->
                cameraManager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
        }.getOrNull()
    }

    private var torchOn = false
    private lateinit var powerBtn: TextView

    /**
     * These numbers match the chip positions passed to addChipRow, so chip index and mode stay
     * interchangeable.
     */
    private var mode = 0 // 0 steady, 1 SOS, 2 strobe, 3 beacon
    private val handler = Handler(Looper.getMainLooper())
    private data class Step(val on: Boolean, val ms: Long)
    private var pattern: List<Step> = emptyList()
    private var patIdx = 0
    /**
     * Each run applies one step, advances the index and reschedules itself after that step's
     * duration, so ms is how long the state is held. Strobe [on 80, off 80] gives on at 0 ms, off
     * at 80, on at 160. An empty pattern returns without rescheduling, which ends the loop.
     */
    private val patRunner = object : Runnable {
        override fun run() {
            if (pattern.isEmpty()) return
            val s = pattern[patIdx]
            setTorch(s.on)
            patIdx = (patIdx + 1) % pattern.size
            handler.postDelayed(this, s.ms)
        }
    }

    private var screenColor = Color.WHITE
    private var panel: View? = null
    private var fullBright = false

    override val toolTitle: String get() = getString(R.string.pd_flash_title)

    override fun buildContent() {
        // Big on/off control.
        powerBtn = TextView(this).apply {
            text = getString(R.string.pd_flash_off)
            gravity = Gravity.CENTER
            textSize = 20f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setOnClickListener {
                torchOn = !torchOn
                applyMode()
                renderPower()
            }
            // After the listener, which makes the view clickable: without a flash it stays inert.
            isClickable = torchId != null
        }
        renderPower()
        val powerRow = LinearLayout(this).apply { gravity = Gravity.CENTER }
        powerRow.addView(powerBtn, LinearLayout.LayoutParams(dp(150), dp(150)))
        content.addView(powerRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).also { it.topMargin = dp(16) })
        if (torchId == null) {
            content.addView(TextView(this).apply {
                text = getString(R.string.pd_flash_no_flash)
                gravity = Gravity.CENTER
                setTextColor(colorInt(R.color.st_sub))
                textSize = 13f
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).also { it.topMargin = dp(10) })
        } else {
            // Patterns
            sectionLabel(getString(R.string.pd_flash_mode))
            // The label order must follow the mode numbers that applyMode switches on. The current
            // mode is passed as the initial selection.
            addChipRow(listOf(getString(R.string.pd_flash_steady), "SOS", getString(R.string.pd_flash_strobe), getString(R.string.pd_flash_beacon)), mode, 0)
                .onChange { mode = it; applyMode() }
        }

        // Screen light
        sectionLabel(getString(R.string.pd_flash_screen_light))
        panel = View(this@FlashlightActivity).apply {
            background = GradientDrawable().apply { cornerRadius = dp(16).toFloat(); setColor(screenColor) }
        }
        // Safe to dereference here because panel was assigned just above. The swatch listeners
        // still use a safe cast.
        content.addView(panel!!, LinearLayout.LayoutParams(MATCH_PARENT, dp(150)))
        // Color swatches
        val sw = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        for (c in listOf(Color.WHITE, Color.parseColor("#FFEB3B"), Color.parseColor("#EF5350"), Color.parseColor("#66BB6A"), Color.parseColor("#42A5F5"), Color.parseColor("#AB47BC"))) {
            sw.addView(View(this).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(c); setStroke(dp(1), colorInt(R.color.st_field_border)) }
                isClickable = true
                // Recolours the existing drawable rather than replacing it, so the 16 dp corner
                // radius is kept.
                setOnClickListener { screenColor = c; (panel?.background as? GradientDrawable)?.setColor(c) }
            }, LinearLayout.LayoutParams(dp(38), dp(38)).also { it.marginStart = dp(6); it.marginEnd = dp(6) })
        }
        content.addView(sw, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).also { it.topMargin = dp(12) })
        // Max brightness
        val maxRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundResource(R.drawable.bg_field)
            setPadding(dp(14), dp(10), dp(12), dp(10))
        }
        maxRow.addView(TextView(this).apply { text = getString(R.string.pd_flash_full_bright); setTextColor(colorInt(R.color.st_text)); textSize = 15f }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        maxRow.addView(MaterialSwitch(this).apply {
            // BRIGHTNESS_OVERRIDE_NONE is negative, so unchecking hands brightness back to the
            // system. fullBright is remembered so onResume can reapply it after onPause resets it.
            setOnCheckedChangeListener { _, c -> fullBright = c; setScreenBrightness(if (c) 1f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) }
        })
        content.addView(maxRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).also { it.topMargin = dp(12) })
    }

    override fun onPause() {
        super.onPause()
        // The pending step is removed first, so the runner cannot turn the torch back on after the
        // setTorch(false) call below.
        handler.removeCallbacks(patRunner)
        // torchOn is cleared, so after returning the user must tap again. The chosen mode is kept.
        torchOn = false; setTorch(false)
        setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE)
        if (::powerBtn.isInitialized) renderPower()
    }

    override fun onResume() {
        super.onResume()
        // Only brightness is restored here. The torch stays off until the next tap.
        if (fullBright) setScreenBrightness(1f)
    }

    private fun renderPower() {
        powerBtn.text = getString(if (torchOn) R.string.pd_flash_on else R.string.pd_flash_off)
        powerBtn.setTextColor(colorInt(if (torchOn) R.color.st_white else R.color.st_sub))
        powerBtn.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(colorInt(if (torchOn) R.color.st_accent else R.color.st_field))
            if (!torchOn) setStroke(dp(2), colorInt(R.color.st_field_border))
        }
    }

    private fun applyMode() {
        // Cancelling any queued step first means a mode change never leaves two runner loops
        // alternating the torch.
        handler.removeCallbacks(patRunner)
        if (!torchOn) { setTorch(false); return }
        when (mode) {
            0 -> { pattern = emptyList(); setTorch(true) }
            // The index is reset so every pattern starts from its first step, which is on.
            1 -> { pattern = sosPattern(); patIdx = 0; handler.post(patRunner) }
            2 -> { pattern = listOf(Step(true, 80), Step(false, 80)); patIdx = 0; handler.post(patRunner) }
            else -> { pattern = listOf(Step(true, 120), Step(false, 1400)); patIdx = 0; handler.post(patRunner) }
        }
    }

    /**
     * Builds one cycle of 6800 ms: three dots (1200), 300, three dashes (2400), 300, three dots
     * (1200), 1400. Extra off steps follow a 200 ms off, so the gap after a letter is 500 ms and
     * the gap after a cycle is 1600 ms.
     */
    private fun sosPattern(): List<Step> {
        val list = mutableListOf<Step>()
        fun dot() { list += Step(true, 200); list += Step(false, 200) }
        fun dash() { list += Step(true, 600); list += Step(false, 200) }
        repeat(3) { dot() }; list += Step(false, 300)
        repeat(3) { dash() }; list += Step(false, 300)
        repeat(3) { dot() }; list += Step(false, 1400)
        return list
    }

    private fun setTorch(on: Boolean) {
        // Without a flash camera every call is a no-op.
        val id = torchId ?: return
        // If the torch cannot be switched on, the control turns off and any pattern stops.
        runCatching { cameraManager.setTorchMode(id, on) }.onFailure {
            // Only a failed switch-on resets the state. A failed switch-off is ignored.
            if (on) {
                torchOn = false
                handler.removeCallbacks(patRunner)
                if (::powerBtn.isInitialized) renderPower()
            }
        }
    }

    private fun setScreenBrightness(value: Float) {
        window.attributes = window.attributes.apply {
            // Any negative value becomes -1, the value that lets the system brightness apply. 1f
            // sets maximum brightness for this window only.
            screenBrightness = if (value < 0) -1f else value
        }
    }
}
