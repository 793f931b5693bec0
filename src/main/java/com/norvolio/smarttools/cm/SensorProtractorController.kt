package com.norvolio.smarttools.cm

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.roundToInt

/**
 * [ProtractorController] over the gravity sensor (the accelerometer where there is none): the
 * phone's long edge against level, 0° lying on its side, 90° upright, 180° on its other side.
 * The reading is the mean of the last [WINDOW] samples, so a hand's tremor doesn't show; saved
 * angles are kept as JSON in SharedPreferences.
 */
class SensorProtractorController(
    context: Context,
    private val onReading: () -> Unit,
) : ProtractorController, SensorEventListener {

    private val app = context.applicationContext
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)
        ?: sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val sp = app.getSharedPreferences("stp_protractor", Context.MODE_PRIVATE)
    private val samples = ArrayDeque<Float>()

    fun hasSensor() = sensor != null

    fun start() {
        sensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }

    fun stop() = sensorManager.unregisterListener(this)

    /** Drops the samples so far, so the next reading is of where the phone is now. */
    fun restart() = samples.clear()

    override fun onSensorChanged(event: SensorEvent) {
        samples.addLast(edgeAngle(event.values[0], event.values[1]))
        while (samples.size > WINDOW) samples.removeFirst()
        onReading()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /** Rounded to the tenth the screen shows, so a reading shown as 90.0° is also typed Right. */
    override fun current() = ProtractorReading((averageDegrees() * 10).roundToInt() / 10f)

    override fun averageDegrees(): Float = if (samples.isEmpty()) 0f else samples.average().toFloat()

    /** The picture behind the dial needs a camera and leave to use it. */
    override fun cameraUnderlayEnabled(): Boolean =
        app.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) &&
            ContextCompat.checkSelfPermission(app, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    override fun save(name: String, degrees: Float): Long {
        val id = sp.getLong(KEY_NEXT_ID, 1L)
        val list = read().apply {
            put(JSONObject().put("id", id).put("name", name).put("degrees", degrees.toDouble()).put("at", System.currentTimeMillis()))
        }
        sp.edit().putString(KEY_ANGLES, list.toString()).putLong(KEY_NEXT_ID, id + 1).apply()
        return id
    }

    /** Newest first. */
    override fun saved(): List<SavedAngle> {
        val list = read()
        return (0 until list.length()).map { list.getJSONObject(it) }.map {
            SavedAngle(it.getLong("id"), it.getString("name"), it.getDouble("degrees").toFloat(), it.getLong("at"))
        }.reversed()
    }

    override fun delete(id: Long) {
        val list = read()
        val kept = JSONArray()
        for (i in 0 until list.length()) list.getJSONObject(i).let { if (it.getLong("id") != id) kept.put(it) }
        sp.edit().putString(KEY_ANGLES, kept.toString()).apply()
    }

    private fun read() = runCatching { JSONArray(sp.getString(KEY_ANGLES, "[]")) }.getOrElse { JSONArray() }

    companion object {
        const val WINDOW = 10
        private const val KEY_ANGLES = "angles"
        private const val KEY_NEXT_ID = "next_id"

        /**
         * The long edge's angle from the gravity components across ([x]) and along ([y]) the
         * screen: gravity along x alone is 0°, along y alone 90°, against x 180°.
         */
        fun edgeAngle(x: Float, y: Float): Float = abs(Math.toDegrees(atan2(y.toDouble(), x.toDouble()))).toFloat()
    }
}
