/*
 * Robolectric tests for the map screens: area, distance, track recording and current location,
 * plus the banner shown when location is off. Every test grants fine and coarse location and
 * enables the GPS provider before anything starts; the last test switches location off again
 * before building its screen. mapOf idles the main looper once so the map is ready, then returns
 * the map of the screen's MapView. The tests tap that map to add points and read back its markers,
 * polygons, polylines and camera target. Expected texts come from GeoMath for the same points, so
 * they follow its figures rather than hard-coded numbers.
 */
package com.norvolio.smarttools.nav

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.AreaCalculatorActivity
import com.norvolio.smarttools.tools.DistanceMeasurerActivity
import com.norvolio.smarttools.tools.GpsTrackerActivity
import com.norvolio.smarttools.tools.MyLocationActivity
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
class MapToolsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun locationOnAndAllowed() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** The map becomes ready a looper turn after the screen starts, as the real one does. */
    private fun mapOf(activity: Activity): GoogleMap {
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails unless the screen has exactly one MapView.
        return activity.window.decorView.descendants().filterIsInstance<MapView>().single().map
    }

    /**
     * The 5 m accuracy and the 2 m/s speed show up in the expectations: ±5 m on the location
     * screen and 7.2 km/h on the tracker.
     */
    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 5f; altitude = 120.0; time = System.currentTimeMillis()
        speed = 2f; elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun areaCalculatorMeasuresATappedSquareInHectares() {
        val activity = Robolectric.buildActivity(AreaCalculatorActivity::class.java).setup().get()
        val root = activity.window.decorView
        val map = mapOf(activity)
        // About 100 m × 100 m near the equator.
        val square = listOf(LatLng(0.0, 0.0), LatLng(0.0, 0.0009), LatLng(0.0009, 0.0009), LatLng(0.0009, 0.0))
        square.forEach { map.tap(it) }
        root.findText("ha")!!.performClick()

        // 0.0009° is about 100 m per side at the equator, giving about 10 000 m², which is 1.00 ha
        // at two decimals.
        val area = GeoMath.polygonAreaSqM(square.map { GeoPoint(it.latitude, it.longitude) })
        assertTrue(root.shows(GeoMath.formatArea(area, AreaUnit.HECTARES)))
        assertTrue(root.shows("%.2f ha".format(1.0)))
        // Four taps give four markers and one closed shape.
        assertEquals(1, map.polygons.size)
        assertEquals(4, map.markers.size)
    }

    @Test
    fun areaNeedsThreePointsAndUndoTakesTheLastAway() {
        val activity = Robolectric.buildActivity(AreaCalculatorActivity::class.java).setup().get()
        val root = activity.window.decorView
        val map = mapOf(activity)
        listOf(LatLng(0.0, 0.0), LatLng(0.0, 0.001), LatLng(0.001, 0.001)).forEach { map.tap(it) }
        assertEquals(1, map.polygons.size)
        // Undo removes the last tap, leaving two points, too few for a polygon, and no area
        // figure, not even 0 m².
        root.findText(activity.getString(R.string.mps_undo))!!.performClick()
        assertTrue(map.polygons.isEmpty())
        assertEquals(2, map.markers.size)
        assertFalse(root.shows("0 m²"))
    }

    @Test
    fun distanceMeasurerAddsUpTheTappedPathInMiles() {
        val activity = Robolectric.buildActivity(DistanceMeasurerActivity::class.java).setup().get()
        val root = activity.window.decorView
        val map = mapOf(activity)
        val path = listOf(LatLng(51.5, -0.12), LatLng(51.51, -0.12), LatLng(51.51, -0.10))
        // The first leg is about 1.11 km north; the second is 0.02° of longitude at 51.51°, about
        // 1.38 km. The total is near 2.5 km, about 1.55 mi.
        path.forEach { map.tap(it) }
        root.findText(activity.getString(R.string.mps_dm_miles))!!.performClick()

        val geo = path.map { GeoPoint(it.latitude, it.longitude) }
        assertTrue(root.shows(GeoMath.formatDistance(GeoMath.pathLength(geo), DistanceUnit.IMPERIAL)))
        // The last leg is checked on its own as well as the total.
        assertTrue(root.shows(GeoMath.formatDistance(GeoMath.distanceMeters(geo[1], geo[2]), DistanceUnit.IMPERIAL)))
        assertEquals(1, map.polylines.size)

        // Clear must remove both the line and every marker.
        root.findText(activity.getString(R.string.mps_clear))!!.performClick()
        assertTrue(map.polylines.isEmpty() && map.markers.isEmpty())
    }

    @Test
    fun gpsTrackerRecordsTheFixesAsATrack() {
        val activity = Robolectric.buildActivity(GpsTrackerActivity::class.java).setup().get()
        val root = activity.window.decorView
        val map = mapOf(activity)
        // Recording starts before any fix arrives, so both fixes go into the track.
        root.findText(activity.getString(R.string.mps_trk_start))!!.performClick()
        shadowOf(locationManager).simulateLocation(fix(48.85, 2.35))
        // The tracker asks for a fix a second at most, so the next one comes two seconds on.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        shadowOf(locationManager).simulateLocation(fix(48.86, 2.35))
        shadowOf(Looper.getMainLooper()).idle()

        // 0.01° of latitude is about 1.11 km.
        val metres = GeoMath.distanceMeters(GeoPoint(48.85, 2.35), GeoPoint(48.86, 2.35))
        assertTrue(root.shows(GeoMath.formatDistance(metres, DistanceUnit.METRIC)))
        // The fix speed of 2 m/s is 7.2 km/h.
        assertTrue(root.shows(String.format("%.1f km/h", 2f * 3.6f)))
        assertEquals(2, map.polylines.single().options.points.size)
        assertTrue(root.shows(activity.getString(R.string.mps_trk_pause)))
    }

    @Test
    fun myLocationShowsTheFixInDegreesAndDms() {
        // 10.0166555° is 10°00'59.96", whose seconds round up into the next minute.
        shadowOf(locationManager).simulateLocation(fix(-33.8688, 10.0166555))
        // The fix already exists when the screen starts, so it shows without further updates.
        val activity = Robolectric.buildActivity(MyLocationActivity::class.java).setup().get()
        val root = activity.window.decorView
        val map = mapOf(activity)
        // Decimal degrees at five places: 10.0166555 rounds to 10.01666.
        assertTrue(root.shows("-33.86880, 10.01666"))
        // For -33.8688: 0.8688 × 60 = 52.128', and 0.128 × 60 = 7.68", which shows as 07.7"; the
        // minus sign becomes S.
        assertTrue(root.shows("33°52'07.7\"S   10°01'00.0\"E"))
        assertTrue(root.shows("±5 m"))
        assertEquals(-33.8688, map.cameraTarget.latitude, 1e-9)
    }

    @Test
    fun withLocationOffTheToolsShowTheSettingsBanner() {
        // Location is switched off for this test only, after @Before turned it on.
        shadowOf(locationManager).setLocationEnabled(false)
        val activity = Robolectric.buildActivity(DistanceMeasurerActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.findText(activity.getString(R.string.gps_open_location_settings))!!.performClick()
        // Tapping the banner button must start the system location settings screen.
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
