/*
 * Shows a status card and one card per sensor, then keeps their value rows live by registering
 * this activity as a sensor listener and a GNSS status callback while resumed. render rebuilds
 * everything from scratch and fills readouts, so onSensorChanged can find each sensor's value row.
 * gpsValue and compassValue hold the status rows that the satellite and accuracy callbacks
 * overwrite later. listen runs on resume and after a permission result, and onPause unregisters
 * both, so updates arrive only between those calls. The permission result also re-renders, so the
 * warning card and grant button go once location is allowed.
 */
package com.norvolio.smarttools.tools

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.format.DateFormat
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import java.util.Date
import java.util.Locale

/**
 * Sensor info: how the phone's position, compass, altimeter, battery and clock stand, then every
 * sensor the phone has, with its maker, version, power, resolution and range and its values as
 * they come in. The GPS rows need the location permission, which the screen asks for.
 */
class SensorInfoActivity : BaseToolActivity(), SensorEventListener {

    /**
     * Resolved on first use, which is inside render via renderStatus, after the activity has a
     * context.
     */
    private val sensorManager by lazy { getSystemService(SENSOR_SERVICE) as SensorManager }
    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    /**
     * Fetched once and shared by the cards, the count label and listen, so every sensor that gets
     * a card is also registered; orEmpty turns a null platform list into no cards.
     */
    private val sensors by lazy { sensorManager.getSensorList(Sensor.TYPE_ALL).orEmpty() }

    /** Each sensor's live value row. */
    private val readouts = HashMap<Sensor, TextView>()
    /**
     * Set by renderStatus; the safe call in the GNSS callback skips writes while this is still
     * null.
     */
    private var gpsValue: TextView? = null
    /**
     * Set by renderStatus with the presence check; onAccuracyChanged overwrites it later for the
     * magnetic field sensor.
     */
    private var compassValue: TextView? = null

