/*
 * Exercises PieChartMakerActivity with native rendering so that the shared PNG can be decoded and
 * its size and pixels checked. add fills the label and value fields and taps the add button, the
 * same steps a user takes to build each slice. Share folders are reset before every test. The
 * tests cover legend text with percentages, refusal of a blank label, a zero value and a ninth
 * slice, and the toast shown when sharing an empty chart.
 */
package com.norvolio.smarttools.media

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.tap
import com.norvolio.smarttools.fp.forgetFileProviderFolders
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.field
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.PieChartMakerActivity
import com.norvolio.smarttools.view.PieChartView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Building a pie chart from labelled values and sharing it as a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PieChartMakerActivityTest {

    /**
     * Created on first use; visible() attaches the window so views are laid out before fields are
     * found and pixels are drawn.
     */
    private val activity by lazy { Robolectric.buildActivity(PieChartMakerActivity::class.java).setup().visible().get() }
    private val root get() = activity.window.decorView

    @Before fun freshShareFolders() = forgetFileProviderFolders()

    private fun add(label: String, value: String) {
        root.field(activity.getString(R.string.pie_label)).setText(label)
        root.field(activity.getString(R.string.pie_value)).setText(value)
        root.tap(activity.getString(R.string.pie_add))
    }

    @Test
    fun slicesAreListedAndTheChartIsSharedAsAPng() {
        root.field(activity.getString(R.string.pie_chart_title)).setText("Budget")
        add("Rent", "300")
        add("Food", "100")

        // Each percentage is a share of the total: 300 of 400 is 75% and 100 of 400 is 25%.
        assertTrue(root.shows("300 · 75%"))
        assertTrue(root.shows("100 · 25%"))
        assertFalse(root.shows(activity.getString(R.string.pie_empty)))
        root.tap(activity.getString(R.string.pie_share))
        // A successful share shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast())
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared file is found under cacheDir/shared by the last segment of the stream URI.
        val png = BitmapFactory.decodeFile(File(File(activity.cacheDir, "shared"), uri.lastPathSegment!!).path)
        // Two legend rows under the pie: 2 × 64 + 777.6 + 48 px.
        assertEquals(1080, png.width)
        // The listed parts add up to 953.6, so the expected height of 953 drops the fraction.
        assertEquals(953, png.height)
        // Rent, the first slice, fills the circle left of 12 o'clock, clockwise for 270°.
        assertEquals(0x3D7BF7, png.getPixel(400, 600) and 0xFFFFFF)
    }

    @Test
    fun sliceWithoutLabelOrWithZeroValueIsRefused() {
        // Each refused add leaves its error text on screen and adds nothing, so after both
        // refusals the empty-chart text still shows.
        add("", "5")
        assertTrue(root.shows(activity.getString(R.string.pie_err_label)))
        add("Rent", "0")
        assertTrue(root.shows(activity.getString(R.string.pie_err_value)))
        assertTrue(root.shows(activity.getString(R.string.pie_empty)))
    }

    @Test
    fun ninthSliceIsRefusedOnceEveryColourIsUsed() {
        (1..8).forEach { add("Part $it", "1") }
        // Eight slices use every colour, so the ninth is refused with a toast naming the limit of
        // 8, and the view keeps 8 slices.
        add("Part 9", "1")
        assertEquals(activity.getString(R.string.pie_full, 8), ShadowToast.getTextOfLatestToast())
        assertEquals(8, root.descendants().filterIsInstance<PieChartView>().single().slices.size)
    }

    @Test
    fun emptyChartIsNotShared() {
        // With no slices, share shows the empty-chart message and starts nothing.
        root.tap(activity.getString(R.string.pie_share))
        assertEquals(activity.getString(R.string.pie_empty), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
