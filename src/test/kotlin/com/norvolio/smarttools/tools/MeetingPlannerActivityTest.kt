package com.norvolio.smarttools.tools

import android.content.Context
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.findText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.util.TimeZone

/**
 * The device sits in Dubai and the cities are Tokyo and Honolulu: none of the three keeps
 * daylight saving, so the hours are the same on every day the test runs.
 */
@RunWith(RobolectricTestRunner::class)
class MeetingPlannerActivityTest {

    private val deviceZone = TimeZone.getDefault()

    @Before
    fun inDubaiOnA24HourClock() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dubai"))
        Settings.System.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.System.TIME_12_24, "24")
    }

    @After
    fun restoreZone() = TimeZone.setDefault(deviceZone)

    /** Taps the row [label] in the open city list. */
    private fun pickCity(label: String) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    }

    @Test
    fun addedCitiesGiveTheSharedHoursAndAreKept() {
        val activity = Robolectric.buildActivity(MeetingPlannerActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertNotNull(root.findText(activity.getString(R.string.mp_empty_title)))

        // Tokyo is five hours ahead: its 09:00–18:00 and Dubai's overlap from 09:00 to 13:00.
        root.findText("Add city")!!.performClick()
        pickCity("Tokyo · Japan")
        assertNotNull(root.findText("09:00 – 13:00"))

        // Honolulu is fourteen hours behind Dubai: no hour is a working hour for all three.
        root.findText("Add city")!!.performClick()
        pickCity("Honolulu · United States")
        assertNotNull(root.findText(activity.getString(R.string.mp_no_window)))
        val saved = activity.getSharedPreferences("stp_meeting", Context.MODE_PRIVATE).getString("cities", null)
        assertEquals("Tokyo,Honolulu", saved)

        root.findText("Save to history")!!.performClick()
        assertEquals("Tokyo, Honolulu",
            HistoryStore.get(activity).entries().first { it.toolId == "Meeting Planner" }.summary)

        val reopened = Robolectric.buildActivity(MeetingPlannerActivity::class.java).setup().get()
        assertNotNull(reopened.window.decorView.findText("Honolulu · United States"))
    }
}
