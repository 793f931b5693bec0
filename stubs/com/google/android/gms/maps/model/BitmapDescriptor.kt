// Stand-in for Google Maps' BitmapDescriptor and its factory: keeps the marker picture as given.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/** A marker picture. */
class BitmapDescriptor internal constructor(val bitmap: Bitmap)

/** Makes marker pictures. */
object BitmapDescriptorFactory {
    @JvmStatic fun fromBitmap(image: Bitmap): BitmapDescriptor = BitmapDescriptor(image)
}