    private val gnss = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            // Counts satellites that took part in the fix. With 9 visible and 5 used, the row
            // shows 5 of 9 and the good word, because 5 is at least 4; 3 used would show
            // searching.
            val used = (0 until status.satelliteCount).count { status.usedInFix(it) }
            gpsValue?.text = getString(R.string.si_satellites, used, status.satelliteCount) + " · " +
                getString(if (used >= 4) R.string.si_status_good else R.string.si_status_searching)
        }
    }

    override val toolTitle: String get() = getString(R.string.si_title)

    /**
     * The first build and the rebuild after a permission result share this one path.
     */
    override fun buildContent() = render()

    /**
     * The request code and grant results are not checked: render reads the permission afresh, and
     * listen adds the GNSS callback only if it is now granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        render()
        listen()
    }

    override fun onResume() {
        super.onResume()
        listen()
    }

    override fun onPause() {
        super.onPause()
        // Sensor updates stop here and start again through listen in onResume.
        sensorManager.unregisterListener(this)
        // Wrapped so that a failure to unregister cannot break onPause.
        runCatching { locationManager.unregisterGnssStatusCallback(gnss) }
    }

    /**
     * Only the fine permission counts, so a coarse-only grant still shows the warning and no GNSS
     * rows.
     */
    private fun hasLocation() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun listen() {
        // SENSOR_DELAY_UI sets the delivery rate; events go to onSensorChanged.
        sensors.forEach { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        // The Handler on the main looper makes satellite updates arrive on the UI thread, where
        // gpsValue can be written.
        if (hasLocation()) runCatching { locationManager.registerGnssStatusCallback(gnss, Handler(Looper.getMainLooper())) }
    }

    private fun render() {
        // Old views and their TextViews are dropped, so sensor events cannot write into rows that
        // are off screen.
        content.removeAllViews()
        readouts.clear()
        if (!hasLocation()) {
            addInfoCard(R.drawable.ic_info_circle, getString(R.string.si_no_location_perm), R.color.st_warn, 0)
            addPrimaryButton(getString(R.string.si_grant_location)).setOnClickListener {
                // The result comes back to onRequestPermissionsResult.
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
            }
        }
        renderStatus()
        sectionLabel(getString(R.string.si_count, sensors.size))
        sensors.forEach { sensor ->
            addCard(8).apply {
                row(typeName(sensor.type), sensor.name.orEmpty(), Emphasis.ACCENT)
                row(getString(R.string.si_vendor), sensor.vendor.orEmpty())
                // version is a number, so it is turned into text here.
                row(getString(R.string.si_version), sensor.version.toString())
                row(getString(R.string.si_power), "%.2f mA".format(sensor.power))
                // trim drops the trailing space when unitOf gives an empty unit, e.g. "0.100 "
                // becomes "0.100".
                row(getString(R.string.si_resolution), "%.3f %s".format(sensor.resolution, unitOf(sensor.type)).trim())
                row(getString(R.string.si_max_range), "%.1f %s".format(sensor.maximumRange, unitOf(sensor.type)).trim())
                // The row starts with the waiting text until the sensor's first event replaces it.
                readouts[sensor] = row(getString(R.string.si_now), getString(R.string.si_waiting))
            }
        }
    }

    private fun renderStatus() = addCard().apply {
        // A failing provider query counts as GPS off.
        val gpsOn = runCatching { locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)
        // Without permission the row says so; with GPS off it says unavailable; otherwise it says
        // searching until the GNSS callback rewrites it.
        gpsValue = row(getString(R.string.si_row_gps), status(when {
            !hasLocation() -> R.string.si_no_permission
            !gpsOn -> R.string.si_status_unavailable
            else -> R.string.si_status_searching
        }))
        // Takes the newest last-known location across all providers by fix time; with no
        // permission or on error it is null.
        val lastFix = if (hasLocation()) runCatching {
            locationManager.allProviders.mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        }.getOrNull() else null
        row(getString(R.string.si_row_gps_cache), when {
            lastFix == null -> status(R.string.si_status_unknown)
            // A fix 11 minutes old is 660000 ms, above the 600000 limit, so it shows stale rather
            // than coordinates; Locale.US keeps a dot as decimal separator.
            System.currentTimeMillis() - lastFix.time > STALE_MS -> status(R.string.si_status_stale)
            else -> "%.5f, %.5f · %s".format(Locale.US, lastFix.latitude, lastFix.longitude, getString(R.string.si_status_good))
        })
        // A magnetometer that is present starts as good; onAccuracyChanged may lower it.
        compassValue = row(getString(R.string.si_row_compass), status(
            if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) R.string.si_status_unavailable else R.string.si_status_good))
        row(getString(R.string.si_row_altimeter), status(
            if (sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) == null) R.string.si_status_unavailable else R.string.si_status_good))
        // Altitude comes from the same last fix, with no staleness check.
        row(getString(R.string.si_row_altimeter_cache),
            if (lastFix?.hasAltitude() == true) "%.0f m".format(lastFix.altitude) else status(R.string.si_status_unknown))
        // A null receiver returns the last battery broadcast without registering anything.
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        // A missing or zero scale falls back to 100, so the division below cannot be by zero.
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100)?.takeIf { it > 0 } ?: 100
        row(getString(R.string.si_row_battery), if (level < 0) status(R.string.si_status_unknown) else {
            // Level 30 on scale 200 gives 15, which is at or below LOW_BATTERY_PCT and shows low.
            val pct = level * 100 / scale
            "$pct% · " + getString(if (pct <= LOW_BATTERY_PCT) R.string.si_status_low else R.string.si_status_good)
        })
        // A clock set by the network is right; one set by hand may have drifted.
        val autoTime = Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME, 0) == 1
        // Uses the 12 or 24 hour format from the phone's settings; a missing AUTO_TIME setting
        // reads as 0 and shows unknown.
        row(getString(R.string.si_row_clock), DateFormat.getTimeFormat(this@SensorInfoActivity).format(Date()) + " · " +
            getString(if (autoTime) R.string.si_status_good else R.string.si_status_unknown))
    }

    private fun status(word: Int) = getString(word)

    override fun onSensorChanged(event: SensorEvent) {
        // Events for sensors with no row, such as before the first render, are ignored.
        readouts[event.sensor]?.text = readout(event.sensor.type, event.values)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // Only the magnetometer's accuracy is shown, in the compass row; LOW or UNRELIABLE read as
        // low, the rest as good.
        if (sensor.type != Sensor.TYPE_MAGNETIC_FIELD) return
        val low = accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW || accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE
        compassValue?.text = status(if (low) R.string.si_status_low else R.string.si_status_good)
    }

    /** A sensor's values as a person reads them: angles for rotation, a count for steps, else numbers with units. */
    private fun readout(type: Int, values: FloatArray): String = when (type) {
        Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> {
            val matrix = FloatArray(9)
            // Passes at most the first four components.
            SensorManager.getRotationMatrixFromVector(matrix, values.copyOf(minOf(values.size, 4)))
            // getOrientation gives azimuth, pitch and roll in radians; each is turned into degrees
            // for the format.
            val angles = SensorManager.getOrientation(matrix, FloatArray(3)).map { Math.toDegrees(it.toDouble()) }
            getString(R.string.si_orientation_fmt, angles[0], angles[1], angles[2])
        }
        // Only the first value is shown, as a whole number.
        Sensor.TYPE_STEP_COUNTER, Sensor.TYPE_STEP_DETECTOR -> getString(R.string.si_steps_value, values[0].toInt())
        else -> {
            // Light, pressure, proximity and the like give one value; motion sensors give x, y and z.
            val shown = if (type in SINGLE_VALUE) values.take(1) else values.take(3)
            (shown.joinToString(", ") { "%.2f".format(it) } + " " + unitOf(type)).trim()
        }
    }

    /**
     * Any type not listed here, including vendor types, gets the generic name.
     */
    private fun typeName(type: Int) = getString(when (type) {
        Sensor.TYPE_ACCELEROMETER -> R.string.si_t_accelerometer
        Sensor.TYPE_GRAVITY -> R.string.si_t_gravity
        Sensor.TYPE_GYROSCOPE -> R.string.si_t_gyroscope
        Sensor.TYPE_RELATIVE_HUMIDITY -> R.string.si_t_humidity
        Sensor.TYPE_LIGHT -> R.string.si_t_light
        Sensor.TYPE_LINEAR_ACCELERATION -> R.string.si_t_linear_accel
        Sensor.TYPE_MAGNETIC_FIELD -> R.string.si_t_magnetometer
        Sensor.TYPE_PRESSURE -> R.string.si_t_pressure
        Sensor.TYPE_PROXIMITY -> R.string.si_t_proximity
        Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> R.string.si_t_rotation
        Sensor.TYPE_STEP_COUNTER, Sensor.TYPE_STEP_DETECTOR -> R.string.si_t_steps
        Sensor.TYPE_AMBIENT_TEMPERATURE -> R.string.si_t_temperature
        else -> R.string.si_t_other
    })

    /**
     * Types without a unit give an empty string, which callers trim away.
     */
    private fun unitOf(type: Int) = when (type) {
        Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION -> "m/s²"
        Sensor.TYPE_GYROSCOPE -> "rad/s"
        Sensor.TYPE_RELATIVE_HUMIDITY -> "%"
        Sensor.TYPE_LIGHT -> "lx"
        Sensor.TYPE_MAGNETIC_FIELD -> "µT"
        Sensor.TYPE_PRESSURE -> "hPa"
        Sensor.TYPE_PROXIMITY -> "cm"
        Sensor.TYPE_AMBIENT_TEMPERATURE -> "°C"
        else -> ""
    }

    private companion object {
        /**
         * Request code passed to requestPermissions; the result handler does not compare it.
         */
        const val REQUEST_LOCATION = 43
        /** A fix older than this no longer says where the phone is. */
        const val STALE_MS = 10 * 60_000L
        /**
         * Battery at or below this percentage shows low.
         */
        const val LOW_BATTERY_PCT = 15
        /**
         * These types show only values[0]; all others show up to three values.
         */
        val SINGLE_VALUE = setOf(Sensor.TYPE_LIGHT, Sensor.TYPE_PRESSURE, Sensor.TYPE_PROXIMITY,
            Sensor.TYPE_RELATIVE_HUMIDITY, Sensor.TYPE_AMBIENT_TEMPERATURE)
    }
}
