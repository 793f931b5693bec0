/*
 * Tests the UV, humidity and error states of the weather screens against the local WeatherServer
 * stub, plus the HygroMath and BaroMath formulas on their own. Setup resets the repository
 * singleton by reflection, passes the stub's URL in a system property, grants coarse location and
 * enables the network provider. Screen tests place a location fix, build the activity and poll
 * with waitFor until the fetched data shows. The formula tests need no screen or server.
 */
package com.norvolio.smarttools.we

import android.Manifest
import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.AppUnits
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.stubs.WeatherServer
import com.norvolio.smarttools.tools.HumidityActivity
import com.norvolio.smarttools.tools.UvIndexActivity
import com.norvolio.smarttools.view.RingGaugeView
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertEquals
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
class WeatherToolsTest {

    private lateinit var server: WeatherServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun startWeatherServer() {
        // The repository is a process-wide singleton holding the application it was first made
        // with; each test has a new application, so each starts with a new repository.
        OpenMeteoRepository::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        server = WeatherServer.start()
        System.setProperty(OpenMeteoRepository.BASE_URL_PROPERTY, server.baseUrl)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Unlike the forecast tests, units are not fixed here, so expected temperatures go through
        // AppUnits.formatTempC with whatever units are current.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    @After
    fun stopWeatherServer() {
        server.stop()
        System.clearProperty(OpenMeteoRepository.BASE_URL_PROPERTY)
    }

    /** Puts a person at a place: a fresh network fix the screen takes as its location. */
    private fun standAt(lat: Double, lng: Double) {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
    }

    /** Runs the main looper while the forecast is fetched on its own thread, until [text] shows. */
    private fun waitFor(activity: Activity, text: String): View {
        val root = activity.window.decorView
        val deadline = System.currentTimeMillis() + 10_000
        // Allows up to 10 s of 20 ms sleeps, each followed by draining the main looper. It returns
        // the root whether or not the text appeared, leaving failure to the assertions.
        while (!root.shows(text) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return root
    }

    @Test
    fun uvIndexShowsTheIndexAndPeakTheServerGivesForThePlace() {
        standAt(12.0, 77.0)
        val activity = Robolectric.buildActivity(UvIndexActivity::class.java).setup().get()
        val root = waitFor(activity, activity.getString(R.string.uv_safe_exposure))

        // The current hour is cut to the whole hour, so 14:37 becomes 14:00, to pick the stub's UV
        // for the hour the ring is expected to show.
        val now = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS)
        val ring = root.descendants().filterIsInstance<RingGaugeView>().single()
        assertEquals(WeatherServer.uv(12.0, now).roundToInt().toString(), ring.centerText)
        // The stub's value for 12:00 today is expected on screen as the day's peak.
        assertTrue(root.shows(WeatherServer.uv(12.0, LocalDate.now().atTime(12, 0)).roundToInt().toString()))
        assertTrue(root.shows("18:00"))
    }

    @Test
    fun humidityMeterPrefersTheSensorAndWorksOutTheDewPoint() {
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The relative-humidity sensor is registered before the activity starts so that the meter
        // can read from it rather than from the forecast.
        val rh = ShadowSensor.newInstance(Sensor.TYPE_RELATIVE_HUMIDITY)
        shadowOf(sensorManager).addSensor(rh)
        standAt(40.0, -3.0)
        val activity = Robolectric.buildActivity(HumidityActivity::class.java).setup().get()
        // Waiting for the dew-point label means the forecast, and with it the temperature, has
        // arrived before the sensor reading is sent.
        waitFor(activity, activity.getString(R.string.hum_dew_point))
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(rh).setValues(floatArrayOf(70f)).build()
        )
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        // The dew point combines the forecast temperature with the sensor's 70 %, so the
        // expectation is computed from the cached reading.
        val tempC = OpenMeteoRepository.get(activity).cached()!!.current.tempC
        assertEquals("70%", root.descendants().filterIsInstance<RingGaugeView>().single().centerText)
        assertTrue(root.shows(AppUnits.formatTempC(activity, HygroMath.dewPointC(tempC, 70.0))))
    }

    @Test
    fun withTheServerDownAndNothingCachedTheScreenSaysSo() {
        // The stub is stopped before the activity is built, the place has not been fetched before
        // and the repository has been reset, so nothing is cached to fall back on.
        server.stop()
        standAt(-20.0, 130.0)
        val activity = Robolectric.buildActivity(UvIndexActivity::class.java).setup().get()
        waitFor(activity, "Couldn't reach the weather service. Check your connection.")
        assertTrue(activity.window.decorView.shows(activity.getString(R.string.wx_retry)))
    }

    @Test
    fun dewPointAndAbsoluteHumidityFollowTheMagnusFormula() {
        // Saturated air is at its dew point; 20 °C at 50 % condenses at about 9.3 °C and holds
        // about 8.6 g of water a cubic metre.
        assertEquals(25.0, HygroMath.dewPointC(25.0, 100.0), 1e-9)
        assertEquals(9.3, HygroMath.dewPointC(20.0, 50.0), 0.05)
        assertEquals(8.6, HygroMath.absoluteHumidity(20.0, 50.0), 0.05)
        // 0 % has no dew point; it is clamped rather than giving minus infinity.
        assertTrue(HygroMath.dewPointC(20.0, 0.0).isFinite())
    }

    @Test
    fun pressureAltitudeIsZeroAtStandardSeaLevelPressure() {
        assertEquals(0.0, BaroMath.altitude(1013.25f), 0.01)
        // 900 hPa is about 990 m up in the standard atmosphere.
        assertEquals(988.0, BaroMath.altitude(900f), 2.0)
    }
}
