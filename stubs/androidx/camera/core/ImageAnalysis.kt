// CameraX stand-in (see stubs/com/norvolio/smarttools/stubs/CameraStandIn.kt): frames for the
// app to read, one every 300 ms while the owner is started, each handed to the analyzer on its
// executor. As with STRATEGY_KEEP_ONLY_LATEST, no frame is handed over while one is still open.
package androidx.camera.core

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class ImageAnalysis private constructor() : UseCase() {

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int): Builder = this
        fun build() = ImageAnalysis()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    private var scene: Bitmap? = null
    private var owner: LifecycleOwner? = null
    private val frameOpen = AtomicBoolean(false)

    private val nextFrame = object : Runnable {
        override fun run() {
            val frame = scene ?: return
            val started = owner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true
            val run = executor
            val reader = analyzer
            if (started && run != null && reader != null && frameOpen.compareAndSet(false, true)) {
                val image = FrameProxy(frame) { frameOpen.set(false) }
                runCatching { run.execute { reader.analyze(image) } }.onFailure { frameOpen.set(false) }
            }
            handler.postDelayed(this, FRAME_MS)
        }
    }

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    fun clearAnalyzer() {
        analyzer = null
    }

    override fun attach(scene: Bitmap, owner: LifecycleOwner) {
        this.scene = scene
        this.owner = owner
        handler.removeCallbacks(nextFrame)
        handler.post(nextFrame)
    }

    override fun detach() {
        scene = null
        owner = null
        handler.removeCallbacks(nextFrame)
    }

    /** One frame: a copy of the scene, so the reader may keep or change it. */
    private class FrameProxy(private val scene: Bitmap, private val onClose: () -> Unit) : ImageProxy {
        override val width get() = scene.width
        override val height get() = scene.height
        override fun toBitmap(): Bitmap = scene.copy(Bitmap.Config.ARGB_8888, true)
        override fun close() = onClose()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val STRATEGY_BLOCK_PRODUCER = 1
        private const val FRAME_MS = 300L
    }
}
