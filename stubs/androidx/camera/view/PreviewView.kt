// CameraX stand-in (see stubs/com/norvolio/smarttools/stubs/CameraStandIn.kt): shows the camera's
// picture that a bound Preview hands to [surfaceProvider], and gives it back as [bitmap].
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {

    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    enum class ScaleType { FILL_START, FILL_CENTER, FILL_END, FIT_START, FIT_CENTER, FIT_END }

    private val picture = ImageView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    private var frame: Bitmap? = null

    var implementationMode: ImplementationMode = ImplementationMode.PERFORMANCE

    var scaleType: ScaleType = ScaleType.FILL_CENTER
        set(value) {
            field = value
            picture.scaleType = when (value) {
                ScaleType.FILL_START, ScaleType.FILL_CENTER, ScaleType.FILL_END -> ImageView.ScaleType.CENTER_CROP
                ScaleType.FIT_START -> ImageView.ScaleType.FIT_START
                ScaleType.FIT_CENTER -> ImageView.ScaleType.FIT_CENTER
                ScaleType.FIT_END -> ImageView.ScaleType.FIT_END
            }
        }

    init {
        scaleType = ScaleType.FILL_CENTER
    }

    /** Where a Preview puts the camera's picture. */
    val surfaceProvider = Preview.SurfaceProvider { request ->
        post {
            frame = request.frame
            picture.setImageBitmap(request.frame)
        }
    }

    /** The picture on show, or null before the camera has given one. */
    val bitmap: Bitmap? get() = frame
}
