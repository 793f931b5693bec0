package com.norvolio.smarttools.tools

import android.app.DatePickerDialog
import android.content.Intent
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.norvolio.smarttools.R
import com.norvolio.smarttools.fp.Crop
import com.norvolio.smarttools.fp.FarmStore
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleSheet
import com.norvolio.smarttools.ui.sheetChoiceRow
import com.norvolio.smarttools.util.dp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Base of the farm record screens the hub opens (crops, money, work, tractor jobs, milk). Each
 * shows either its list or the editor of one record in the same column; back from an editor,
 * by the system or the app bar, returns to the list. A new record first passes the free record
 * cap ([FarmStore.canAddMore]), which a rewarded ad can raise through [FarmRewardSheet].
 */
abstract class FarmLedgerActivity : BaseToolActivity() {

    /** Month names follow the device locale; the year is kept, as records span seasons. */
    protected val dateFormat = SimpleDateFormat("d MMM yyyy", Locale.getDefault())

    /** Enabled only while an editor is open, so back on the list leaves the screen as usual. */
    private val backToList = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = showList()
    }

    /** Fills the column with the records. */
    abstract fun renderList()

    /**
     * Opens the editor the hub's quick-add [mode] names (FarmHubActivity.QUICK_ADD_*), over the
     * list, which stays behind it when the cap turns the new record away.
     */
    open fun openQuickAdd(mode: String) {}

    override fun buildContent() {
        onBackPressedDispatcher.addCallback(this, backToList)
        // The app bar's back goes the same way as the system's, so it closes an editor first.
        binding.btnBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        showList()
        intent.getStringExtra(FarmHubActivity.EXTRA_QUICK_ADD)?.let { openQuickAdd(it) }
    }

    fun showList() {
        backToList.isEnabled = false
        content.removeAllViews()
        renderList()
        binding.scroll.scrollTo(0, 0)
    }

    /** Clears the column and lets [build] lay out an editor. */
    fun showEditor(build: () -> Unit) {
        backToList.isEnabled = true
        content.removeAllViews()
        build()
        binding.scroll.scrollTo(0, 0)
    }

    /**
     * Runs [add] when one more record fits under the cap. Otherwise the reward sheet is offered,
     * and [add] runs once an ad has raised the cap.
     */
    fun whenRoomForMore(add: () -> Unit) {
        if (FarmStore.canAddMore(this)) add() else FarmRewardSheet.show(this, add)
    }

    fun dateLabel(millis: Long): String = dateFormat.format(Date(millis))

    /** Asks for a day; [onPicked] gets [initial] moved to that day at the same time of day. */
    fun pickDate(initial: Long, onPicked: (Long) -> Unit) {
        val calendar = Calendar.getInstance().apply { timeInMillis = initial }
        DatePickerDialog(this, { _, year, month, day ->
            onPicked(calendar.apply { set(year, month, day) }.timeInMillis)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    /** The name of crop [id], or null for 0 (no crop) and for a crop since deleted. */
    fun cropName(id: Long): String? = if (id == 0L) null else FarmStore.crop(this, id)?.name

    /**
     * Lets the person link a record to one of their crops, or to none; [onPicked] gets the crop's
     * id, 0 for none.
     */
    fun pickCrop(selected: Long, onPicked: (Long) -> Unit) {
        val choices = listOf<Crop?>(null) + FarmStore.crops(this)
        moduleSheet(getString(R.string.fp_crop)) { column, dialog ->
            choices.forEach { crop ->
                val id = crop?.id ?: 0L
                column.addView(sheetChoiceRow(crop?.name ?: getString(R.string.fp_no_crop), id == selected) {
                    dialog.dismiss()
                    onPicked(id)
                }, android.widget.LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            }
        }.show()
    }

    /** Asks before [delete] runs, as a deleted record can't be brought back. */
    fun confirmDelete(delete: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(R.string.fp_delete_title)
            .setMessage(R.string.fp_delete_body)
            .setPositiveButton(R.string.fp_delete) { _, _ -> delete() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Writes [bytes] to the shared cache folder as [fileName] and offers it to other apps. [build]
     * failing (PdfDocument has no fonts, the disk is full) ends in a toast, not a crash.
     */
    fun sharePdf(fileName: String, build: () -> ByteArray) {
        runCatching {
            val dir = File(cacheDir, "shared").apply { mkdirs() }
            val file = File(dir, fileName).apply { writeBytes(build()) }
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val send = Intent(Intent.ACTION_SEND)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(send, getString(R.string.fp_share_pdf)))
        }.onFailure { toast(getString(R.string.fp_pdf_failed)) }
    }
}
