/*
 * Shows the image at the launching intent's data URI on a black full-screen frame and closes when
 * tapped.
 */
package com.norvolio.smarttools.tools

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.norvolio.smarttools.R

class FullscreenImagePreviewActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Lets the black frame extend behind the system bars.
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)

    val layout = FrameLayout(this).apply {
      setBackgroundColor(Color.BLACK)
    }

    val imageView = ImageView(this).apply {
      setImageURI(intent.data)
      // Keeps the aspect ratio: a 2000x1000 image on a 1080-pixel-wide screen is drawn 1080x540,
      // centered.
      scaleType = ImageView.ScaleType.FIT_CENTER
      contentDescription = getString(R.string.cd_fullscreen_image_preview)

      // Tapping the image closes the preview
      setOnClickListener {
        finish()
      }
    }

    // The view fills the whole frame, so a tap anywhere, even on the black bars, closes the
    // preview.
    layout.addView(
      imageView,
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
        Gravity.CENTER
      )
    )

    setContentView(layout)
  }
}
