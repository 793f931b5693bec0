/*
 * Shows a tool page with an intro card, a start button and a card of tips, and the start button
 * opens a full-screen dialog painted in one colour from a fixed list of nine swatches. Each tap on
 * the dialog moves to the next swatch and wraps back to the first after the last. A long press
 * closes the dialog. While it is open, its window is held at full brightness and kept awake.
 */
package com.norvolio.smarttools.tools

import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp

/** Paint the whole screen a test colour to spot dead pixels, stuck pixels and dust. */
class ScreenTestActivity : BaseToolActivity() {

    override val toolTitle: String
        get() = getString(R.string.sct_title)

    /**
     * Built lazily because getString needs the activity's resources, which are not ready while the
     * activity is being constructed. The pairs are shown in this order, and the first one (white)
     * is the starting colour.
     */
    private val swatches: List<Pair<Int, String>> by lazy {
        listOf(
            Color.WHITE to getString(R.string.sct_c_white),
            Color.BLACK to getString(R.string.sct_c_black),
            Color.RED to getString(R.string.sct_c_red),
            Color.GREEN to getString(R.string.sct_c_green),
            Color.BLUE to getString(R.string.sct_c_blue),
            Color.CYAN to getString(R.string.sct_c_cyan),
            Color.MAGENTA to getString(R.string.sct_c_magenta),
            Color.YELLOW to getString(R.string.sct_c_yellow),
            Color.rgb(128, 128, 128) to getString(R.string.sct_c_grey)
        )
    }

    override fun buildContent() {
        addInfoCard(R.drawable.ic_tool_screen_test, getString(R.string.sct_intro), R.color.st_accent)
        addPrimaryButton(getString(R.string.sct_start)).setOnClickListener { runTest() }

        sectionLabel(getString(R.string.sct_what_to_look))
        addCard().apply {
            row(getString(R.string.sct_look_dead_t), getString(R.string.sct_look_dead_v))
            row(getString(R.string.sct_look_stuck_t), getString(R.string.sct_look_stuck_v))
            row(getString(R.string.sct_look_dust_t), getString(R.string.sct_look_dust_v))
            row(getString(R.string.sct_look_light_t), getString(R.string.sct_look_light_v))
        }
    }

    private fun runTest() {
        // Captured by the local apply() and by both listeners. Each press of start builds a new
        // dialog whose index starts again at 0.
        var index = 0
        val hint = TextView(this).apply {
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(10), dp(16), dp(10))
        }
        val canvas = FrameLayout(this).apply {
            addView(hint, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM).apply { bottomMargin = this@ScreenTestActivity.dp(48) })
        }
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(canvas)
        }

        // Reads the swatch at the current index, repaints the background and refreshes the hint
        // text. It is called once before show() so the first colour is already in place when the
        // dialog appears.
        fun apply() {
            val (colour, name) = swatches[index]
            canvas.setBackgroundColor(colour)
            // White, yellow and cyan get dark text and all other swatches get light text. The 0x99
            // alpha byte makes both about 60% opaque, so the hint does not hide much of the test
            // colour.
            hint.setTextColor(if (colour == Color.WHITE || colour == Color.YELLOW || colour == Color.CYAN)
                0x99000000.toInt() else 0x99FFFFFF.toInt())
            // On the third swatch, for example, this reads "3/9 · <red name> · <hint>".
            hint.text = "${index + 1}/${swatches.size}  ·  $name  ·  ${getString(R.string.sct_hint)}"
        }
        apply()
        // The modulo wraps the index, so from grey at index 8, (8 + 1) % 9 gives 0 and the dialog
        // returns to white.
        canvas.setOnClickListener { index = (index + 1) % swatches.size; apply() }
        // Returning true consumes the long press, so releasing the finger does not also fire the
        // click listener and advance the colour.
        canvas.setOnLongClickListener { dialog.dismiss(); true }

        // Full brightness and keep the screen on while the test runs.
        dialog.window?.run {
            // The attributes object is assigned back to the window so the change takes effect. The
            // brightness override applies only to this dialog's window.
            attributes = attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL }
            addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        dialog.show()
    }
}
