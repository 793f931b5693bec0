package com.norvolio.smarttools.tools

import android.app.AlertDialog
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.ExpensesBackupRewardSheet
import com.norvolio.smarttools.data.Pro
import com.norvolio.smarttools.ex.ExpenseBackup
import com.norvolio.smarttools.ex.ExpenseStore
import com.norvolio.smarttools.ui.BaseToolActivity
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Export & Backup: the ledger as a CSV file for a spreadsheet; a full backup (every list of the
 * ledger plus receipt photos) written to and restored from a file the person picks, which Pro or
 * the backup reward unlocks; and erasing all expense data.
 */
class ExportBackupActivity : BaseToolActivity() {

    private val saveCsv = registerForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) writeCsv(uri)
    }
    private val saveBackup = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) writeBackup(uri)
    }
    private val openBackup = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) confirmRestore(uri)
    }

    override fun buildContent() = render()

    private fun render() {
        content.removeAllViews()
        val entries = ExpenseStore.transactions(this).size
        val last = ExpenseStore.lastBackupAt(this)
        val status = addCard(0)
        status.row(getString(R.string.ex_export_entries), resources.getQuantityString(R.plurals.ex_export_status_rows, entries, entries))
        status.row(getString(R.string.ex_export_last_backup),
            if (last <= 0L) getString(R.string.ex_export_never)
            else Instant.ofEpochMilli(last).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm")),
            if (last <= 0L) Emphasis.WARN else Emphasis.GOOD)

        sectionLabel(getString(R.string.ex_export_csv_title))
        addInfoCard(R.drawable.ic_file_doc, getString(R.string.ex_export_csv_body), R.color.st_sub, 0)
        addPrimaryButton(getString(R.string.ex_export_csv)).setOnClickListener {
            if (entries == 0) toast(getString(R.string.ex_export_nothing)) else saveCsv.launch("expenses-${LocalDate.now()}.csv")
        }

        sectionLabel(getString(R.string.ex_export_backup_title))
        if (Pro.canUseExpensesBackup(this)) {
            addInfoCard(R.drawable.ic_privacy_shield, getString(R.string.ex_export_backup_body), R.color.st_sub, 0)
            addPrimaryButton(getString(R.string.ex_export_backup)).setOnClickListener {
                saveBackup.launch("expenses-backup-${LocalDate.now()}.json")
            }
            addSecondaryButton(getString(R.string.ex_export_restore)) {
                // Backups saved by other apps' file pickers may lose the JSON type, hence the others.
                openBackup.launch(arrayOf("application/json", "application/octet-stream", "text/plain"))
            }
        } else {
            addInfoCard(R.drawable.ic_star, getString(R.string.pro_gate_expenses_backup), R.color.st_warn, 0)
            addPrimaryButton(getString(R.string.ex_export_unlock)).setOnClickListener {
                ExpensesBackupRewardSheet.show(this, onUnlocked = { render() })
            }
            addSecondaryButton(getString(R.string.pro_gate_cta)) { Pro.openPaywall(this) }
        }

        sectionLabel(getString(R.string.ex_export_erase_title))
        addSecondaryButton(getString(R.string.ex_export_erase), 0) { confirmErase() }
    }

    private fun writeCsv(uri: Uri) {
        val ok = runCatching {
            contentResolver.openOutputStream(uri)!!.use { it.write(ExpenseStore.exportCsv(this).toByteArray(Charsets.UTF_8)) }
        }.isSuccess
        toast(getString(if (ok) R.string.ex_export_csv_done else R.string.ex_export_failed))
    }

    private fun writeBackup(uri: Uri) {
        val result = runCatching { contentResolver.openOutputStream(uri)!!.use { ExpenseBackup.write(this, it) } }.getOrNull()
        if (result == null) { toast(getString(R.string.ex_export_failed)); return }
        ExpenseStore.markBackedUp(this)
        // Photos past the size cap stay out; the person learns how many.
        toast(if (result.photosSkipped > 0)
            getString(R.string.ex_export_backup_done_skipped, result.txns, result.photos, result.photosSkipped)
            else getString(R.string.ex_export_backup_done, result.txns, result.photos))
        render()
    }

    /** A restore replaces the lists the backup holds, so the person confirms first. */
    private fun confirmRestore(uri: Uri) {
        AlertDialog.Builder(this)
            .setTitle(R.string.ex_export_restore_title)
            .setMessage(R.string.ex_export_restore_msg)
            .setPositiveButton(R.string.ex_export_restore) { _, _ -> restore(uri) }
            .setNegativeButton(R.string.ex_txns_cancel, null)
            .show()
    }

    private fun restore(uri: Uri) {
        val json = runCatching { contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) } }.getOrNull()
        val result = json?.let { ExpenseBackup.read(this, it) }
        if (result == null || result.txns < 0) { toast(getString(R.string.ex_export_restore_invalid)); return }
        toast(getString(R.string.ex_export_restore_done, result.txns, result.photos))
        render()
    }

    private fun confirmErase() {
        AlertDialog.Builder(this)
            .setTitle(R.string.ex_export_erase_title)
            .setMessage(R.string.ex_export_erase_msg)
            .setPositiveButton(R.string.ex_export_erase) { _, _ ->
                ExpenseStore.clearAll(this)
                toast(getString(R.string.ex_export_erased))
                render()
            }
            .setNegativeButton(R.string.ex_txns_cancel, null)
            .show()
    }
}
