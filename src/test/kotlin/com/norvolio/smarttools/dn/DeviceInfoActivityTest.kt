/*
 * Checks the device info screen's rows against shadowed `Build` values, shadowed memory info and
 * the device_name global setting. The device row shows the person's device_name when one is set
 * and the model otherwise. The manufacturer is shown capitalised. The RAM rows are compared with
 * `DnFormat.ramBytes` output rather than fixed text, so the test follows that formatter.
 */
package com.norvolio.smarttools.dn

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.norvolio.smarttools.R
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.tools.DeviceInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DeviceInfoActivityTest {

    /** The value shown beside the row labelled [label] (the row's last text). */
    private fun android.view.View.rowValue(label: String): String {
        // This assumes the label's direct parent is the row and the value is the row's last child.
        val row = findText(label)!!.parent as android.view.ViewGroup
        return (row.getChildAt(row.childCount - 1) as android.widget.TextView).text.toString()
    }

    @Test
    fun specCardsShowTheDeviceAndItsMemory() {
        val context = RuntimeEnvironment.getApplication()
        ShadowBuild.setModel("Pixel Test")
        ShadowBuild.setManufacturer("acme")
        // 8L shl 30 is 8 GiB in bytes, and 3L shl 30 is 3 GiB.
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 3L shl 30 }
        shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(memory)

        val activity = Robolectric.buildActivity(DeviceInfoActivity::class.java).setup().get()
        val root = activity.window.decorView
        // No name set by the person: the model stands in.
        assertEquals("Pixel Test", root.rowValue(activity.getString(R.string.dev_info_device)))
        // "acme" set on `Build` appears as "Acme".
        assertEquals("Acme", root.rowValue(activity.getString(R.string.dev_info_manufacturer)))
        assertEquals(DnFormat.ramBytes(8L shl 30), root.rowValue(activity.getString(R.string.dev_info_total_ram)))
        assertEquals(DnFormat.ramBytes(3L shl 30), root.rowValue(activity.getString(R.string.dev_info_available_ram)))
    }

    @Test
    fun aNameGivenByThePersonWinsOverTheModel() {
        val context = RuntimeEnvironment.getApplication()
        ShadowBuild.setModel("Pixel Test")
        // Setting device_name here makes it win over the model set just above.
        Settings.Global.putString(context.contentResolver, "device_name", "Kitchen phone")
        val activity = Robolectric.buildActivity(DeviceInfoActivity::class.java).setup().get()
        assertEquals("Kitchen phone", activity.window.decorView.rowValue(activity.getString(R.string.dev_info_device)))
    }
}
