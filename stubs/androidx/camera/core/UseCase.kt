// CameraX stand-in (see stubs/com/norvolio/smarttools/stubs/CameraStandIn.kt): what a bound use
// case gets from the camera.
package androidx.camera.core

import android.graphics.Bitmap
import androidx.lifecycle.LifecycleOwner

/** A use of the camera (preview, analysis); ProcessCameraProvider attaches it to the scene while bound. */
abstract class UseCase {
    /** Bound to the camera, which sees [scene], for [owner]. */
    internal abstract fun attach(scene: Bitmap, owner: LifecycleOwner)

    internal abstract fun detach()
}
