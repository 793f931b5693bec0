/*
 * Rebuilds the whole screen on every render and picks the tab's content from the tab index, then
 * renders again after each tab switch, save or restore so the item count and last-backup time stay
 * current. The three file pickers are launchers held in fields; each passes a chosen Uri to
 * writeBackup, confirmRestore or writeCsv and ignores a cancelled pick, which arrives as a null
 * Uri. The time of the last successful backup is kept in a private preferences file, written only
 * by writeBackup and read through lastBackupAt and isStale. The CSV and the share text come from
 * the companion helpers csv and shareText, which take the context and the items as arguments.
 */
package com.norvolio.smarttools.tools

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Pro
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.xp.ExpiryBackup
import com.norvolio.smarttools.xp.ExpiryMath
import com.norvolio.smarttools.xp.ExpiryReminders
import com.norvolio.smarttools.xp.ExpiryStore
import com.norvolio.smarttools.xp.XItem
import com.norvolio.smarttools.xp.XpUi
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Expiry backup and sharing, in two tabs. Backup: the whole expiry list (items, alert settings
 * and photos) saved to a file the person picks and restored from one, with how many items it
 * covers and how old the last backup is; and, with Pro, the list as a CSV file. Household: the
 * active list as plain text through any sharing app, with Pro. Nothing leaves the device
 * otherwise.
 */
class BackupSharingActivity : BaseToolActivity() {

    override val toolTitle: String
        get() = getString(R.string.xp_backup_title)

