package com.norvolio.smarttools.tools

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.view.RingGaugeView
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Finds iron and steel by the magnetometer: the field's strength in µT against a baseline taken
 * away from metal. A rise of more than [ALERT_DELTA] µT over the baseline counts as metal nearby.
 */
class MetalDetectorActivity : BaseToolActivity(), SensorEventListener {

    private val sensorManager by lazy { getSystemService(SENSOR_SERVICE) as SensorManager }
    private val sensor by lazy { sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) }

    private lateinit var ring: RingGaugeView
    private lateinit var strengthVal: TextView
    private lateinit var baselineVal: TextView
    private lateinit var status: TextView

    /** Set only when a magnetometer exists, so the listener never touches views that were not built. */
    private var ready = false
    private var strength = 0f
    /** The Earth's field alone is about 25–65 µT, so the first reading stands in until the person sets one. */
    private var baseline: Float? = null

    override val toolTitle: String get() = getString(R.string.md_title)

    override fun buildContent() {
        if (sensor == null) {
            addInfoCard(R.drawable.ic_info_circle, getString(R.string.md_no_sensor), R.color.st_warn)
            return
        }
        ready = true
        ring = RingGaugeView(this).also { addCentered(it, 12) }
        val card = addCard()
        strengthVal = card.row(getString(R.string.md_strength), "—", Emphasis.ACCENT)
        baselineVal = card.row(getString(R.string.md_baseline), "—")
        status = card.row(getString(R.string.md_status), "—")
        addPrimaryButton(getString(R.string.md_set_baseline)).setOnClickListener {
            baseline = strength
            render()
            toast(getString(R.string.md_baseline_set))
        }
    }

    override fun onResume() {
        super.onResume()
        if (ready) sensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }

    override fun onPause() {
        super.onPause()
        if (ready) sensorManager.unregisterListener(this)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = Triple(event.values[0], event.values[1], event.values[2])
        strength = sqrt(x * x + y * y + z * z)
        if (baseline == null) baseline = strength
        render()
    }

    private fun render() {
        val base = baseline ?: return
        val delta = strength - base
        val metal = abs(delta) > ALERT_DELTA
        // The ring fills over 0..200 µT, well past what a magnet held to the phone gives.
        ring.progress = strength / 200f
        ring.centerText = "%.0f µT".format(strength)
        ring.subText = getString(if (metal) R.string.md_metal else R.string.md_clear)
        ring.arcColor = colorInt(if (metal) R.color.st_warn else R.color.st_accent)
        strengthVal.text = "%.1f µT".format(strength)
        baselineVal.text = "%.1f µT".format(base)
        status.text = getString(if (metal) R.string.md_metal else R.string.md_clear)
        status.setTextColor(colorInt(if (metal) R.color.st_warn else R.color.st_good))
    }

    companion object {
        /** Beyond the drift of the Earth's field as the phone turns, small enough for a screw nearby. */
        const val ALERT_DELTA = 30f
    }
}
