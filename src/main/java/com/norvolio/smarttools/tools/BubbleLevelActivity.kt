/*
 * Shows device tilt live from the gravity sensor, or the accelerometer when there is no gravity
 * sensor, as a dial, a total-tilt figure, a level/tilted chip and pitch and roll tiles.
 * buildContent either builds the placeholder from notSupported or builds the full screen and sets
 * ready. onResume and onPause register and unregister the listener only when ready is set. Each
 * sensor event smooths the three axes into gx/gy/gz, converts them to pitch and roll, subtracts
 * the calibration offsets and redraws every readout. The calibrate button stores the current pose
 * as the new zero.
 */
package com.norvolio.smarttools.tools

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.cm.LevelMath
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.LevelDialView

/**
 * Bubble Level — uses the gravity sensor (falling back to the accelerometer)
 * to show device tilt live.
 */
class BubbleLevelActivity : BaseToolActivity(), SensorEventListener {

    private val sensorManager by lazy { getSystemService(SENSOR_SERVICE) as SensorManager }
    /**
     * Null only when the device has neither sensor type; buildContent checks this before anything
     * else.
     */
    private val sensor by lazy {
        sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
            ?: sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    }

    /**
     * Guards registration, because the lateinit views exist only after the full screen is built.
     * Registering without them would make onSensorChanged touch uninitialized properties.
     */
    private var ready = false

    // smoothed gravity vector
    private var gx = 0f; private var gy = 0f; private var gz = 9.8f
    /**
     * Subtracted from every reading; both start at zero, so readings are uncorrected until the
     * user calibrates.
     */
    private var offsetPitch = 0f; private var offsetRoll = 0f

    private lateinit var dial: LevelDialView
    private lateinit var tiltText: TextView
    private lateinit var statusChip: TextView
    private lateinit var pitchVal: TextView
    private lateinit var rollVal: TextView

    override val toolTitle: String get() = getString(R.string.bl_title)

