/*
 * Exercises the export and backup screen end to end. The tests cover CSV export, the Pro-or-reward
 * lock on backup, writing a backup, erasing and restoring the ledger, and restoring files that are
 * not plain backups. Every file action goes through a document request that answer() completes
 * with a content URI backed by a cache file. The screen's writes and reads therefore land on a
 * real file the test can inspect or feed back in. Confirmation dialogs are clicked and the main
 * looper idled before the store is checked.
 */
package com.norvolio.smarttools.ex

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.findText
import com.norvolio.smarttools.tools.ExportBackupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ExportBackupActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built on first use, so whatever a test records or unlocks before its first tap is already in
     * place when the screen is created.
     */
    private val activity by lazy { Robolectric.buildActivity(ExportBackupActivity::class.java).setup().get() }
    private val root get() = activity.window.decorView

    @Before fun ledger() = freshLedger()

    /**
     * Taps whatever on-screen text the string resource resolves to.
     */
    private fun tap(text: Int) = root.tap(app.getString(text))

    /**
     * Answers the document request the screen just made with a document backed by [file], as a
     * documents provider would.
     */
    private fun answer(file: File) {
        // The URI is keyed on the file name, so each file gets its own address.
        val uri = Uri.parse("content://documents/" + file.name)
        // Both an output and an input supplier are registered for the URI. The same address can
        // then serve an export that writes the file and a later restore that reads it back.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        // nextStartedActivityForResult takes the request the screen just made off the queue, so
        // each tap that asks for a document needs exactly one answer. With no request pending it
        // yields null and this call fails.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent,
            Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The dialog's buttons answer through the main looper. */
    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun ledgerIsSavedAsCsv() {
        record(app, 4_550, category = ExCategory.COFFEE, note = "Flat white")
        tap(R.string.ex_export_csv)
        val csv = File(app.cacheDir, "out.csv")
        answer(csv)
        val lines = csv.readLines()
        assertEquals("date,kind,amount,signed_amount,currency,category,account,to_account,note", lines[0])
        // The 4_550 minor units are written as 45.50, and the signed column carries -45.50 for an
        // expense. The account that record stores as "cash" appears as "Cash".
        assertTrue(lines[1], lines[1].endsWith(",EXPENSE,45.50,-45.50,INR,\"COFFEE\",\"Cash\",\"\",\"Flat white\""))
        assertEquals(app.getString(R.string.ex_export_csv_done), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backupIsLockedBehindProOrItsReward() {
        tap(R.string.ex_export_unlock)
        // Neither Pro nor the reward unlock is set here, so the gate offering the reward is
        // expected.
        assertNotNull(ShadowDialog.getLatestDialog().window!!.decorView.findText(app.getString(R.string.pro_gate_backup_reward_title)))
    }

    @Test
    fun backupSurvivesAnEraseAndRestores() {
        // The unlock a watched reward ad records.
        Prefs.get(app).setExpensesBackupUnlockedViaReward(true)
        record(app, 12_000, note = "Groceries run")
        tap(R.string.ex_export_backup)
        val backup = File(app.cacheDir, "backup.json")
        // The backup lands in backup.json, the same file the restore below reads back.
        answer(backup)
        assertTrue(ExpenseStore.lastBackupAt(app) > 0)

        // Erase asks for confirmation first. confirm() clicks it and lets the answer run.
        tap(R.string.ex_export_erase); confirm()
        assertTrue(ExpenseStore.isEmpty(app))

        tap(R.string.ex_export_restore)
        // Restore asks for confirmation only after the file has been picked, so the answer comes
        // before confirm().
        answer(backup); confirm()
        assertEquals(listOf("Groceries run"), ExpenseStore.transactions(app).map { it.note })
        assertEquals(app.getString(R.string.ex_export_restore_done, 1, 0), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileThatIsNoBackupIsRefused() {
        Prefs.get(app).setExpensesBackupUnlockedViaReward(true)
        record(app, 12_000)
        tap(R.string.ex_export_restore)
        // Valid JSON without a txns list is refused, and the existing 12_000 entry stays
        // untouched.
        answer(File(app.cacheDir, "notes.json").apply { writeText("{\"notes\":[]}") }); confirm()
        assertEquals(app.getString(R.string.ex_export_restore_invalid), ShadowToast.getTextOfLatestToast())
        assertEquals(1, ExpenseStore.transactions(app).size)
    }

    @Test
    fun aRestoredEntryWithoutItsDateIsSkippedAndTheRestKept() {
        Prefs.get(app).setExpensesBackupUnlockedViaReward(true)
        tap(R.string.ex_export_restore)
        val day = LocalDate.now().toEpochDay()
        // The second entry has no date.
        val backup = """{"txns":[{"id":"a","amt":500,"note":"Tea","d":$day},{"id":"b","amt":700,"note":"Bus"}]}"""
        answer(File(app.cacheDir, "old.json").apply { writeText(backup) }); confirm()
        record(app, 900, note = "Lunch")
        // Entry b lacks its d field and is dropped while Tea is kept. Lunch, recorded after the
        // restore, shows the ledger still takes new entries. The notes are sorted because the
        // stored order is not part of the check.
        assertEquals(listOf("Lunch", "Tea"), ExpenseStore.transactions(app).map { it.note }.sorted())
    }
}
