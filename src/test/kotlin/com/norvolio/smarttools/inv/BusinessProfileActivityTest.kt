/*
 * Checks the business profile screen end to end. Typed details are saved as a BusinessProfile, and
 * a logo picked through an activity result is stored, shown and then removed. Picking is simulated
 * by writing a PNG into the cache folder and handing its file URI back as the result of the intent
 * the screen started.
 */
package com.norvolio.smarttools.inv

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.field
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.BusinessProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BusinessProfileActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Resets InvoiceStore's cached preferences so that this test reads the current application.
     */
    @Before fun store() = freshInvoiceStore()

    @Test
    fun businessDetailsAndLogoAreSaved() {
        val activity = Robolectric.buildActivity(BusinessProfileActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.field(app.getString(R.string.inv_biz_name)).setText("Bright Studio")
        root.field(app.getString(R.string.inv_biz_address)).setText("12 Park Street, Pune")
        root.field(app.getString(R.string.inv_biz_phone)).setText("+91 20 5555 0101")
        root.field(app.getString(R.string.inv_biz_email)).setText("hello@bright.example")
        // Without a logo the name's initials stand in, as on the PDF.
        assertTrue(root.shows("BS"))
        root.tap(app.getString(R.string.inv_biz_save))
        // The equality fixes the field order of BusinessProfile as name, address, phone, email.
        assertEquals(BusinessProfile("Bright Studio", "12 Park Street, Pune", "+91 20 5555 0101", "hello@bright.example"),
            InvoiceStore.profile(app))

        // A 300 × 200 bitmap written as PNG gives the picker result a real image file to read.
        val picture = File(app.cacheDir, "logo.png").apply {
            outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        root.tap(app.getString(R.string.inv_biz_pick_logo))
        // Answers the very intent the pick button started, so the screen's result handling sees
        // its own request.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(picture)))
        // The logo assertions below hold only after pending main-thread work has run.
        idle()
        assertNotNull(BizLogo.path(app))
        assertNotNull(root.descendants().firstOrNull { it.contentDescription == app.getString(R.string.inv_biz_logo) })

        root.tap(app.getString(R.string.inv_biz_remove_logo))
        assertNull(BizLogo.path(app))
        assertTrue(root.shows("BS"))
    }
}
