// Stand-in for Google Maps' LatLng (Play services maps can't be had here): a plain coordinate.
package com.google.android.gms.maps.model

/** A point on the earth in degrees. */
data class LatLng(val latitude: Double, val longitude: Double)
