package com.norvolio.smarttools.tools

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.norvolio.smarttools.R
import com.norvolio.smarttools.nav.GeoPoint

/**
 * Base activity for map-driven tools. Owns the MapView lifecycle, default map styling,
 * tap-to-add points, a list of points, and mode-dependent geometry:
 *
 *  • [DrawMode.LINE]    — polyline through the points
 *  • [DrawMode.POLYGON] — translucent filled polygon
 *
 * Subclasses supply [buildControls] (buttons/results under the map), [drawMode], and react to
 * point changes via [onPointsChanged].
 *
 * Location permission is requested once the map is ready; the "my location" layer is enabled when
 * granted and the camera is moved to the current location.
 */
abstract class MapToolActivity : GpsInstrumentActivity(), OnMapReadyCallback {

    enum class DrawMode { NONE, LINE, POLYGON }

    protected var map: GoogleMap? = null
    protected val points = ArrayList<LatLng>()
    protected open val drawMode: DrawMode = DrawMode.LINE
    /** Map area height as a fraction of screen height. */
    protected open val mapHeightFraction = 0.52f
    /** When false, taps on the map don't add points (caller drives points programmatically). */
    protected open val tapToAddPoints = true
    /** When false, vertex dots aren't drawn. */
    protected open val markerVertices = true

    private var mapView: MapView? = null
    private var mapBundle: Bundle? = null
    private var currentMapType = GoogleMap.MAP_TYPE_NORMAL
    private var mapTypeBtn: TextView? = null
    private var dotIconCache: com.google.android.gms.maps.model.BitmapDescriptor? = null

