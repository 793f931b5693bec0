// Stand-in for Google Maps' GoogleMap (Play services maps can't be had here): a map that records
// what the code puts on it (markers, lines, polygons, camera, map type, layers) for its MapView
// to draw and for tests to read. A person's tap on the map arrives through [tap].
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

/** The map behind a [MapView]. */
class GoogleMap internal constructor(private val onChange: () -> Unit) {

    /** Told where a person tapped the map. */
    fun interface OnMapClickListener {
        fun onMapClick(latLng: LatLng)
    }

    /** Which gestures and buttons the map offers; only recorded here. */
    class UiSettings {
        var isZoomControlsEnabled = true
        var isZoomGesturesEnabled = true
        var isScrollGesturesEnabled = true
        var isCompassEnabled = true
        var isMyLocationButtonEnabled = true
        var isMapToolbarEnabled = true
        var isRotateGesturesEnabled = true
    }

    val markers = ArrayList<Marker>()
    val polylines = ArrayList<Polyline>()
    val polygons = ArrayList<Polygon>()
    val uiSettings = UiSettings()
    var mapType: Int = MAP_TYPE_NORMAL
        set(value) { field = value; onChange() }
    var isMyLocationEnabled = false
    /** The live-traffic layer; only recorded here, as the stand-in has no traffic to draw. */
    var isTrafficEnabled = false
    /** Where the camera looks, and how close; the real map starts over the equator at zoom 2. */
    var cameraTarget = LatLng(0.0, 0.0); private set
    var cameraZoom = 2f; private set
    private var clickListener: OnMapClickListener? = null

    fun setOnMapClickListener(listener: OnMapClickListener?) { clickListener = listener }

    fun addMarker(options: MarkerOptions): Marker = Marker(options).also { markers += it; onChange() }
    fun addPolyline(options: PolylineOptions): Polyline = Polyline(options).also { polylines += it; onChange() }
    fun addPolygon(options: PolygonOptions): Polygon = Polygon(options).also { polygons += it; onChange() }

    /** Removes every marker, line and polygon, as the real map does. */
    fun clear() { markers.clear(); polylines.clear(); polygons.clear(); onChange() }

    fun animateCamera(update: CameraUpdate) { cameraTarget = update.target; cameraZoom = update.zoom; onChange() }

    /** A person taps the map at [latLng]: the click listener hears it, as on a device. */
    fun tap(latLng: LatLng) { clickListener?.onMapClick(latLng) }

    companion object {
        const val MAP_TYPE_NONE = 0
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        const val MAP_TYPE_TERRAIN = 3
        const val MAP_TYPE_HYBRID = 4
    }
}
