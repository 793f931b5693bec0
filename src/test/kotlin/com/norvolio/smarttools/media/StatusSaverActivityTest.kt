/*
 * Tests StatusSaverActivity against a content provider that answers tree queries for a status
 * folder and serves its files, with MediaStoreStandIn installed alongside for saving. connect
 * installs both, taps the connect button and answers the folder picker with TREE, after which the
 * activity lists the folder. tapOnRow finds a status by its name label and taps an action next to
 * it. Saving a video is expected to stop at the Pro / reward sheet unless the reward unlock is set
 * in Prefs first. Save all is expected to open each file off the main thread.
 */
package com.norvolio.smarttools.media

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.descendants
import com.norvolio.smarttools.ex.tap
import com.norvolio.smarttools.productivity.MediaStoreStandIn
import com.norvolio.smarttools.shows
import com.norvolio.smarttools.tools.StatusSaverActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The phone's shared storage as the system folder picker hands it out, for these tests: WhatsApp's
 * `.Statuses` folder with a photo, a video and the ".nomedia" marker, newest last.
 */
class StatusFolderStandIn : ContentProvider() {
    /**
     * A new temp directory for each provider instance, deleted when the JVM exits; query fills it
     * on each call.
     */
    private val folder: File = Files.createTempDirectory("statuses").toFile().also { it.deleteOnExit() }
    /**
     * Three files in listed order; the last is the marker, which is not counted, since the first
     * test expects only 2 to be found.
     */
    private val files = listOf("AB12.jpg" to "image/jpeg", "CD34.mp4" to "video/mp4", ".nomedia" to "application/octet-stream")

    /** For each file opened, whether it was opened on the main thread. */
    val openedOnMainThread = CopyOnWriteArrayList<Boolean>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // Each row's document id is the tree's id, a '/' and the name, which openFile later splits
        // on.
        val parent = DocumentsContract.getTreeDocumentId(uri)
        return MatrixCursor(projection).apply {
            files.forEachIndexed { i, (name, mime) ->
                File(folder, name).writeBytes(ByteArray(64) { name.hashCode().toByte() })
                // Values are given in a fixed order, so the projection the activity passes must
                // list four columns in that order; the fourth value grows 0, 1000, 2000 with the
                // index.
                addRow(arrayOf("$parent/$name", name, mime, 1_000L * i))
            }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Recorded before opening, so every open adds one entry even if opening then fails.
        openedOnMainThread += Looper.myLooper() == Looper.getMainLooper()
        // Only the part of the document id after its last '/' is used, which maps an id built by
        // query back to its file in folder.
        return ParcelFileDescriptor.open(File(folder, DocumentsContract.getDocumentId(uri).substringAfterLast('/')), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Writes and type lookups are not served: these calls return null or 0.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        /**
         * The tree URI the picker result hands back; its document id becomes the parent part of
         * every row's id.
         */
        val TREE: Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Android/media/com.whatsapp/WhatsApp/Media/.Statuses")
        /**
         * Registers the provider under the external storage documents authority, so URIs built
         * with AUTHORITY reach it.
         */
        fun install(): StatusFolderStandIn = Robolectric.setupContentProvider(StatusFolderStandIn::class.java, AUTHORITY)
    }
}

/** Connecting WhatsApp's status folder, saving and sharing statuses, and the Pro / reward gate on videos. */
@RunWith(RobolectricTestRunner::class)
class StatusSaverActivityTest {

    /**
     * Built on first use, so the first access in a test creates the activity.
     */
    private val activity by lazy { Robolectric.buildActivity(StatusSaverActivity::class.java).setup().get() }
    private val root get() = activity.window.decorView

    private fun connect(): StatusFolderStandIn {
        val folder = StatusFolderStandIn.install()
        MediaStoreStandIn.install()
        root.tap(activity.getString(R.string.ss_connect_btn))
        // Answers the pending picker request with RESULT_OK and TREE as data, as the system picker
        // does when the folder is chosen.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(StatusFolderStandIn.TREE))
        return folder
    }

    /** "Save all" copies on a worker thread; runs the main thread until [done]. */
    private fun waitUntil(done: () -> Boolean) = repeat(500) {
        // Up to 500 rounds of 20 ms, about 10 s in all; once done holds, the remaining rounds do
        // nothing, and each looper run lets posted results such as the toast appear.
        if (!done()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    }

    /** Taps the [label] action on the row of the status [name]. */
    private fun tapOnRow(name: String, label: String) {
        // The first TextView whose text starts with name is taken as the row label and its direct
        // parent as the row, so the row's action buttons must share that parent.
        val row = root.descendants().filterIsInstance<android.widget.TextView>().first { it.text.startsWith(name) }.parent as android.view.ViewGroup
        row.descendants().filterIsInstance<android.widget.TextView>().single { it.text == label }.performClick()
    }

    @Test
    fun statusesAreFoundSavedAndSharedWhileVideosWaitBehindTheGate() {
        connect()
        // Two statuses are found among the three files listed.
        assertTrue(root.shows(activity.getString(R.string.ss_found, 2)))

        tapOnRow("AB12.jpg", activity.getString(R.string.ss_save))
        assertEquals(activity.getString(R.string.ss_saved_image), ShadowToast.getTextOfLatestToast())
        // A second save of the same photo is reported as already saved.
        tapOnRow("AB12.jpg", activity.getString(R.string.ss_save))
        assertEquals(activity.getString(R.string.ss_already_saved), ShadowToast.getTextOfLatestToast())

        tapOnRow("AB12.jpg", activity.getString(R.string.ss_share))
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The share chooser's inner intent takes the photo's MIME type.
        assertEquals("image/jpeg", send.type)

        // Without the unlock, saving the video opens the Pro / reward sheet instead of saving.
        tapOnRow("CD34.mp4", activity.getString(R.string.ss_save))
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        assertTrue(sheet.window!!.decorView.shows(activity.getString(R.string.pro_gate_status_reward_title)))
    }

    @Test
    fun aRewardedUnlockSavesVideosAndEverythingAtOnce() {
        // As the rewarded ad does on its reward.
        Prefs.get(activity).setStatusSaverUnlockedViaReward(true)
        // Reading Prefs above already created the activity, so the unlock is set before the folder
        // is connected.
        connect()
        root.tap(activity.getString(R.string.ss_save_all))
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // Save all reports two items saved, the photo and the video.
        assertEquals(activity.getString(R.string.ss_save_all_done, 2), ShadowToast.getTextOfLatestToast())
        tapOnRow("CD34.mp4", activity.getString(R.string.ss_save))
        // Save all already stored the video, so saving it again is reported as already saved.
        assertEquals(activity.getString(R.string.ss_already_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveAllCopiesAwayFromTheMainThread() {
        Prefs.get(activity).setStatusSaverUnlockedViaReward(true)
        val folder = connect()
        // Opens made while connecting are dropped, so only the opens made by save all are checked.
        folder.openedOnMainThread.clear()
        root.tap(activity.getString(R.string.ss_save_all))
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // Two opens, one per status, both off the main thread.
        assertEquals(listOf(false, false), folder.openedOnMainThread.toList())
    }
}
