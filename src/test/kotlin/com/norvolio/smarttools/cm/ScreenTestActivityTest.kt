/*
 * Tests the full-screen colour test. Starting it opens a dialog whose clickable FrameLayout shows
 * one swatch at a time; each tap moves to the next swatch and wraps around after the ninth, and a
 * long press closes the dialog. The colour is read from the canvas's ColorDrawable background and
 * the position from its one hint TextView.
 */
package com.norvolio.smarttools.cm

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.FrameLayout
import android.widget.TextView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.productivity.idle
import com.norvolio.smarttools.productivity.tap
import com.norvolio.smarttools.tools.ScreenTestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreenTestActivityTest {

    @Test
    fun tapsStepThroughTheColoursAndWrapAroundUntilALongPressCloses() {
        val activity = Robolectric.buildActivity(ScreenTestActivity::class.java).setup().get()
        activity.window.decorView.tap(activity.getString(R.string.sct_start))
        val dialog = ShadowDialog.getLatestDialog()
        // The first FrameLayout with a click listener is taken as the canvas, rather than the
        // layouts around it.
        val canvas = dialog.window!!.decorView.descendants().filterIsInstance<FrameLayout>().first { it.hasOnClickListeners() }
        val hint = canvas.descendants().filterIsInstance<TextView>().single()
        fun colour() = (canvas.background as ColorDrawable).color
        assertEquals(Color.WHITE, colour())
        // The hint begins with the position out of nine, then the colour's name.
        assertTrue(hint.text.startsWith("1/9  ·  ${activity.getString(R.string.sct_c_white)}"))
        canvas.performClick()
        assertEquals(Color.BLACK, colour())
        // Seven more taps reach grey, the ninth swatch; one more returns to white.
        repeat(7) { canvas.performClick() }
        // After eight taps in all, the canvas is on index 8, the ninth swatch, a mid grey of 128,
        // 128, 128.
        assertEquals(Color.rgb(128, 128, 128), colour())
        canvas.performClick()
        // The tenth tap returns to the first swatch.
        assertEquals(Color.WHITE, colour())
        canvas.performLongClick()
        // idle() runs before isShowing is checked.
        idle()
        assertFalse(dialog.isShowing)
    }
}
