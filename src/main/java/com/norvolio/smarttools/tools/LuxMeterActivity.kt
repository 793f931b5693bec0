/*
 * Shows the light sensor's reading on a log-scaled ring gauge, with running minimum, average and
 * maximum, an exposure value, and a reference list whose closest entry is highlighted.
 * buildContent builds the views and sets ready only when a light sensor exists, and onResume and
 * onPause register or drop the listener only when ready is set. Each sensor event smooths the raw
 * value, updates the statistics, then rewrites every text and the reference highlight. Without a
 * sensor, a centred icon with a message replaces all of this.
 */
package com.norvolio.smarttools.tools

import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.cm.LuxFormat
import com.norvolio.smarttools.cm.LuxProvider
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.Fmt
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.RingGaugeView
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.log10

/** Approximate illuminance from the light sensor. */
class LuxMeterActivity : BaseToolActivity(), SensorEventListener {

    private val sensorManager by lazy { getSystemService(SENSOR_SERVICE) as SensorManager }
    private val sensor by lazy { sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) }

    private lateinit var ring: RingGaugeView
    private lateinit var minVal: TextView; private lateinit var avgVal: TextView; private lateinit var maxVal: TextView; private lateinit var evVal: TextView

    private var lux = 0f
    /**
     * Starting at Float.MAX_VALUE lets the first smoothed reading always become the minimum.
     */
    private var minLux = Float.MAX_VALUE
    private var maxLux = 0f
    private var sum = 0.0
    private var count = 0L
    private var ready = false

    override val toolTitle: String get() = getString(R.string.lx_title)

    override fun buildContent() {
        // Returning here leaves ready false, so the listener is never registered and the lateinit
        // views stay unset.
        if (sensor == null) { notSupported(); return }
        ready = true

        ring = RingGaugeView(this).also {
            addCentered(it, 12)
        }

        val card = addCard()
        minVal = card.row(getString(R.string.cm_minimum), "—")
        avgVal = card.row(getString(R.string.cm_average), "—")
        maxVal = card.row(getString(R.string.cm_maximum), "—")
        evVal = card.row(getString(R.string.lx_exposure), "—", Emphasis.ACCENT)

        sectionLabel(getString(R.string.cm_reference))
        val ref = addCard()
        // Reference rows: label word -> lux range; also keep an approx lux for highlighting.
        for (p in LuxProvider.REFERENCE) {
            val tv = ref.row(localizedName("cm_w_", p.label), p.range)
            // Each pair keeps the entry's approximate lux with its row's value view, so
            // highlightReference can pick the nearest row.
            refRows += p.approxLux to tv
        }

        content.addView(TextView(this).apply {
            text = getString(R.string.lx_disclaimer)
            setTextColor(colorInt(R.color.st_sub)); textSize = 11.5f; setLineSpacing(0f, 1.1f)
        }, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(12) })
    }

    private val refRows = mutableListOf<Pair<Float, TextView>>()

    override fun onResume() {
        super.onResume()
        // Registering only while resumed, and only when ready, stops updates while the screen is
        // hidden.
        if (ready) sensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }

    override fun onPause() {
        super.onPause()
        if (ready) sensorManager.unregisterListener(this)
    }

    override fun onAccuracyChanged(s: Sensor?, a: Int) {}

    override fun onSensorChanged(event: SensorEvent) {
        val raw = event.values[0]
        // The first sample is taken as is. After that the value moves 30% of the way toward each
        // new reading, for example 100 lx then a raw 200 gives 130.
        lux = if (count == 0L) raw else lux + 0.3f * (raw - lux)   // smooth
        minLux = minOf(minLux, lux); maxLux = maxOf(maxLux, lux)
        // The statistics use the smoothed value, and count is at least 1 afterwards, so the
        // division for the average below never divides by zero.
        sum += lux; count++

        // Ring: log-scaled to 0..100000 lux
        val p = (log10((lux + 1f).toDouble()) / 5.0).coerceIn(0.0, 1.0).toFloat()
        // Five decades fill the ring, and the +1 keeps 0 lx at 0. For example, 999 lx gives
        // log10(1000) = 3, which is progress 0.6.
        ring.progress = p
        ring.centerText = "${Fmt.int(lux.toLong())} lx"
        ring.subText = localizedName("cm_w_", LuxFormat.luxWord(lux))
        ring.arcColor = colorInt(R.color.st_accent)

        minVal.text = "${Fmt.int(minLux.toLong())} lx"
        avgVal.text = "${Fmt.int((sum / count).toLong())} lx"
        maxVal.text = "${Fmt.int(maxLux.toLong())} lx"
        // The exposure value is shown with one decimal place.
        evVal.text = "%.1f".format(LuxFormat.luxToEv(lux))

        highlightReference()
    }

    private fun highlightReference() {
        // Distance is measured in log space, so rows are compared by ratio. With entries at 100
        // and 1000, a reading of 300 lx differs by about 1.09 from the first and 1.20 from the
        // second, so the 100 row wins.
        val logL = ln((lux + 1f).toDouble())
        val best = refRows.minByOrNull { abs(ln(it.first + 1.0) - logL) }
        refRows.forEach { (_, tv) ->
            val on = tv === best?.second
            // If refRows is empty, best is null and no row is highlighted.
            tv.setTextColor(colorInt(if (on) R.color.st_accent else R.color.st_text))
            tv.setTypeface(tv.typeface, if (on) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    /**
     * Builds the placeholder for devices without a light sensor: an icon chip, a bold title and a
     * centred message.
     */
    private fun notSupported() {
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(8), dp(56), dp(8), dp(8))
        }
        val chip = FrameLayout(this).apply {
            setBackgroundResource(R.drawable.bg_icon_chip)
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_tool_lux_meter); setColorFilter(colorInt(R.color.st_sub))
            }, FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER))
        }
        wrap.addView(chip, LinearLayout.LayoutParams(dp(64), dp(64)))
        wrap.addView(TextView(this).apply {
            text = getString(R.string.lx_no_sensor_title); setTextColor(colorInt(R.color.st_text))
            textSize = 18f; setTypeface(typeface, Typeface.BOLD)
        }, LinearLayout.LayoutParams(-2, -2).also { it.topMargin = dp(16) })
        wrap.addView(TextView(this).apply {
            text = getString(R.string.lx_no_sensor_msg); setTextColor(colorInt(R.color.st_sub))
            textSize = 14f; gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(-1, -2).also { it.topMargin = dp(8); it.leftMargin = dp(24); it.rightMargin = dp(24) })
        content.addView(wrap, LinearLayout.LayoutParams(-1, -2))
    }
}
