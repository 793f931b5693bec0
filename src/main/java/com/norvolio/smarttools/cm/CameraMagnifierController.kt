package com.norvolio.smarttools.cm

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.View
import android.widget.ImageView
import androidx.camera.view.PreviewView
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleOwner
import com.norvolio.smarttools.util.CameraXFrames
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/**
 * [MagnifierController] over the back camera: CameraX shows the picture in [preview], zoom
 * enlarges it digitally (as far as [MAX_ZOOM]), the colour mode, brightness and contrast are a
 * colour filter on the picture, and the torch is the camera flash. Freezing keeps the picture
 * of the moment in [frozen], with the same zoom and filter, to look at or share.
 */
class CameraMagnifierController(
    owner: LifecycleOwner,
    private val preview: PreviewView,
    private val frozen: ImageView,
    onUnavailable: () -> Unit,
) : MagnifierController {

    private val context = preview.context
    private val camera = CameraXFrames(owner, preview, onUnavailable)
    private val cameraManager = context.getSystemService(CameraManager::class.java)
    private var state = MagnifierState(1f, MAX_ZOOM, 100, 100, torchOn = false, frozen = false, colorMode = ColorMode.NORMAL)
    private var still: Bitmap? = null

    /** The camera whose flash is the torch, or null when no camera has one. */
    private val torchId: String? by lazy {
        runCatching {
            cameraManager?.cameraIdList?.firstOrNull {
                cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
        }.getOrNull()
    }

    fun hasTorch() = torchId != null

    /** Only the picture is wanted; frames are left unread. */
    fun start() = camera.start { }

    fun stop() {
        // Off through the camera while it is still bound; once let go, CameraManager may still refuse it.
        if (state.torchOn) setTorch(false)
        camera.stop()
    }

    override fun state() = state

    override fun setZoom(ratio: Float) {
        state = state.copy(zoomRatio = ratio.coerceIn(1f, MAX_ZOOM))
        apply()
    }

    override fun setTorch(on: Boolean) {
        val id = torchId ?: return
        // CameraManager refuses the torch of a camera CameraX holds. The switch reads the state
        // straight after, so CameraX's answer is waited for.
        val bound = camera.bound
        val done = if (bound != null) runCatching { bound.cameraControl.enableTorch(on).get() }
            else runCatching { cameraManager?.setTorchMode(id, on) }
        if (done.isSuccess) state = state.copy(torchOn = on)
    }

    override fun setColorMode(mode: ColorMode) {
        state = state.copy(colorMode = mode)
        apply()
    }

    override fun setBrightness(pct: Int) {
        state = state.copy(brightness = pct.coerceIn(MIN_PCT, MAX_PCT))
        apply()
    }

    override fun setContrast(pct: Int) {
        state = state.copy(contrast = pct.coerceIn(MIN_PCT, MAX_PCT))
        apply()
    }

    /** False while the camera has not given a picture yet. */
    override fun freeze(): Boolean {
        val picture = preview.bitmap ?: return false
        still = picture
        frozen.setImageBitmap(picture)
        state = state.copy(frozen = true)
        apply()
        return true
    }

    override fun unfreeze() {
        still = null
        frozen.setImageDrawable(null)
        state = state.copy(frozen = false)
        apply()
    }

    /** The frozen picture as shown (filter and zoom) in a PNG the FileProvider hands out; null when nothing is frozen. */
    override suspend fun shareFrozen(): String? {
        val picture = still ?: return null
        val filter = filter()
        val zoom = state.zoomRatio
        return withContext(Dispatchers.IO) {
            runCatching {
                val out = Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888)
                Canvas(out).apply {
                    scale(zoom, zoom, picture.width / 2f, picture.height / 2f)
                    drawBitmap(picture, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG).apply { colorFilter = filter })
                }
                val file = File(context.cacheDir, "magnifier_${System.currentTimeMillis()}.png")
                FileOutputStream(file).use { out.compress(Bitmap.CompressFormat.PNG, 100, it) }
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file).toString()
            }.getOrNull()
        }
    }

    private fun apply() {
        val filter = filter()
        listOf<View>(preview, frozen).forEach { it.scaleX = state.zoomRatio; it.scaleY = state.zoomRatio }
        preview.setLayerType(View.LAYER_TYPE_HARDWARE, Paint().apply { colorFilter = filter })
        frozen.colorFilter = filter
        preview.visibility = if (state.frozen) View.INVISIBLE else View.VISIBLE
        frozen.visibility = if (state.frozen) View.VISIBLE else View.GONE
    }

    private fun filter() = ColorMatrixColorFilter(matrix(state.colorMode, state.brightness, state.contrast))

    companion object {
        const val MAX_ZOOM = 8f
        const val MIN_PCT = 50
        const val MAX_PCT = 200

        /**
         * The colour matrix of a mode with brightness and contrast in percent (100 leaves the
         * picture as it is): contrast scales about mid-grey, brightness scales the result.
         */
        fun matrix(mode: ColorMode, brightness: Int, contrast: Int): ColorMatrix {
            val c = contrast / 100f
            val offset = 128f * (1 - c)
            val m = ColorMatrix(floatArrayOf(
                c, 0f, 0f, 0f, offset,
                0f, c, 0f, 0f, offset,
                0f, 0f, c, 0f, offset,
                0f, 0f, 0f, 1f, 0f,
            ))
            val b = brightness / 100f
            m.postConcat(ColorMatrix().apply { setScale(b, b, b, 1f) })
            when (mode) {
                ColorMode.NORMAL -> {}
                // Doubles contrast again on a grey picture, for faded print.
                ColorMode.HIGH_CONTRAST -> {
                    m.postConcat(ColorMatrix().apply { setSaturation(0f) })
                    m.postConcat(ColorMatrix(floatArrayOf(
                        2f, 0f, 0f, 0f, -128f, 0f, 2f, 0f, 0f, -128f, 0f, 0f, 2f, 0f, -128f, 0f, 0f, 0f, 1f, 0f)))
                }
                ColorMode.INVERT -> m.postConcat(ColorMatrix(floatArrayOf(
                    -1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f)))
                // Dark print on light paper becomes yellow on black: luminance inverted into red
                // and green, none in blue.
                ColorMode.YELLOW_ON_BLACK -> m.postConcat(ColorMatrix(floatArrayOf(
                    -0.299f, -0.587f, -0.114f, 0f, 255f,
                    -0.299f, -0.587f, -0.114f, 0f, 255f,
                    0f, 0f, 0f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f)))
            }
            return m
        }
    }
}
