package com.norvolio.smarttools.nav

/** A latitude/longitude pair in decimal degrees. */
data class GeoPoint(val lat: Double, val lng: Double)