    /**
     * Launchers must be registered before the activity is started, which field initializers
     * satisfy; registering them later, inside a click handler, would throw.
     */
    private val saveBackup = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) writeBackup(uri)
    }
    private val openBackup = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) confirmRestore(uri)
    }
    private val saveCsv = registerForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) writeCsv(uri)
    }

    /**
     * 0 shows the backup tab; any other value shows the household tab.
     */
    private var tab = 0

    override fun buildContent() = render()

    private fun render() {
        content.removeAllViews()
        addSegmented(listOf(getString(R.string.xp_backup_tab_backup), getString(R.string.xp_backup_tab_household)), tab, 4).onChange {
            tab = it
            render()
        }
        if (tab == 0) renderBackup() else renderHousehold()
    }

    private fun renderBackup() {
        // The click handlers below capture this list, so their empty checks see the items as they
        // were at this render.
        val items = ExpiryStore.all(this)
        val last = lastBackupAt(this)
        val status = addCard()
        status.row(getString(R.string.xp_backup_items),
            if (items.isEmpty()) getString(R.string.xp_backup_status_empty)
            else resources.getQuantityString(R.plurals.xp_backup_status_items, items.size, items.size))
        // A last time of 0 or less means no backup has been recorded, and it is shown as never;
        // otherwise it is formatted in the device's time zone.
        status.row(getString(R.string.xp_backup_last_label),
            if (last <= 0L) getString(R.string.xp_backup_never)
            else Instant.ofEpochMilli(last).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm")),
            if (isStale(last, System.currentTimeMillis())) Emphasis.WARN else Emphasis.GOOD)
        // The warning card only appears when there is something to lose; its text depends on
        // whether a backup was never made or is just old.
        if (items.isNotEmpty() && isStale(last, System.currentTimeMillis())) {
            addInfoCard(R.drawable.ic_info_circle,
                getString(if (last <= 0L) R.string.xp_backup_never_body else R.string.xp_backup_stale), R.color.st_warn)
        }

        sectionLabel(getString(R.string.xp_backup_file))
        addInfoCard(R.drawable.ic_info_circle, getString(R.string.xp_backup_file_note), R.color.st_sub, 0)
        addPrimaryButton(getString(R.string.xp_backup_save)).setOnClickListener {
            if (items.isEmpty()) toast(getString(R.string.xp_backup_nothing))
            else saveBackup.launch("expiry-backup-${LocalDate.now()}.json")
        }
        addSecondaryButton(getString(R.string.xp_backup_restore)) {
            // Files passed through other apps may lose the JSON type, hence the others.
            openBackup.launch(arrayOf("application/json", "application/octet-stream", "text/plain"))
        }

        sectionLabel(getString(R.string.xp_backup_csv))
        // The label reflects Pro at render time, but the click checks again through Pro.require
        // and does nothing more when that returns false.
        addSecondaryButton(getString(if (Pro.isActive(this)) R.string.xp_backup_export else R.string.xp_backup_unlock)) {
            when {
                !Pro.require(this, getString(R.string.xp_backup_csv_pro)) -> Unit
                items.isEmpty() -> toast(getString(R.string.xp_backup_nothing))
                else -> saveCsv.launch("expiry-${LocalDate.now()}.csv")
            }
        }
        addInfoCard(R.drawable.ic_privacy_shield, getString(R.string.xp_backup_local_only), R.color.st_sub)
    }

    private fun renderHousehold() {
        addInfoCard(R.drawable.ic_info_circle, getString(R.string.xp_backup_household_how), R.color.st_sub, 8)
        addPrimaryButton(getString(if (Pro.isActive(this)) R.string.xp_backup_share_list else R.string.xp_backup_unlock)).setOnClickListener {
            if (!Pro.require(this, getString(R.string.xp_backup_share_pro))) return@setOnClickListener
            val active = ExpiryStore.active(this)
            if (active.isEmpty()) {
                toast(getString(R.string.xp_backup_nothing_share))
                return@setOnClickListener
            }
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.xp_backup_share_header))
                .putExtra(Intent.EXTRA_TEXT, shareText(this, active, LocalDate.now()))
            // With no app able to take the text, the chooser cannot start and a toast explains
            // instead.
            try {
                startActivity(Intent.createChooser(send, getString(R.string.xp_backup_share_list)))
            } catch (e: ActivityNotFoundException) {
                toast(getString(R.string.xp_backup_no_share_app))
            }
        }
        addInfoCard(R.drawable.ic_info_circle, getString(R.string.xp_backup_share_no_photos), R.color.st_sub)
    }

    private fun writeBackup(uri: Uri) {
        // A null stream fails the !! and any thrown error is caught, so both end in the failure
        // toast below and the backup time is left as it was.
        val result = runCatching { contentResolver.openOutputStream(uri)!!.use { ExpiryBackup.write(this, it) } }.getOrNull()
        if (result == null) {
            toast(getString(R.string.xp_backup_failed))
            return
        }
        // Recorded only after a successful write, so the stale warning clears only when a backup
        // file actually exists.
        markBackedUp(this, System.currentTimeMillis())
        // Photos beyond the backup's size cap stay out; the person learns how many.
        toast(if (result.photosSkipped > 0) getString(R.string.xp_backup_saved_partial, result.items, result.photosSkipped)
            else getString(R.string.xp_backup_saved_with, result.items, result.photos))
        render()
    }

    /** A restore replaces the whole list and the alert settings, so the person confirms first. */
    private fun confirmRestore(uri: Uri) {
        AlertDialog.Builder(this)
            .setTitle(R.string.xp_backup_restore_title)
            .setMessage(R.string.xp_backup_restore_msg)
            .setPositiveButton(R.string.xp_backup_restore) { _, _ -> restore(uri) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun restore(uri: Uri) {
        // Only reading the file is wrapped; a null or unreadable stream gives a null json and the
        // cannot-read toast.
        val json = runCatching { contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) } }.getOrNull()
        val result = json?.let { ExpiryBackup.read(this, it) }
        // A null result or a negative item count from ExpiryBackup.read both count as a file that
        // could not be read, and nothing is resynced.
        if (result == null || result.items < 0) {
            toast(getString(R.string.xp_backup_cant_read))
            return
        }
        // The restored items and alert times need their reminder alarms.
        ExpiryReminders.sync(this)
        toast(getString(R.string.xp_backup_restored_with, result.items, result.photos))
        render()
    }

    private fun writeCsv(uri: Uri) {
        val ok = runCatching {
            contentResolver.openOutputStream(uri)!!.use { it.write(csv(this, ExpiryStore.all(this)).toByteArray(Charsets.UTF_8)) }
        }.isSuccess
        // Any failure, from opening the stream to writing, shows the generic failure toast.
        toast(getString(if (ok) R.string.xp_backup_csv_saved else R.string.xp_backup_failed))
    }

    companion object {
        private const val PREFS = "xp_backup"
        private const val K_LAST = "last_backup_at"
        /** A backup older than this is flagged as stale. */
        private const val STALE_MILLIS = 30L * 24 * 60 * 60 * 1000

        fun lastBackupAt(c: Context): Long = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(K_LAST, 0L)

        /**
         * apply writes the value in the background; the render that follows reads it back from the
         * same preferences.
         */
        private fun markBackedUp(c: Context, at: Long) =
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(K_LAST, at).apply()

        /** Never backed up, or the last backup is more than 30 days old. */
        fun isStale(lastAt: Long, now: Long): Boolean = lastAt <= 0L || now - lastAt > STALE_MILLIS

        /** Every item, active or archived, one CSV row each; text fields quoted, quotes doubled. */
        fun csv(c: Context, items: List<XItem>): String = buildString {
            // The header has ten columns, matching the ten values joined for each item.
            append("name,category,expiry,quantity,zone,cost,currency,batch,status,note\n")
            // For example a name with a quote, a"b, becomes "a""b" in quotes; category, zone and
            // status are written unquoted.
            fun q(s: String) = "\"" + s.replace("\"", "\"\"") + "\""
            items.forEach {
                // Cost is printed from minor units: 1234 becomes 12.34 and 5 becomes 0.05, while
                // zero or less leaves the cell empty.
                append(listOf(
                    q(it.name), it.category.key, it.expiry.toString(), it.quantity.toString(), it.zone.key,
                    if (it.costMinor > 0) "%d.%02d".format(it.costMinor / 100, it.costMinor % 100) else "",
                    it.currency, q(it.batch), it.outcome.name, q(it.note),
                ).joinToString(","))
                append('\n')
            }
        }

        /** The active list as plain text: a heading, then one line per item, nearest expiry first. */
        fun shareText(c: Context, active: List<XItem>, today: LocalDate): String = buildString {
            append(c.getString(R.string.xp_backup_share_header)).append('\n')
            // Items are ordered by expiry day ascending, and each line's day pill comes from the
            // days left counted from today.
            active.sortedBy { it.expiryDay }.forEach {
                append("• ").append(it.name).append(" (").append(XpUi.categoryLabel(c, it.category)).append(") — ")
                    .append(XpUi.dayPill(c, ExpiryMath.daysLeft(it, today))).append('\n')
            }
        }
    }
}
