package com.norvolio.smarttools.pd

import android.graphics.Bitmap

/** Where camera frames come from (CameraX on the device: util/CameraXFrames); they may arrive on any thread. */
interface FrameSource {
    fun start(onFrame: (Bitmap) -> Unit)
    fun stop()
}