    /**
     * Returns before ready is set when there is no sensor, so no listener is ever registered for
     * the placeholder screen.
     */
    override fun buildContent() {
        if (sensor == null) { notSupported(); return }
        ready = true

        dial = LevelDialView(this)
        addCentered(dial, topMarginDp = 12)

        tiltText = TextView(this).apply {
            text = "0.0°"
            gravity = Gravity.CENTER
            textSize = 40f
            setTextColor(colorInt(R.color.st_text))
            setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL), Typeface.NORMAL)
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, the same as in the other layout params
        // here.
        content.addView(tiltText, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })

        statusChip = TextView(this).apply {
            gravity = Gravity.CENTER; textSize = 12.5f
            setTypeface(typeface, Typeface.BOLD)
            letterSpacing = 0.06f; setPadding(dp(16), dp(7), dp(16), dp(7))
        }
        // The wrapper centres the wrap-content chip. The chip gets no text or background until the
        // first sensor event arrives.
        content.addView(LinearLayout(this).apply { gravity = Gravity.CENTER; addView(statusChip) },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })

        // Each tile returns its card for layout and its value TextView for updates.
        val (pCard, pText) = tile(getString(R.string.bl_pitch))
        val (rCard, rText) = tile(getString(R.string.bl_roll))
        pitchVal = pText; rollVal = rText
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Zero width with weight 1 splits the row evenly, and the two 5dp margins leave a 10dp gap
        // between the tiles.
        row.addView(pCard, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(5) })
        row.addView(rCard, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(5) })
        content.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) })

        val zero = MaterialButton(this).apply {
            text = getString(R.string.bl_calibrate); isAllCaps = false; textSize = 15f
            setBackgroundResource(R.drawable.bg_field); backgroundTintList = null
            setTextColor(colorInt(R.color.st_accent))
            setOnClickListener { calibrateZero() }
        }
        content.addView(zero, LinearLayout.LayoutParams(-1, dp(50)).apply { topMargin = dp(16) })
    }

    /**
     * Builds a bordered, flat card holding a caption and a "0.0°" value line.
     */
    private fun tile(label: String): Pair<View, TextView> {
        val card = MaterialCardView(this).apply {
            setCardBackgroundColor(colorInt(R.color.st_surface))
            strokeColor = colorInt(R.color.st_border); strokeWidth = dp(1); radius = dp(16).toFloat(); cardElevation = 0f
        }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(15), dp(14), dp(15), dp(14)); gravity = Gravity.CENTER_HORIZONTAL
            addView(TextView(this@BubbleLevelActivity).apply { text = label; setTextColor(colorInt(R.color.st_sub)); textSize = 12.5f })
        }
        val v = TextView(this).apply { text = "0.0°"; textSize = 22f; setTextColor(colorInt(R.color.st_text)); setTypeface(typeface, Typeface.BOLD) }
        col.addView(v, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(6) })
        card.addView(col); return card to v
    }

    /**
     * Uses the smoothed vector, not the last raw event. If pitch reads 2.0 and roll -1.0 when
     * tapped, the offsets become those values and the same pose then shows 0.0° and 0.0°.
     */
    private fun calibrateZero() { val (p, r) = LevelMath.pitchRoll(gx, gy, gz); offsetPitch = p; offsetRoll = r }

    override fun onResume() {
        super.onResume()
        // SENSOR_DELAY_GAME asks for a fast update rate, fitting a live bubble.
        if (ready) sensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    override fun onPause() {
        super.onPause()
        // Stops sensor updates while the screen is not in front.
        if (ready) sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Blends each axis separately with its previous value. The vector starts at (0, 0, 9.8),
        // so the first events move from that starting point towards the real reading.
        gx = LevelMath.smooth(gx, event.values[0]); gy = LevelMath.smooth(gy, event.values[1]); gz = LevelMath.smooth(gz, event.values[2])
        val (p, rr) = LevelMath.pitchRoll(gx, gy, gz)
        val pitch = p - offsetPitch
        val roll = rr - offsetRoll
        // Computed from the offset-corrected pitch and roll, so after calibration the total tilt
        // is measured from the stored zero.
        val tiltDeg = LevelMath.tilt(pitch, roll)
        val level = LevelMath.isLevel(pitch, roll)

        // move the bubble on the dial
        dial.setTilt(pitch, roll, level)

        // String.format uses the default locale, so the decimal separator can be a comma.
        tiltText.text = String.format("%.1f°", tiltDeg)
        pitchVal.text = String.format("%.1f°", pitch)
        rollVal.text = String.format("%.1f°", roll)

        // Both branches give the chip the same pill background; only the text and colours differ.
        if (level) {
            statusChip.text = getString(R.string.bl_level)
            statusChip.setTextColor(colorInt(R.color.st_bubble_ok))
            statusChip.background = pill(R.color.st_icon_bg)
            tiltText.setTextColor(colorInt(R.color.st_bubble_ok))
        } else {
            statusChip.text = getString(R.string.bl_tilted)
            statusChip.setTextColor(colorInt(R.color.st_bubble_off))
            statusChip.background = pill(R.color.st_icon_bg)
            tiltText.setTextColor(colorInt(R.color.st_text))
        }
    }

    /**
     * Makes a new drawable on every call, so each sensor event allocates one.
     */
    private fun pill(colorRes: Int) = GradientDrawable().apply {
        cornerRadius = dp(20).toFloat(); setColor(colorInt(colorRes))
    }

    /**
     * Accuracy changes are ignored; readings are used whatever their accuracy.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Shows an icon, a title and a message in place of the level.
     */
    private fun notSupported() {
        val holder = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(8), dp(56), dp(8), dp(8))
        }
        holder.addView(FrameLayout(this).apply {
            setBackgroundResource(R.drawable.bg_icon_chip)
            addView(ImageView(this@BubbleLevelActivity).apply {
                setImageResource(R.drawable.ic_tool_bubble_level); setColorFilter(colorInt(R.color.st_sub))
            }, FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER))
        }, LinearLayout.LayoutParams(dp(64), dp(64)))
        holder.addView(TextView(this).apply {
            text = getString(R.string.bl_no_sensor_title); setTextColor(colorInt(R.color.st_text))
            textSize = 18f; setTypeface(typeface, Typeface.BOLD)
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(16) })
        holder.addView(TextView(this).apply {
            text = getString(R.string.bl_no_sensor_msg); setTextColor(colorInt(R.color.st_sub))
            textSize = 14f; gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8); leftMargin = dp(24); rightMargin = dp(24) })
        content.addView(holder, LinearLayout.LayoutParams(-1, -2))
    }
}
