// Stand-in for Google Maps' MapView (Play services maps can't be had here): a view that draws
// what the code put on its GoogleMap (lines, polygons, markers) around the camera target, with no
// tiles. The map becomes ready on the next main-looper turn after getMapAsync, as the real one
// does once it has loaded.
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.maps.model.LatLng
import kotlin.math.cos
import kotlin.math.pow

/** Shows a [GoogleMap]. The host forwards its lifecycle calls, which the stand-in only accepts. */
class MapView(context: Context) : FrameLayout(context) {

    /** The map; tests read what was put on it here. */
    val map = GoogleMap { invalidate() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init { setWillNotDraw(false) }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
    fun onLowMemory() {}
    fun onSaveInstanceState(outState: Bundle) {}

    /** Web-Mercator-like flat projection around the camera: 256 px per world at zoom 0. */
    private fun project(p: LatLng): Pair<Float, Float> {
        val scale = 256.0 * 2.0.pow(map.cameraZoom.toDouble()) / 360.0
        val x = width / 2f + ((p.longitude - map.cameraTarget.longitude) * scale *
            cos(Math.toRadians(map.cameraTarget.latitude))).toFloat()
        val y = height / 2f - ((p.latitude - map.cameraTarget.latitude) * scale).toFloat()
        return x to y
    }

    private fun path(points: List<LatLng>, close: Boolean) = Path().apply {
        points.forEachIndexed { i, p -> val (x, y) = project(p); if (i == 0) moveTo(x, y) else lineTo(x, y) }
        if (close) close()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        map.polygons.forEach {
            val shape = path(it.options.points, close = true)
            paint.style = Paint.Style.FILL; paint.color = it.options.fillColor; canvas.drawPath(shape, paint)
            paint.style = Paint.Style.STROKE; paint.color = it.options.strokeColor
            paint.strokeWidth = it.options.strokeWidth; canvas.drawPath(shape, paint)
        }
        map.polylines.forEach {
            paint.style = Paint.Style.STROKE; paint.color = it.options.color; paint.strokeWidth = it.options.width
            canvas.drawPath(path(it.options.points, close = false), paint)
        }
        map.markers.forEach { marker ->
            val position = marker.options.position ?: return@forEach
            val (x, y) = project(position)
            marker.options.icon?.bitmap?.let { canvas.drawBitmap(it, x - it.width / 2f, y - it.height / 2f, null) }
        }
    }
}
