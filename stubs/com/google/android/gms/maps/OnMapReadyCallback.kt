// Stand-in for Google Maps' OnMapReadyCallback.
package com.google.android.gms.maps

/** Told once the map can be used. */
fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
