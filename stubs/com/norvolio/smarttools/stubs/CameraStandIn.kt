// Part of the CameraX stand-in (stubs/androidx/camera): what its one back camera sees. CameraX drives
// a camera device, and the hosts here (Robolectric, the run example) have none: a run points the camera at a picture by setting the system
// property smarttools.camera.image to an image file. Without it there is no camera, and binding
// fails as CameraX does on a device without one.
package com.norvolio.smarttools.stubs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/** The stand-in camera's scene. */
object CameraStandIn {
    const val IMAGE_PROPERTY = "smarttools.camera.image"

    /** The picture in front of the camera, or null when no run has set one (no camera). */
    fun scene(): Bitmap? = System.getProperty(IMAGE_PROPERTY)?.let { BitmapFactory.decodeFile(it) }
}

/** A future that is already done, with [value] or failed with [error]. */
class DoneFuture<V>(private val value: V?, private val error: Throwable? = null) : ListenableFuture<V> {
    override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
    override fun cancel(mayInterruptIfRunning: Boolean) = false
    override fun isCancelled() = false
    override fun isDone() = true
    @Suppress("UNCHECKED_CAST")
    override fun get(): V = if (error != null) throw ExecutionException(error) else value as V
    override fun get(timeout: Long, unit: TimeUnit): V = get()
}
