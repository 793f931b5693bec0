/*
 * Checks the world clock with home fixed in India. It covers the Now tab without a location,
 * adding a city from the list dialog, and the ahead and behind lines measured from home's offset.
 * It also checks the city list saved in preferences and removal by touch and hold. The default
 * time zone is set before each test and put back after. It is process-wide and would otherwise
 * leak into later tests.
 */
package com.norvolio.smarttools.tools

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WorldClockActivityTest {

    private val deviceZone = TimeZone.getDefault()

    /** Home is India (UTC+5:30 all year), so the differences below hold on any date. */
    @Before
    fun homeInIndia() = TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))

    @After
    fun restoreZone() = TimeZone.setDefault(deviceZone)

    @Test
    fun addedCityShowsItsDifferenceFromHomeAndIsKept() {
        val activity = Robolectric.buildActivity(WorldClockActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Without a location the Now tab asks for one instead of guessing sun times.
        assertTrue(root.shows(activity.getString(R.string.twc_enable_loc)))

        root.findText(activity.getString(R.string.twc_tab_cities))!!.performClick()
        assertTrue(root.shows("New Delhi"))
        root.findText(activity.getString(R.string.tw_add_city))!!.performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The item is found by the start of its text, so its list position and any text after the
        // name don't matter.
        val dubai = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith("Dubai") }
        list.performItemClick(list.adapter.getView(dubai, null, list), dubai, list.adapter.getItemId(dubai))
        shadowOf(Looper.getMainLooper()).idle()

        // Dubai is UTC+4, Tokyo (a default city) UTC+9.
        val texts = root.descendants().filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(root.shows("Dubai"))
        assertTrue(root.shows("GMT+4"))
        // India at +5:30 is 1h 30m ahead of Dubai at +4, so Dubai reads 1h 30m behind. Tokyo at +9
        // reads 3h 30m ahead. Exactly one row must begin with each, followed by " · ".
        assertEquals(1, texts.count { it.startsWith(activity.getString(R.string.twc_behind, "1h 30m") + " · ") })
        assertEquals(1, texts.count { it.startsWith(activity.getString(R.string.twc_ahead, "3h 30m") + " · ") })
        // The list is stored as comma-joined zone ids. Home comes first, then the default cities,
        // with the added city last.
        assertEquals("Asia/Kolkata,America/New_York,Europe/London,Asia/Tokyo,Asia/Dubai",
            activity.getSharedPreferences("stp_worldclock", Context.MODE_PRIVATE).getString("cities", null))
    }

    /** Native graphics, so text is measured as drawn. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCitysTimeShowsWholeAndTouchAndHoldRemovesTheCity() {
        val activity = Robolectric.buildActivity(WorldClockActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.findText(activity.getString(R.string.twc_tab_cities))!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Tokyo's time stands over its GMT pill, in its own width.
        val time = (root.findText("GMT+9")!!.parent as ViewGroup).getChildAt(0) as TextView
        assertEquals(1, time.lineCount)
        // The time is the first child of the group holding the GMT+9 pill. It must sit on one line
        // and be at least as wide as its drawn text, so nothing is cut.
        assertTrue(time.width >= time.paint.measureText(time.text.toString()))

        assertTrue(root.shows("Touch and hold a city to remove it."))
        (root.findText("Tokyo")!!.parent.parent as View).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(root.shows("Tokyo"))
    }
}
