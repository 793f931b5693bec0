// CameraX stand-in (see stubs/com/norvolio/smarttools/stubs/CameraStandIn.kt): one frame handed to
// an ImageAnalysis.Analyzer; closing it lets the next one come.
package androidx.camera.core

import android.graphics.Bitmap

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    fun toBitmap(): Bitmap
    override fun close()
}
