/*
 * Robolectric tests for the compass, speedometer, altimeter, sun-and-moon and traffic screens, run
 * against shadowed system services rather than real hardware. Before each test, location and the
 * GPS provider are switched on and metric units are chosen. Location permission is granted only by
 * tests that call allowLocation, so the other tests reach each screen's request path. Sensors must
 * be registered with sensor() before buildActivity, so the screen can find them when it starts;
 * readings then arrive through feed(). GPS fixes go through drive(), which moves the main looper's
 * clock before each fix and idles after it, so the screen has handled the fix before the
 * assertions read the view tree.
 */
package com.norvolio.smarttools.nav

import android.Manifest
import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.maps.MapView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.AppUnits
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.AltimeterActivity
import com.norvolio.smarttools.tools.GpsCompassActivity
import com.norvolio.smarttools.tools.SpeedometerActivity
import com.norvolio.smarttools.tools.SunMoonActivity
import com.norvolio.smarttools.tools.TrafficAlertsActivity
import com.norvolio.smarttools.tw.LunarMath
import com.norvolio.smarttools.tw.SolarMath
import com.norvolio.smarttools.util.formatClock
import com.norvolio.smarttools.we.BaroMath
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class GpsInstrumentsTest {

    /**
     * These are getters, so each use asks the current test's application and its services afresh.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val sensorManager get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    @Before
    fun locationOnAndMetric() {
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Later expectations such as "1250 m" and "90.0 km/h" depend on this choice; the feet test
        // overrides the length unit through Prefs afterwards.
        AppUnits.applySystem(app, "metric")
    }

    /**
     * Grants both fine and coarse location: the speedometer's request test expects fine and the
     * sun screen's expects coarse.
     */
    private fun allowLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The sensor is added to the shadow manager, so a screen built after this call finds it; a
     * test that adds none runs on a phone without that sensor.
     */
    private fun sensor(type: Int) = ShadowSensor.newInstance(type).also { shadowOf(sensorManager).addSensor(it) }

    private fun feed(sensor: Sensor, vararg values: Float) {
        // Delivers one reading to every registered listener, then runs the queued main-thread work
        // so the display has caught up before the caller asserts.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build())
        idle()
    }

    /** A GPS fix taken now; [speed] is left out when null, as a fix without Doppler speed has none. */
    private fun fix(lat: Double, lng: Double, time: Long, speed: Float? = null, altitude: Double? = null) =
        Location(LocationManager.GPS_PROVIDER).apply {
            // The fix time is set by each test, so speeds derived from fix times use the gap
            // between those times, not how far the looper clock was moved.
            latitude = lat; longitude = lng; accuracy = 5f; this.time = time
            // Stamped with the current elapsed realtime so the fix counts as taken now.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            // Location.hasSpeed stays false unless speed is set, which is how a fix without a
            // reported speed looks.
            speed?.let { this.speed = it }
            // Setting an altitude also sets a 4 m vertical accuracy, the figure the altimeter test
            // expects in its accuracy line.
            altitude?.let { this.altitude = it; verticalAccuracyMeters = 4f }
        }

    /** Sends [fix] as the GPS would, a second and more after the one before. */
    private fun drive(fix: () -> Location) {
        // Two seconds of looper time pass first, so two fixes are never delivered at the same
        // instant of the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        shadowOf(locationManager).simulateLocation(fix())
        idle()
    }

    private val Activity.root get() = window.decorView

    @Test
    fun compassTurnsWithThePhone() {
        val rotation = sensor(Sensor.TYPE_ROTATION_VECTOR)
        val activity = Robolectric.buildActivity(GpsCompassActivity::class.java).setup().get()
        // Flat on a table with its top edge to the east: a quarter turn clockwise about the vertical.
        feed(rotation, 0f, 0f, -0.70710677f, 0.70710677f)
        // The four values are the x, y, z and scalar parts of a unit quaternion: z = -sin 45° and
        // w = cos 45° give a 90° clockwise turn about the vertical axis, which reads as a heading
        // of 90°, east.
        assertTrue(activity.root.shows("90°"))
        assertTrue(activity.root.shows("E"))
    }

    @Test
    fun withoutARotationVectorTheCompassUsesGravityAndTheMagneticField() {
        val accelerometer = sensor(Sensor.TYPE_ACCELEROMETER)
        val magnetometer = sensor(Sensor.TYPE_MAGNETIC_FIELD)
        val activity = Robolectric.buildActivity(GpsCompassActivity::class.java).setup().get()
        // Gravity along +z means the phone lies flat, face up.
        feed(accelerometer, 0f, 0f, 9.81f)
        // One reading alone gives no heading.
        assertFalse(activity.root.shows("0°"))
        // The field points north and down, as in the northern hemisphere, along the phone's top edge.
        feed(magnetometer, 0f, 22f, -40f)
        // With both readings present a heading can be worked out: the field's horizontal part lies
        // along +y, the top edge, so the heading is 0°, north.
        assertTrue(activity.root.shows("0°"))
        assertTrue(activity.root.shows("N"))
    }

    @Test
    fun withoutSensorsTheCompassSaysSo() {
        // No sensor is registered in this test, so neither the rotation vector nor the
        // accelerometer and magnetometer pair is present.
        val activity = Robolectric.buildActivity(GpsCompassActivity::class.java).setup().get()
        assertTrue(activity.root.shows(activity.getString(R.string.compass_no_sensor)))
    }

    @Test
    fun speedometerShowsTheSpeedTopSpeedAndTrip() {
        allowLocation()
        val activity = Robolectric.buildActivity(SpeedometerActivity::class.java).setup().get()
        // Both fix times are built from this start, so they are exactly 10 s apart.
        val start = System.currentTimeMillis()
        // 20 m/s is 72 km/h and 25 m/s is 90 km/h, so after the second fix both the current speed
        // and the top speed read 90.
        drive { fix(48.85, 2.35, start, speed = 20f) }
        drive { fix(48.851, 2.35, start + 10_000, speed = 25f) }

        // The expected distance comes from the same GeoMath call rather than a fixed figure;
        // 0.001° of latitude is about 111 m.
        val metres = GeoMath.distanceMeters(GeoPoint(48.85, 2.35), GeoPoint(48.851, 2.35))
        assertTrue(activity.root.shows("90"))
        assertTrue(activity.root.shows("90.0 km/h"))
        assertTrue(activity.root.shows(AppUnits.formatDistanceM(activity, metres)))
        // The trip average is that distance over the 10 s between fix times, about 11 m/s.
        assertTrue(activity.root.shows(AppUnits.formatSpeedMs(activity, metres / 10)))
    }

    @Test
    fun aFixWithoutSpeedTakesTheSpeedOfTheWayCovered() {
        allowLocation()
        val activity = Robolectric.buildActivity(SpeedometerActivity::class.java).setup().get()
        val start = System.currentTimeMillis()
        drive { fix(0.0, 0.0, start) }
        drive { fix(0.0, 0.001, start + 10_000) }
        // 0.001° of longitude at the equator is about 111 m; over 10 s that is about 11.1 m/s,
        // which × 3.6 and rounded gives about 40 km/h.
        val metres = GeoMath.distanceMeters(GeoPoint(0.0, 0.0), GeoPoint(0.0, 0.001))
        assertTrue(activity.root.shows((metres / 10 * 3.6).roundToInt().toString()))
    }

    @Test
    fun standingStillAddsNoDistanceAndResetClearsTheTrip() {
        allowLocation()
        val activity = Robolectric.buildActivity(SpeedometerActivity::class.java).setup().get()
        val start = System.currentTimeMillis()
        // Speeds of 0 and 0.1 m/s with a move of 0.00005° of latitude, about 5.6 m: the test
        // expects the trip to stay at zero.
        drive { fix(10.0, 10.0, start, speed = 0f) }
        drive { fix(10.00005, 10.0, start + 5_000, speed = 0.1f) }
        assertTrue(activity.root.shows(AppUnits.formatDistanceM(activity, 0.0)))

        // The !! makes the test fail at once if no view carries the reset text.
        activity.root.findText(activity.getString(R.string.speedo_reset))!!.performClick()
        assertFalse(activity.root.shows(AppUnits.formatDistanceM(activity, 0.0)))
        assertTrue(activity.root.shows("0"))
    }

    @Test
    fun withoutLocationPermissionTheSpeedometerAsksForIt() {
        // Nothing grants location here, so the screen starts in its permission-needed state.
        val activity = Robolectric.buildActivity(SpeedometerActivity::class.java).setup().get()
        assertTrue(activity.root.shows(activity.getString(R.string.speedo_permission_needed)))
        activity.root.findText(activity.getString(R.string.speedo_allow_location))!!.performClick()
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun altimeterShowsTheGpsAndPressureAltitudes() {
        allowLocation()
        val pressure = sensor(Sensor.TYPE_PRESSURE)
        val activity = Robolectric.buildActivity(AltimeterActivity::class.java).setup().get()
        drive { fix(46.0, 7.0, System.currentTimeMillis(), altitude = 1250.0) }
        // The pressure reading comes after the fix; the expected pressure altitude is BaroMath's
        // own result, rounded and prefixed with ~.
        feed(pressure, 870f)

        assertTrue(activity.root.shows("1250 m"))
        assertTrue(activity.root.shows(activity.getString(R.string.alti_accuracy, "4 m")))
        assertTrue(activity.root.shows("~${BaroMath.altitude(870f).roundToInt()} m"))
        assertTrue(activity.root.shows("870.0 hPa"))
    }

    @Test
    fun altitudeIsInFeetWhereHeightsAreAndThereMayBeNoPressureSensor() {
        allowLocation()
        // Length switches to feet and inches before the screen starts: 100 m ÷ 0.3048 = 328.08,
        // shown as 328 ft.
        Prefs.get(app).unitLength = AppUnits.Length.FT_IN.key
        val activity = Robolectric.buildActivity(AltimeterActivity::class.java).setup().get()
        drive { fix(46.0, 7.0, System.currentTimeMillis(), altitude = 100.0) }
        assertTrue(activity.root.shows("328 ft"))
        // No pressure sensor was added with sensor(), so the screen shows its no-sensor text.
        assertTrue(activity.root.shows(activity.getString(R.string.alti_no_sensor)))
    }

    @Test
    fun sunAndMoonShowTodaysSunriseSunsetAndTheMoonPhase() {
        allowLocation()
        // The fix is simulated before the screen starts, so a last known location already exists
        // when the screen asks; idle() then lets its callbacks run.
        shadowOf(locationManager).simulateLocation(fix(51.5, -0.12, System.currentTimeMillis()))
        val activity = Robolectric.buildActivity(SunMoonActivity::class.java).setup().get()
        idle()

        // The expected times come from SolarMath for today's date in the system zone, so the test
        // holds on any day; at 51.5° north the sun rises and sets daily, so the !! holds.
        val (rise, set) = SolarMath.sunTimes(51.5, -0.12, LocalDate.now(), ZoneId.systemDefault())!!
        assertTrue(activity.root.shows(activity.formatClock(rise)))
        assertTrue(activity.root.shows(activity.formatClock(set)))
        val phase = LunarMath.phaseName(LunarMath.age(System.currentTimeMillis()))
        assertTrue(activity.root.shows(activity.localizedName("sunmoon_p_", phase)))
    }

    @Test
    fun withoutLocationTheMoonStillShowsAndTheSunAsksForIt() {
        val activity = Robolectric.buildActivity(SunMoonActivity::class.java).setup().get()
        // The phase depends only on the current time, so it shows without any location.
        val phase = LunarMath.phaseName(LunarMath.age(System.currentTimeMillis()))
        assertTrue(activity.root.shows(activity.localizedName("sunmoon_p_", phase)))
        assertTrue(activity.root.shows(activity.getString(R.string.sunmoon_permission_needed)))
        activity.root.findText(activity.getString(R.string.sunmoon_allow_location))!!.performClick()
        assertTrue(Manifest.permission.ACCESS_COARSE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun trafficShowsTheLayerAroundThePersonAndHidesIt() {
        allowLocation()
        // The map first opens on this fix.
        shadowOf(locationManager).simulateLocation(fix(40.4168, -3.7038, System.currentTimeMillis()))
        val activity = Robolectric.buildActivity(TrafficAlertsActivity::class.java).setup().get()
        idle()
        // single() fails unless the screen holds exactly one MapView.
        val map = activity.root.descendants().filterIsInstance<MapView>().single().map
        assertTrue(map.isTrafficEnabled)

        // The person has moved on since the map opened on them.
        drive { fix(41.3874, 2.1686, System.currentTimeMillis()) }
        activity.root.findText(activity.getString(R.string.traffic_my_area))!!.performClick()
        idle()
        // The camera must have moved to the newer fix, not stayed on the one the map opened with.
        assertEquals(41.3874, map.cameraTarget.latitude, 1e-9)

        activity.root.findText(activity.getString(R.string.traffic_off))!!.performClick()
        assertFalse(map.isTrafficEnabled)
    }
}
