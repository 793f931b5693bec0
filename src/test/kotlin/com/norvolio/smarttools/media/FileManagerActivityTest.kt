/*
 * Checks the file manager against real files in Robolectric's external storage. setUp clears the
 * FileProvider folders, fills the MIME table, and writes a Pictures folder holding one photo plus
 * three files of set sizes at the root. allFilesAccess sets the all-files app-op before the
 * activity is built. One test browses into a folder and back, narrows to documents, sorts by size,
 * and shares and deletes through a row's menu; the other checks that without access the grant
 * button leads to the settings screen.
 */
package com.norvolio.smarttools.media

import android.app.AppOpsManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.webkit.MimeTypeMap
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.ex.tap
import com.norvolio.smarttools.fp.forgetFileProviderFolders
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.FileManagerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAppOpsManager
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Browsing shared storage, narrowing and sorting a folder, and sharing and deleting a file. */
@RunWith(RobolectricTestRunner::class)
class FileManagerActivityTest {

    /**
     * A getter, so each use asks Environment for the storage root.
     */
    private val storage get() = Environment.getExternalStorageDirectory()

    @Before fun setUp() {
        forgetFileProviderFolders()
        // The device's table of file types, which Robolectric starts empty.
        listOf("jpg" to "image/jpeg", "mp3" to "audio/mpeg", "txt" to "text/plain", "pdf" to "application/pdf")
            .forEach { (extension, mime) -> shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(extension, mime) }
        File(storage, "Pictures").mkdirs()
        File(storage, "Pictures/beach.jpg").writeBytes(ByteArray(300))
        File(storage, "song.mp3").writeBytes(ByteArray(5000))
        File(storage, "notes.txt").writeText("milk, eggs")
        // Sizes matter for the sort check: report.pdf is 900 bytes and notes.txt 10.
        File(storage, "report.pdf").writeBytes(ByteArray(900))
    }

    /** Sets the all-files access the person gave the app in the system settings. */
    private fun allFilesAccess(allowed: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        // Sets the MANAGE_EXTERNAL_STORAGE op for this app's uid and package; MODE_ERRORED stands
        // for denied.
        Shadow.extract<ShadowAppOpsManager>(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName,
            if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
    }

    /**
     * Keeps any text that contains a dot, so file names with extensions count as rows and the
     * Pictures folder does not.
     */
    private fun rowNames(root: android.view.View) =
        root.descendants().filterIsInstance<android.widget.TextView>().map { it.text.toString() }.filter { it.contains('.') }

    @Test
    fun foldersAreBrowsedAndAFileIsSharedAndDeleted() {
        allFilesAccess(true)
        val activity = Robolectric.buildActivity(FileManagerActivity::class.java).setup().get()
        val root = activity.window.decorView
        root.tap("Pictures")
        assertTrue(root.shows("beach.jpg"))
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(root.shows("notes.txt"))

        root.tap(activity.getString(R.string.fm_cat_documents))
        // The documents category keeps the .txt and .pdf files and leaves out song.mp3.
        assertEquals(listOf("notes.txt", "report.pdf"), rowNames(root))
        root.tap(activity.getString(R.string.fm_sort_size))
        // Sorting by size puts the 900-byte report above the 10-byte notes.
        assertEquals(listOf("report.pdf", "notes.txt"), rowNames(root))

        root.descendants().single { it.contentDescription == activity.getString(R.string.fm_more, "notes.txt") }.performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).window!!.decorView.tap(activity.getString(R.string.fm_share))
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The share URI goes through the app's FileProvider, with notes.txt under the storage
        // path.
        assertEquals("content://${activity.packageName}.fileprovider/storage/notes.txt", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())

        // Delete is tapped twice: once in the row's sheet, then again in the dialog that opens
        // next.
        root.descendants().single { it.contentDescription == activity.getString(R.string.fm_more, "notes.txt") }.performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).window!!.decorView.tap(activity.getString(R.string.fm_delete))
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).window!!.decorView.tap(activity.getString(R.string.fm_delete))
        assertEquals(activity.getString(R.string.fm_deleted), ShadowToast.getTextOfLatestToast())
        assertFalse(File(storage, "notes.txt").exists())
        // The list is refreshed and only report.pdf is left in the documents view.
        assertEquals(listOf("report.pdf"), rowNames(root))
    }

    @Test
    fun withoutAllFilesAccessTheScreenAsksForItInSettings() {
        allFilesAccess(false)
        val activity = Robolectric.buildActivity(FileManagerActivity::class.java).setup().get()
        activity.window.decorView.tap(activity.getString(R.string.fm_grant))
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivity.action)
    }
}
