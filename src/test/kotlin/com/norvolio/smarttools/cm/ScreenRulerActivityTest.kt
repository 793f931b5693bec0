/*
 * Tests the screen ruler on an 800×1280 dp medium-density screen. The gap between its markers must
 * read in centimetres and then in millimetres. Dragging the calibration bar to a card's apparent
 * width and matching it must rescale the ruler, and the new scale must remain when the activity
 * starts again. Touches are dispatched straight to the CalibrationView.
 */
package com.norvolio.smarttools.cm

import android.os.SystemClock
import android.view.MotionEvent
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.productivity.tap
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.ScreenRulerActivity
import com.norvolio.smarttools.view.CalibrationView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A wide screen, so that a whole bank card fits across the calibration bar. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
class ScreenRulerActivityTest {

    /**
     * visible() attaches the window, so the views are laid out and have sizes; dragTo relies on
     * this for height.
     */
    private fun start() = Robolectric.buildActivity(ScreenRulerActivity::class.java).setup().visible().get()

    private fun CalibrationView.dragTo(x: Float) {
        val now = SystemClock.uptimeMillis()
        // A down, a move and an up, all at x and half the view's height, make one drag that ends
        // at x.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEach { action ->
            dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, height / 2f, 0))
        }
    }

    @Test
    fun theMarkersGapReadsInTheChosenUnit() {
        val activity = start()
        val root = activity.window.decorView
        val ydpi = activity.resources.displayMetrics.ydpi
        // The ruler is 400 dp high and its markers start at 25 % and 70 % of it.
        val gap = CmFormat.pxToMm(activity.resources.displayMetrics.density * 400 * 0.45f, ydpi)
        assertTrue(root.shows(CmFormat.cm(gap)))
        root.tap("mm")
        assertTrue(root.shows(CmFormat.mm(gap)))
    }

    @Test
    fun matchingTheBarToACardRescalesTheRulerAndIsKept() {
        val activity = start()
        val root = activity.window.decorView
        val xdpi = activity.resources.displayMetrics.xdpi
        // The card looks 80 mm wide by the screen's own density, so the true scale is 85.6 / 80.
        root.descendants().filterIsInstance<CalibrationView>().single().dragTo(CmFormat.mmToPx(80f, xdpi))
        assertTrue(root.shows(activity.getString(R.string.sr_card_width, CmFormat.mm(80f))))
        root.tap(activity.getString(R.string.sr_equals_card))
        // 85.6 / 80 is 1.07, which is shown as 1.070×.
        assertTrue(root.shows("%.3f×".format(85.6f / 80f)))
        assertTrue(root.shows(activity.getString(R.string.sr_card_width, CmFormat.mm(85.6f))))
        activity.finish()
        // A new activity still shows 1.070× after the first one has finished, so the scale is
        // kept.
        assertTrue(start().window.decorView.shows("%.3f×".format(85.6f / 80f)))
    }
}
