// Stand-in for Google Maps' camera updates: a target and zoom the stand-in map moves to.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

/** Where the camera is to go. */
class CameraUpdate internal constructor(val target: LatLng, val zoom: Float)

/** Makes camera updates. */
object CameraUpdateFactory {
    @JvmStatic fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate = CameraUpdate(latLng, zoom)
}
