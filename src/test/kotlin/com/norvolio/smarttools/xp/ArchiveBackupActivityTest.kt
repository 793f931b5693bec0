package com.norvolio.smarttools.xp

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.ArchiveWasteActivity
import com.norvolio.smarttools.tools.BackupSharingActivity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Archive & Waste (X12) and Backup & Sharing (X13), then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class ArchiveBackupActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * today is read once so that item dates and the expected CSV date use the same day.
     */
    private val today = LocalDate.now()

    /**
     * Builds an item expiring in 3 days in the tracker's currency. archivedDay is 0 for an active
     * item and today for any archived outcome.
     */
    private fun item(id: String, name: String, category: XCategory, outcome: XOutcome = XOutcome.ACTIVE, costMinor: Long = 0) =
        XItem(id, name, category, today.plusDays(3).toEpochDay(), costMinor = costMinor, currency = ExpiryStore.currency(app),
            outcome = outcome, archivedDay = if (outcome == XOutcome.ACTIVE) 0 else today.toEpochDay())

    /** Answers the document request the screen just made with [file], as a documents provider would. */
    private fun answer(activity: Activity, file: File) {
        // The Uri only needs a distinct name. The registered suppliers make both writes and reads
        // on it go to the given file.
        val uri = Uri.parse("content://documents/" + file.name)
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        // Answers the most recently started for-result intent, so it must follow the tap that made
        // the request.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun anArchivedItemIsRestored() {
        // A disposed FOOD item is the archive's only entry, so restoring it leaves the empty
        // state.
        ExpiryStore.add(app, item("yog", "Yoghurt", XCategory.FOOD, XOutcome.DISPOSED))
        val activity = Robolectric.buildActivity(ArchiveWasteActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertTrue(root.shows(XpUi.categoryLabel(activity, XCategory.FOOD)))
        // Tapping the item's row restores it to ACTIVE.
        root.tap("Yoghurt")
        assertEquals(XOutcome.ACTIVE, ExpiryStore.get(app, "yog")!!.outcome)
        assertEquals(activity.getString(R.string.xp_archive_restored, "Yoghurt"), ShadowToast.getTextOfLatestToast())
        assertTrue(root.shows(activity.getString(R.string.xp_archive_empty_title)))
    }

    @Test
    fun wasteCountsDisposedItemsInTheTrackerCurrencyOnly() {
        val archived = listOf(
            item("a", "a", XCategory.MEDICINE, XOutcome.DISPOSED, 1_000),
            item("b", "b", XCategory.FOOD, XOutcome.DISPOSED, 500),
            item("c", "c", XCategory.MEDICINE, XOutcome.USED, 700),
            item("d", "d", XCategory.FOOD, XOutcome.DISPOSED, 300).copy(currency = "XYZ"),
        )
        val currency = ExpiryStore.currency(app)
        // Only disposed items in the tracker currency count. a's 1000 plus b's 500 give 1500; c
        // was used, and d is in another currency.
        assertEquals(1_500, ArchiveWasteActivity.spentOn(archived, XOutcome.DISPOSED, currency))
        // Two disposed each: the tie goes to the category listed first.
        assertEquals(XCategory.FOOD, ArchiveWasteActivity.worstCategory(archived))
        // With no disposed items at all there is no worst category, so the result is null.
        assertNull(ArchiveWasteActivity.worstCategory(archived.filter { it.outcome == XOutcome.USED }))
    }

    @Test
    fun backupIsSavedAndRestoredAfterTheListIsLost() {
        ExpiryStore.add(app, item("tea", "Green tea", XCategory.FOOD))
        val activity = Robolectric.buildActivity(BackupSharingActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertTrue(root.shows(activity.getString(R.string.xp_backup_never)))
        root.tap(activity.getString(R.string.xp_backup_save))
        val file = File(app.cacheDir, "expiry.json")
        answer(activity, file)
        assertEquals(activity.getString(R.string.xp_backup_saved_with, 1, 0), ShadowToast.getTextOfLatestToast())
        // Saving records a backup time above zero; isStale later judges that time.
        assertTrue(BackupSharingActivity.lastBackupAt(app) > 0)

        // Deleting the item stands in for losing the list, so only the backup can bring it back.
        ExpiryStore.delete(app, "tea")
        root.tap(activity.getString(R.string.xp_backup_restore))
        answer(activity, file)
        // Restoring asks for confirmation first. The positive button goes ahead, and the looper is
        // drained so the restore's posted work runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Green tea", ExpiryStore.get(app, "tea")!!.name)
        assertEquals(activity.getString(R.string.xp_backup_restored_with, 1, 0), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFileThatIsNoBackupChangesNothing() {
        ExpiryStore.add(app, item("tea", "Green tea", XCategory.FOOD))
        val activity = Robolectric.buildActivity(BackupSharingActivity::class.java).setup().get()
        // Plain text that is not a backup. Restoring it must leave the one stored item in place
        // and toast that the file can't be read.
        val file = File(app.cacheDir, "notes.txt").apply { writeText("shopping: milk") }
        activity.window.decorView.tap(activity.getString(R.string.xp_backup_restore))
        answer(activity, file)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.xp_backup_cant_read), ShadowToast.getTextOfLatestToast())
        assertEquals(1, ExpiryStore.all(app).size)
    }

    @Test
    fun csvAndSharingWaitBehindPro() {
        ExpiryStore.add(app, item("tea", "Green tea", XCategory.FOOD))
        val activity = Robolectric.buildActivity(BackupSharingActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.xp_backup_unlock))
        // Without pro, unlock shows a dialog naming the CSV pro feature, and no export request is
        // started.
        assertNotNull(ShadowDialog.getLatestDialog().window!!.decorView.findText(activity.getString(R.string.xp_backup_csv_pro)))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun withProTheListIsSharedAsTextAndSavedAsCsv() {
        // Pro is switched on before the screen is built so the screen sees it when it starts.
        Prefs.get(app).isPro = true
        // The quotes in the name exercise CSV escaping.
        ExpiryStore.add(app, item("tea", "Green \"sencha\" tea", XCategory.FOOD))
        val activity = Robolectric.buildActivity(BackupSharingActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.tap(activity.getString(R.string.xp_backup_export))
        val file = File(app.cacheDir, "expiry.csv")
        answer(activity, file)
        val lines = file.readLines()
        assertEquals("name,category,expiry,quantity,zone,cost,currency,batch,status,note", lines[0])
        // CSV quoting doubles inner quotes and wraps the whole field, so Green "sencha" tea
        // becomes "Green ""sencha"" tea". The row then goes on with FOOD, the expiry date,
        // quantity 1 and zone OTHER.
        assertTrue(lines[1], lines[1].startsWith("\"Green \"\"sencha\"\" tea\",FOOD,${today.plusDays(3)},1,OTHER,"))

        root.tap(activity.getString(R.string.xp_backup_tab_household))
        root.tap(activity.getString(R.string.xp_backup_share_list))
        val chooser = shadowOf(activity).nextStartedActivity
        // Sharing goes through a chooser, so the list text is read from the wrapped intent's
        // EXTRA_TEXT, where the quotes stay unescaped.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith(activity.getString(R.string.xp_backup_share_header)))
        assertTrue(text, text.contains("Green \"sencha\" tea"))
    }

    @Test
    fun aBackupIsStaleWhenMissingOrOlderThanThirtyDays() {
        // One day in milliseconds: 86,400,000.
        val day = 24L * 60 * 60 * 1000
        assertTrue(BackupSharingActivity.isStale(0, 100 * day))
        // Backed up on day 1, the backup is 31 days old at day 32 and stale. At day 30 it is only
        // 29 days old and not stale.
        assertTrue(BackupSharingActivity.isStale(day, 32 * day))
        assertTrue(!BackupSharingActivity.isStale(day, 30 * day))
    }
}