    /**
     * Registered as a property initializer, so the launcher exists before the activity is started.
     * A denial does nothing, and the map keeps working without the location layer.
     */
    private val permLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                enableLocationLayer()
                onLocationPermissionGranted()
            }
        }

    // ─────────────────────── content shell ───────────────────────

    final override fun buildContent() {
        mapView = MapView(this).apply {
            // mapBundle is null on a first launch and holds the camera state saved under
            // "map_state" after recreation.
            onCreate(mapBundle)
            getMapAsync(this@MapToolActivity)
        }
        // Rounded map card that can host an overlay (map-type picker) — rounded via outline clip.
        val mapCard = object : FrameLayout(this) {}.apply {
            // Clipping to the rounded outline also rounds the MapView and the picker inside the
            // card.
            clipToOutline = true
            outlineProvider = object : android.view.ViewOutlineProvider() {
                override fun getOutline(v: View, o: android.graphics.Outline) {
                    o.setRoundRect(0, 0, v.width, v.height, dp(16).toFloat())
                }
            }
            setBackgroundColor(gc(R.color.gps_panel))
        }
        mapCard.addView(
            mapView!!,
            android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        // Floating map-type selector (top-left of the map).
        val initialLabel = getMapTypes().first { it.second == currentMapType }.first
        mapTypeBtn = TextView(this).apply {
            text = initialLabel
            textSize = 12f
            typeface = condensed(true)
            gravity = Gravity.CENTER
            setTextColor(gc(R.color.gps_cyan))
            setPadding(dp(12), dp(7), dp(12), dp(7))
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(gc(R.color.gps_panel))
                setStroke(dp(1), gc(R.color.gps_border_cyan))
            }
            isClickable = true
            setOnClickListener { showMapTypeMenu(it) }
        }
        mapCard.addView(
            mapTypeBtn,
            android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.START
            ).apply { topMargin = dp(10); marginStart = dp(10) }
        )

        // For example, a 2000 px tall screen with the default 0.52 gives a 1040 px map.
        val mapHeightPx = (resources.displayMetrics.heightPixels * mapHeightFraction).toInt()
        content.addView(
            mapCard,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mapHeightPx)
                .apply { topMargin = dp(6) }
        )

        buildControls()
    }

    /** Build the controls below the map. Add rows via [content]. */
    protected abstract fun buildControls()

    // ─────────────────────── map ready ───────────────────────

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        googleMap.mapType = currentMapType
        googleMap.uiSettings.apply {
            isZoomControlsEnabled = false
            isZoomGesturesEnabled = true
            isScrollGesturesEnabled = true
            isCompassEnabled = true
            isMyLocationButtonEnabled = true
            isMapToolbarEnabled = false
            isRotateGesturesEnabled = true
        }
        // Read once at map ready. Changing tapToAddPoints later has no effect on the listener.
        if (tapToAddPoints) googleMap.setOnMapClickListener { latLng ->
            onMapTap(latLng)
        }
        if (hasLocationPermission()) {
            enableLocationLayer()
        } else {
            permLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // Points added before the map was ready were not drawn, because redraw returned early, so
        // they appear here.
        redraw()
        onMapConfigured()
    }

    /** Called once the map is ready and location handled. */
    protected open fun onMapConfigured() {}

    /** Called when the user taps the map. Default adds a point. */
    protected open fun onMapTap(latLng: LatLng) {
        addPoint(latLng)
    }

    /** Called when points change (after redraw). */
    protected open fun onPointsChanged() {}

    /** Called once location permission is granted and the layer enabled. */
    protected open fun onLocationPermissionGranted() {}

    // ─────────────────────── geometry / points ───────────────────────

    protected fun addPoint(latLng: LatLng) {
        points.add(latLng)
        redraw()
        onPointsChanged()
    }

    /**
     * Empty list: nothing changes and onPointsChanged is not called.
     */
    protected fun undoPoint() {
        if (points.isNotEmpty()) {
            points.removeAt(points.lastIndex)
            redraw()
            onPointsChanged()
        }
    }

    protected fun clearPoints() {
        // Same as undoPoint: an empty list returns without a redraw or callback.
        if (points.isEmpty()) return
        points.clear()
        redraw()
        onPointsChanged()
    }

    /** Center the camera (and zoom) on a coordinate. */
    protected fun centerOn(latLng: LatLng, zoom: Float = 15f) {
        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom))
    }

    /**
     * Either fine or coarse permission is enough to enable the layer, although onMapReady only
     * requests the fine one.
     */
    protected fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun enableLocationLayer() {
        val m = map ?: return
        if (!hasLocationPermission()) return
        // runCatching keeps a SecurityException from setting isMyLocationEnabled away from the
        // caller.
        runCatching { m.isMyLocationEnabled = true }
        // Slide camera to the user's current location (no marker/dot).
        com.norvolio.smarttools.we.WeatherLocation.requestOnce(this) { location ->
            if (location != null && !isFinishing && !isDestroyed) {
                centerOn(LatLng(location.latitude, location.longitude))
            }
        }
    }

    private fun redraw() {
        val m = map ?: return
        // clear() drops every overlay, so every point change rebuilds the whole shape and all
        // markers.
        m.clear() // markers + shape, then re-add points below
        val lineColor = gc(R.color.gps_cyan)
        when (drawMode) {
            // With fewer than 2 points no line is drawn. A polygon below needs at least 3.
            DrawMode.LINE -> if (points.size >= 2) {
                m.addPolyline(PolylineOptions().addAll(points).color(lineColor).width(dp(3).toFloat()))
            }
            DrawMode.POLYGON -> if (points.size >= 3) {
                m.addPolygon(
                    PolygonOptions().addAll(points).strokeColor(lineColor)
                        .strokeWidth(dp(3).toFloat())
                        .fillColor((lineColor and 0xFFFFFF) or 0x33000000),
                )
            }
            DrawMode.NONE -> {}
        }
        // Vertex dots as flat markers.
        if (markerVertices) {
            val dotIcon = dotIcon()
            // Marker titles are 1-based: the first point is titled with 1.
            points.forEachIndexed { i, p ->
                m.addMarker(
                    MarkerOptions().position(p).icon(dotIcon).anchor(0.5f, 0.5f)
                        .title(getString(R.string.mps_point, i + 1)),
                )
            }
        }
    }

    /**
     * Returns a new list, so later point changes do not alter it.
     */
    protected fun geoPoints(): List<GeoPoint> = points.map { GeoPoint(it.latitude, it.longitude) }

    // ─────────────────────── map-type picker ───────────────────────

    // Google Maps preset types offered by the map-type picker.
    private fun getMapTypes(): List<Pair<String, Int>> = listOf(
        getString(R.string.mps_map_type_normal) to GoogleMap.MAP_TYPE_NORMAL,
        getString(R.string.mps_map_type_satellite) to GoogleMap.MAP_TYPE_SATELLITE,
        getString(R.string.mps_map_type_hybrid) to GoogleMap.MAP_TYPE_HYBRID,
        getString(R.string.mps_map_type_terrain) to GoogleMap.MAP_TYPE_TERRAIN,
    )

    private fun showMapTypeMenu(anchor: View) {
        val pm = PopupMenu(this, anchor)
        // Each item id is its index in getMapTypes(), which the click handler uses to look up the
        // entry, so both calls must return the same order.
        getMapTypes().forEachIndexed { idx, p -> pm.menu.add(0, idx, idx, p.first) }
        pm.setOnMenuItemClickListener { item ->
            val (label, mapType) = getMapTypes()[item.itemId]
            currentMapType = mapType
            map?.mapType = mapType
            mapTypeBtn?.text = label
            true
        }
        pm.show()
    }

    /** Filled-vs-outlined style for the pill toggles. */
    private fun styleToggle(v: TextView, solid: Boolean) {
        v.background = GradientDrawable().apply {
            cornerRadius = dp(14).toFloat()
            if (solid) {
                setColor(gc(R.color.gps_cyan))
            } else {
                setColor(gc(R.color.gps_panel)); setStroke(dp(1), gc(R.color.gps_border_cyan))
            }
        }
        v.setTextColor(gc(if (solid) R.color.gps_bg else R.color.gps_cyan))
    }

    /**
     * Toggle row: a row of pills where exactly one is "solid" (active) and the rest are outlined;
     * tapping selects. Returns the row view.
     */
    protected fun toggleRow(labels: List<String>, initialIndex: Int, onSelect: (Int) -> Unit): LinearLayout {
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val pills = mutableListOf<TextView>()
        labels.forEachIndexed { idx, label ->
            val pill = neonButton(label, idx == initialIndex).apply {
                textSize = 14f
                setOnClickListener {
                    // Every pill is restyled so only the tapped one is solid. If initialIndex is
                    // out of range, none starts solid.
                    pills.forEachIndexed { i, v -> styleToggle(v, i == idx) }
                    onSelect(idx)
                }
            }
            pills.add(pill)
            // A zero width with weight 1 gives each pill an equal share of the row.
            row.addView(pill, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                if (idx > 0) marginStart = dp(6)
            })
        }
        return row
    }

    /** Small flat vertex dot drawn as a Google Map marker, cached after first creation. */
    private fun dotIcon(): com.google.android.gms.maps.model.BitmapDescriptor {
        // The descriptor is built once and reused by every redraw.
        dotIconCache?.let { return it }
        // This is a 14 dp square bitmap with an outer circle of radius 7 dp and a cyan disc of
        // radius 5 dp on top, which leaves a 2 dp gps_bg ring.
        val size = dp(7)
        val bmp = android.graphics.Bitmap.createBitmap(size * 2, size * 2, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = gc(R.color.gps_bg); canvas.drawCircle(size.toFloat(), size.toFloat(), size.toFloat(), p)
        p.color = gc(R.color.gps_cyan); canvas.drawCircle(size.toFloat(), size.toFloat(), (size - dp(2)).toFloat(), p)
        return com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bmp).also { dotIconCache = it }
    }

    // ─────────────────────── MapView lifecycle ───────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate so the saved map state is already set if buildContent runs
        // during it and passes it to MapView.onCreate.
        mapBundle = savedInstanceState?.getBundle("map_state")
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.let {
            // MapView state goes into its own nested bundle under "map_state", the same key
            // onCreate reads back.
            val b = Bundle(); it.onSaveInstanceState(b); outState.putBundle("map_state", b)
        }
    }

    override fun onStart() { super.onStart(); mapView?.onStart() }
    override fun onResume() { super.onResume(); mapView?.onResume() }
    /**
     * Teardown calls reach the MapView before super, while startup calls reach it after super, so
     * the MapView's lifecycle stays inside the activity's.
     */
    override fun onPause() { mapView?.onPause(); super.onPause() }
    override fun onStop() { mapView?.onStop(); super.onStop() }
    override fun onDestroy() { mapView?.onDestroy(); super.onDestroy() }
    override fun onLowMemory() { super.onLowMemory(); mapView?.onLowMemory() }
}
