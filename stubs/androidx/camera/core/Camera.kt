// CameraX stand-in (see stubs/com/norvolio/smarttools/stubs/CameraStandIn.kt): the bound camera,
// its state and its controls. A still picture has no exposure to change and no flash.
package androidx.camera.core

import android.util.Range
import com.google.common.util.concurrent.ListenableFuture
import com.norvolio.smarttools.stubs.DoneFuture

interface Camera {
    val cameraInfo: CameraInfo
    val cameraControl: CameraControl
}

interface CameraInfo {
    val exposureState: ExposureState
}

interface ExposureState {
    val isExposureCompensationSupported: Boolean
    val exposureCompensationRange: Range<Int>
    val exposureCompensationIndex: Int
}

interface CameraControl {
    fun setExposureCompensationIndex(value: Int): ListenableFuture<Int>
    fun enableTorch(torch: Boolean): ListenableFuture<Void>
}

/** The stand-in's one camera. */
internal object StandInCamera : Camera, CameraInfo, ExposureState, CameraControl {
    override val cameraInfo: CameraInfo get() = this
    override val cameraControl: CameraControl get() = this
    override val exposureState: ExposureState get() = this
    /**
     * Fixed here, like the missing torch, to a camera with neither exposure compensation nor
     * flash, whereas CameraX reports what the bound camera actually has.
     */
    override val isExposureCompensationSupported = false
    override val exposureCompensationRange: Range<Int> = Range(0, 0)
    override val exposureCompensationIndex = 0
    override fun setExposureCompensationIndex(value: Int): ListenableFuture<Int> =
        DoneFuture(null, IllegalArgumentException("Exposure compensation is not supported"))
    override fun enableTorch(torch: Boolean): ListenableFuture<Void> = DoneFuture(null, IllegalStateException("No flash unit"))
}
