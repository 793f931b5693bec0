package com.norvolio.smarttools.tools

import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
        val dubai = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith("Dubai") }
        list.performItemClick(list.adapter.getView(dubai, null, list), dubai, list.adapter.getItemId(dubai))
        shadowOf(Looper.getMainLooper()).idle()

        // Dubai is UTC+4, Tokyo (a default city) UTC+9.
        val texts = root.descendants().filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(root.shows("Dubai"))
        assertTrue(root.shows("GMT+4"))
        assertEquals(1, texts.count { it.startsWith(activity.getString(R.string.twc_behind, "1h 30m") + " · ") })
        assertEquals(1, texts.count { it.startsWith(activity.getString(R.string.twc_ahead, "3h 30m") + " · ") })
        assertEquals("Asia/Kolkata,America/New_York,Europe/London,Asia/Tokyo,Asia/Dubai",
            activity.getSharedPreferences("stp_worldclock", Context.MODE_PRIVATE).getString("cities", null))
    }
}
