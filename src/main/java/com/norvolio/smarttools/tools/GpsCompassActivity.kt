package com.norvolio.smarttools.tools

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.nav.GeoMath
import com.norvolio.smarttools.view.LinearCompassView
import kotlin.math.roundToInt

/**
 * Compass: the heading in degrees and as a compass point, over a tape that scrolls with it. The
 * heading comes from the rotation-vector sensor, or from the accelerometer and magnetometer
 * together where a device has no rotation vector.
 */
class GpsCompassActivity : GpsInstrumentActivity(), SensorEventListener {

    private val sensorManager by lazy { getSystemService(SENSOR_SERVICE) as SensorManager }
    private val rotationSensor by lazy { sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) }
    private val accelerometer by lazy { sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) }
    private val magnetometer by lazy { sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) }

    /** The accelerometer and magnetometer only give a heading together, so each keeps its last reading. */
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null
    private val rotation = FloatArray(9)
    private val orientation = FloatArray(3)

    /** Smoothed heading in degrees, NaN until the first reading. */
    private var heading = Float.NaN

    private var degreesTv: TextView? = null
    private var pointTv: TextView? = null
    private var tape: LinearCompassView? = null

    override val toolTitle: String get() = getString(R.string.compass_title)

    private val hasSensors get() = rotationSensor != null || (accelerometer != null && magnetometer != null)

    override fun buildContent() {
        if (!hasSensors) {
            addPanel(TextView(this).apply {
                text = getString(R.string.compass_no_sensor)
                setTextColor(gc(R.color.gps_red)); textSize = 15f; typeface = condensed(true)
            }, top = 12)
            return
        }
        val hero = panel(16, 20).apply { gravity = Gravity.CENTER_HORIZONTAL }
        degreesTv = TextView(this).apply {
            text = "—"; setTextColor(gc(R.color.gps_cyan)); textSize = 56f; typeface = condensed(true)
        }
        pointTv = TextView(this).apply {
            text = getString(R.string.compass_waiting); setTextColor(gc(R.color.gps_text)); textSize = 18f
            typeface = condensed(true)
        }
        hero.addView(degreesTv)
        hero.addView(pointTv)
        content.addView(hero, lp(12))

        val compassTape = LinearCompassView(this)
        tape = compassTape
        addPanel(compassTape, top = 12)

        content.addView(TextView(this).apply {
            text = getString(R.string.compass_tip); setTextColor(gc(R.color.gps_sub)); textSize = 12f
            gravity = Gravity.CENTER; setPadding(dp(8), dp(12), dp(8), 0)
        }, lp(4))
    }

    override fun onResume() {
        super.onResume()
        // The rotation vector is already fused and steadier, so the pair is only a fallback.
        val rotationVector = rotationSensor
        if (rotationVector != null) {
            sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_UI)
        } else if (accelerometer != null && magnetometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onPause() {
        super.onPause()
        sensorManager.unregisterListener(this)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> SensorManager.getRotationMatrixFromVector(rotation, event.values)
            Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD -> {
                if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) gravity = event.values.clone()
                else geomagnetic = event.values.clone()
                val g = gravity ?: return
                val m = geomagnetic ?: return
                // False while the phone is in free fall or the field is unusable: keep the last heading.
                if (!SensorManager.getRotationMatrix(rotation, null, g, m)) return
            }
            else -> return
        }
        SensorManager.getOrientation(rotation, orientation)
        val azimuth = ((Math.toDegrees(orientation[0].toDouble()) + 360.0) % 360.0).toFloat()
        heading = if (heading.isNaN()) azimuth else {
            // Smoothed along the shorter way round, so 359° to 1° moves 2° and not back across 180°.
            val delta = ((azimuth - heading + 540f) % 360f) - 180f
            (heading + 0.25f * delta + 360f) % 360f
        }
        show()
    }

    private fun show() {
        val degrees = heading.roundToInt() % 360
        degreesTv?.text = getString(R.string.compass_degrees, degrees)
        pointTv?.text = GeoMath.cardinal(heading.toDouble())
        tape?.setHeading(heading)
    }
}
