/*
 * Drives AddExpiryItemActivity under Robolectric by tapping visible text with this package's tap
 * helper, then reads the outcome from ExpiryStore, the latest toast and whether the activity is
 * finishing. The four tests cover a quick add, a date read from a photo, refused saves, and
 * editing a stored item. Each test expects the store to be empty when it starts, and checks for
 * exactly one item or none.
 */
package com.norvolio.smarttools.xp

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.field
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.AddExpiryItemActivity
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddExpiryItemActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() creates, starts and resumes the activity, so its views exist before the first tap.
     */
    private fun start() = Robolectric.buildActivity(AddExpiryItemActivity::class.java).setup().get()

    @Test
    fun addsAMedicineWithAQuickExpiryAndTwoInThePack() {
        val activity = start()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.xpc_medicine))
        root.field(activity.getString(R.string.xp_add_name)).setText("Aspirin")
        // The chip label is built from the same format string the screen uses, so it matches in
        // any locale.
        root.tap("+" + activity.getString(R.string.xp_days_short, 7))
        // This bare "+" tap is what gives the quantity of 2 asserted below.
        root.tap("+")
        root.tap(activity.getString(R.string.xp_add_save))

        val item = ExpiryStore.active(app).single()
        assertEquals("Aspirin", item.name)
        assertEquals(XCategory.MEDICINE, item.category)
        assertEquals(LocalDate.now().plusDays(7), item.expiry)
        assertEquals(2, item.quantity)
        // An empty list means the item keeps no reminder days of its own.
        assertTrue(item.leadDays.isEmpty())
        assertEquals(activity.getString(R.string.xp_add_saved), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun readsThePrintedDateOffAPhotoAndAppliesIt() {
        // A pack label reading "EXP 12/2030".
        val label = File(app.cacheDir, "label.png").apply {
            // The resource is copied into the cache directory so that a file Uri can point at it.
            writeBytes(AddExpiryItemActivityTest::class.java.getResourceAsStream("/xp/printed_expiry_label.png")!!.readBytes())
        }
        val activity = start()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.xp_add_photo_add))
        // The photo button starts a picker for a result; the test answers it with RESULT_OK and
        // the file's Uri, as a real picker would.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(label)))
        assertTrue(root.shows(activity.getString(R.string.xp_add_scan_running)))

        // Text recognition runs off the main thread and answers on it.
        val apply = activity.getString(R.string.xp_add_scan_apply)
        // The loop polls for up to 90 s, sleeping 50 ms and then draining the main looper so the
        // recognizer's posted answer runs. If time runs out, the tap below fails with "no … on
        // screen".
        val deadline = System.currentTimeMillis() + 90_000
        while (root.findText(apply) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        root.tap(apply)
        root.field(activity.getString(R.string.xp_add_name)).setText("Cough syrup")
        root.tap(activity.getString(R.string.xp_add_save))

        val item = ExpiryStore.active(app).single()
        // A label printed with only a month, 12/2030, becomes the last day of that month.
        assertEquals(LocalDate.of(2030, 12, 31), item.expiry)
        assertTrue(File(item.photoUri).isFile)
    }

    @Test
    fun refusesToSaveWithoutANameOrWithDatesOutOfOrder() {
        val activity = start()
        val root = activity.window.decorView
        // With no name the name toast shows first; with a name but no expiry, the expiry toast
        // shows.
        root.tap(activity.getString(R.string.xp_add_save))
        assertEquals(activity.getString(R.string.xp_add_need_name), ShadowToast.getTextOfLatestToast())

        root.field(activity.getString(R.string.xp_add_name)).setText("Yoghurt")
        root.tap(activity.getString(R.string.xp_add_save))
        assertEquals(activity.getString(R.string.xp_add_expiry), ShadowToast.getTextOfLatestToast())

        // Expires in 3 days but bought "in a week": the purchase date is picked after the expiry.
        root.tap("+" + activity.getString(R.string.xp_days_short, 3))
        root.tap(activity.getString(R.string.xp_es_view_all))
        root.tap(activity.getString(R.string.xp_ai_purchased))
        val week = LocalDate.now().plusDays(7)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePickerDialog counts months from 0, so March is passed as 2.
            updateDate(week.year, week.monthValue - 1, week.dayOfMonth)
            getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        }
        // Idling runs the posted date change, so the date-order warning is on screen before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(root.shows(activity.getString(R.string.xp_add_date_order)))
        root.tap(activity.getString(R.string.xp_add_save))
        assertEquals(activity.getString(R.string.xp_add_date_order), ShadowToast.getTextOfLatestToast())
        // A refused save stores nothing and leaves the activity open.
        assertTrue(ExpiryStore.all(app).isEmpty())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun editingKeepsTheIdAndAddsACustomReminderDay() {
        val today = LocalDate.now()
        // The expiry is stored as an epoch day, 40 days from today.
        ExpiryStore.add(app, XItem("tea1", "Green tea", XCategory.FOOD, today.plusDays(40).toEpochDay()))
        // EXTRA_ITEM_ID opens the stored item for editing, so the save button reads xp_add_update.
        val activity = Robolectric.buildActivity(AddExpiryItemActivity::class.java,
            Intent(app, AddExpiryItemActivity::class.java).putExtra(AddExpiryItemActivity.EXTRA_ITEM_ID, "tea1")).setup().get()
        val root = activity.window.decorView
        assertTrue(root.shows(activity.getString(R.string.xp_add_edit_title)))

        // Own reminder days start from the category's ladder; a custom day joins it.
        (root.findText(activity.getString(R.string.xp_ai_custom))!!.parent as View).descendants()
            .filterIsInstance<SwitchCompat>().single().performClick()
        root.tap(activity.getString(R.string.xp_ai_custom_lead))
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        sheet.descendants().filterIsInstance<EditText>().single().setText("10")
        sheet.tap(activity.getString(R.string.xp_ai_save))
        root.tap(activity.getString(R.string.xp_add_update))

        val item = ExpiryStore.all(app).single()
        assertEquals("tea1", item.id)
        // The custom day 10 comes first, followed by FOOD's default ladder in its own order.
        assertEquals(listOf(10) + XCategory.FOOD.defaultLeadDays, item.leadDays)
        assertEquals(activity.getString(R.string.xp_add_updated), ShadowToast.getTextOfLatestToast())
    }
}
