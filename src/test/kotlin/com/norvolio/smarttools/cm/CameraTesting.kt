package com.norvolio.smarttools.cm

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import com.norvolio.smarttools.productivity.allText
import com.norvolio.smarttools.productivity.pass
import com.norvolio.smarttools.productivity.pngFile
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.stubs.CameraStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/* The camera tools' shared steps: a phone with a camera, leave to use it, and a scene in front of it. */

/** A camera the app may use, looking at [scene]. */
fun cameraSees(scene: Bitmap) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    System.setProperty(CameraStandIn.IMAGE_PROPERTY, pngFile(scene).path)
}

/** A picture of one colour, with [spots] of another ([x], [y] as fractions, [size] px) on it. */
fun scene(background: Int, spot: Int = Color.WHITE, size: Int = 0, vararg spots: Pair<Float, Float>): Bitmap =
    Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).apply {
        eraseColor(background)
        spots.forEach { (x, y) ->
            val left = (x * width).toInt() - size / 2
            val top = (y * height).toInt() - size / 2
            for (py in top until top + size) for (px in left until left + size) setPixel(px, py, spot)
        }
    }

/** Frames are read on a worker thread; waits until the screen shows [text]. */
fun View.waitFor(text: String) {
    repeat(60) {
        if (shows(text)) return
        pass(300)
        Thread.sleep(30)
    }
    throw AssertionError("\"$text\" never showed: ${allText()}")
}
