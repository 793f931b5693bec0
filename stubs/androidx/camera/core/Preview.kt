// CameraX stand-in (see stubs/com/norvolio/smarttools/stubs/CameraStandIn.kt): the live picture,
// handed to a PreviewView through its surface provider.
package androidx.camera.core

import android.graphics.Bitmap
import androidx.lifecycle.LifecycleOwner

class Preview private constructor() : UseCase() {

    /** Where the picture goes; PreviewView.surfaceProvider is the one the app uses. */
    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    /** The picture for a surface: the camera's frame, or null once the camera is let go. */
    class SurfaceRequest internal constructor(val frame: Bitmap?)

    class Builder {
        fun build() = Preview()
    }

    private var provider: SurfaceProvider? = null
    private var scene: Bitmap? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        this.provider = provider
        scene?.let { provider?.onSurfaceRequested(SurfaceRequest(it)) }
    }

    override fun attach(scene: Bitmap, owner: LifecycleOwner) {
        this.scene = scene
        provider?.onSurfaceRequested(SurfaceRequest(scene))
    }

    override fun detach() {
        scene = null
        provider?.onSurfaceRequested(SurfaceRequest(null))
    }
}
