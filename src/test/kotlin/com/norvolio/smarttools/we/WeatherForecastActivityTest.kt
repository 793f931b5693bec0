/*
 * Drives the forecast and UV screens against a local WeatherServer stub instead of the real
 * service. Before each test the repository singleton is cleared by reflection and the stub is
 * started, with its URL passed in through a system property. Coarse location is granted, the
 * network provider is turned on and units are set to metric. After each test the stub stops and
 * the property is cleared. Each test places a network fix, builds the activity, then polls with
 * waitFor until the fetched data appears before asserting.
 */
package com.norvolio.smarttools.we

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.AppUnits
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.stubs.WeatherServer
import com.norvolio.smarttools.tools.UvIndexActivity
import com.norvolio.smarttools.tools.UvReminders
import com.norvolio.smarttools.tools.WeatherForecastActivity
import com.norvolio.smarttools.view.TempRangeBarView
import org.junit.After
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

@RunWith(RobolectricTestRunner::class)
class WeatherForecastActivityTest {

    private lateinit var server: WeatherServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun startWeatherServer() {
        // The repository is a process-wide singleton holding the application it was first made
        // with; each test has a new application, so each starts with a new repository.
        OpenMeteoRepository::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        server = WeatherServer.start()
        // Set before any screen is built so that requests made during the test go to the stub's
        // address.
        System.setProperty(OpenMeteoRepository.BASE_URL_PROPERTY, server.baseUrl)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // Fixing the units to metric keeps the expected temperature strings below from depending
        // on the machine running the tests.
        AppUnits.applySystem(app, "metric")
    }

    @After
    fun stopWeatherServer() {
        server.stop()
        // System properties are JVM-wide, so clearing this keeps the stub's address from leaking
        // into other test classes run in the same process.
        System.clearProperty(OpenMeteoRepository.BASE_URL_PROPERTY)
    }

    private fun standAt(lat: Double, lng: Double) {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            // The fix is stamped with the current time so it reads as a fresh location rather than
            // an old one.
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
    }

    /** Runs the main looper while the forecast is fetched on its own thread, until [text] shows. */
    private fun waitFor(activity: Activity, text: String): View {
        val root = activity.window.decorView
        val deadline = System.currentTimeMillis() + 10_000
        // Gives the background fetch up to 10 s. Each pass sleeps 20 ms so the network thread can
        // progress, then idles the main looper so results posted to it are drawn. On timeout it
        // returns anyway and the caller's assertions fail.
        while (!root.shows(text) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return root
    }

    @Test
    fun forecastShowsNowAndTheWeekForThePlace() {
        standAt(12.0, 77.0)
        val activity = Robolectric.buildActivity(WeatherForecastActivity::class.java).setup().get()
        // The expected condition text is derived from the weather code the stub serves for 12.0,
        // 77.0, so it follows the stub rather than being written in.
        val condition = activity.localizedName("wx_t_", WxCodes.label(WeatherServer.code(12.0, 77.0)))
        val root = waitFor(activity, condition)

        // The repository's cached reading is the data the screen drew, so temperature and humidity
        // are compared to it instead of to fixed numbers.
        val current = OpenMeteoRepository.get(activity).cached()!!.current
        assertTrue(root.shows(condition))
        assertTrue(root.shows(AppUnits.formatTempC(activity, current.tempC)))
        assertTrue(root.shows(current.humidity.toString()))
        // Hi and lo are rounded to whole degrees with Math.round: 24.5 becomes 25° and -0.5
        // becomes 0°.
        val degrees = { celsius: Double -> "${Math.round(celsius)}°" }
        assertTrue(root.shows(activity.getString(R.string.wf_hilo, degrees(current.hiC), degrees(current.loC))))

        root.findText(activity.getString(R.string.wf_tab_7day))!!.performClick()
        assertTrue(root.shows("Today"))
        // The 7-day tab is expected to draw one TempRangeBarView for each day, so exactly seven.
        assertEquals(7, root.descendants().filterIsInstance<TempRangeBarView>().size)
    }

    @Test
    fun uvSunscreenSwitchArmsTheReminderAndTurnsItOff() {
        standAt(-33.9, 18.4)
        val activity = Robolectric.buildActivity(UvIndexActivity::class.java).setup().get()
        // The test waits for the daily data first, then opens the hourly tab and waits again for
        // the sunscreen label before touching the switch row.
        var root = waitFor(activity, activity.getString(R.string.uv_safe_exposure))
        root.findText(activity.getString(R.string.uv_tab_hourly))!!.performClick()
        root = waitFor(activity, activity.getString(R.string.uv_sunscreen_reminder))
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

        (root.findText(activity.getString(R.string.uv_sunscreen_reminder))!!.parent as View).performClick()
        assertTrue(UvReminders.sunscreenEnabled(activity))
        // single() also proves that turning the reminder on schedules exactly one alarm, and that
        // its PendingIntent carries the sunscreen action.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(UvReminders.ACTION_SUNSCREEN, shadowOf(alarm.operation).savedIntent.action)

        (root.findText(activity.getString(R.string.uv_sunscreen_reminder))!!.parent as View).performClick()
        // Clicking the same row a second time turns the reminder off, and the alarm must be
        // cancelled, leaving none scheduled.
        assertFalse(UvReminders.sunscreenEnabled(activity))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
