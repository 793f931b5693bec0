// CameraX stand-in (see stubs/com/norvolio/smarttools/stubs/CameraStandIn.kt): which camera to bind.
package androidx.camera.core

/** The lens to use; the stand-in has only a back camera. */
class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_BACK = 1
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}
