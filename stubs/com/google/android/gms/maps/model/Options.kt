// Stand-in for Google Maps' marker, polyline and polygon options and the shapes they make: each
// keeps what the code set, so the stand-in map can draw it and tests can read it back.
package com.google.android.gms.maps.model

/** What a marker is to be: where, its picture, its anchor and title. */
class MarkerOptions {
    var position: LatLng? = null; private set
    var icon: BitmapDescriptor? = null; private set
    var title: String? = null; private set
    fun position(latLng: LatLng) = apply { position = latLng }
    fun icon(descriptor: BitmapDescriptor?) = apply { icon = descriptor }
    fun anchor(u: Float, v: Float) = apply { }
    fun title(text: String?) = apply { title = text }
}

/** An open line through points. */
class PolylineOptions {
    val points = ArrayList<LatLng>()
    var color: Int = 0xFF000000.toInt(); private set
    var width: Float = 10f; private set
    fun addAll(latLngs: Iterable<LatLng>) = apply { points.addAll(latLngs) }
    fun color(value: Int) = apply { color = value }
    fun width(value: Float) = apply { width = value }
}

/** A closed, filled shape through points. */
class PolygonOptions {
    val points = ArrayList<LatLng>()
    var strokeColor: Int = 0xFF000000.toInt(); private set
    var strokeWidth: Float = 10f; private set
    var fillColor: Int = 0; private set
    fun addAll(latLngs: Iterable<LatLng>) = apply { points.addAll(latLngs) }
    fun strokeColor(value: Int) = apply { strokeColor = value }
    fun strokeWidth(value: Float) = apply { strokeWidth = value }
    fun fillColor(value: Int) = apply { fillColor = value }
}

/** A marker on the map. */
class Marker internal constructor(val options: MarkerOptions)

/** A line on the map. */
class Polyline internal constructor(val options: PolylineOptions)

/** A polygon on the map. */
class Polygon internal constructor(val options: PolygonOptions)
