package com.norvolio.smarttools.tools

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.PhotoRewardSheet
import com.norvolio.smarttools.data.Pro
import com.norvolio.smarttools.ex.Account
import com.norvolio.smarttools.ex.CatChoice
import com.norvolio.smarttools.ex.ExCategory
import com.norvolio.smarttools.ex.ExPhotos
import com.norvolio.smarttools.ex.ExUi
import com.norvolio.smarttools.ex.ExpenseStore
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.ex.ReceiptParser
import com.norvolio.smarttools.ex.Txn
import com.norvolio.smarttools.ex.TxnKind
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.customCategoryActions
import com.norvolio.smarttools.ui.moduleHeroNumber
import com.norvolio.smarttools.ui.promptNewCategoryName
import com.norvolio.smarttools.util.PhotoOcr
import com.norvolio.smarttools.util.dp

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Add a transaction.
 * Step 0 = kind + amount, step 1 = details + save. */
class AddExpenseActivity : BaseToolActivity() {

    private var kind = TxnKind.EXPENSE
    private var minor = 0L                       // total amount, minor units
    private var category = ExCategory.GROCERIES
    private var customCategory = ""
    private var accountIdx = 0
    private var toAccountIdx = 1
    private var date: LocalDate = LocalDate.now()
    /** Minutes since midnight — defaults to the current time. */
    private var timeMinutes = LocalTime.now().let { it.hour * 60 + it.minute }
    private var note = ""
    /** Step 0 — the custom numpad's in-flight state. [acc] holds the running value of the chain,
     * [pendingOp] the operator awaiting its right operand, [typed] the number being keyed in.
     * [minor] holds the total. */
    private var typed = ""
    private var acc: Long? = null
    private var pendingOp: String? = null
    private lateinit var display: TextView
    private val accounts: List<Account> get() = ExpenseStore.accounts(this)
    private val cur: String get() = ExpenseStore.currency(this)
    private var step = 0

    // Receipt photo + extracted totals — drives the add-time scan section.
    private var photoPath = ""
    /** Id of the new transaction; also passed when saving the photo. */
    private val txnId: String by lazy { ExpenseStore.newId() }
    private var scanned: ReceiptParser.Parsed? = null
    private var scanning = false
    private var scanNotReady = false
    /** True once the transaction is committed, so the photo-cleanup in onDestroy leaves it alone. */
    private var saved = false

    private val pickPhoto = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@registerForActivityResult
        // The Pro/reward gate applies only when no photo is attached yet. Replacing an existing
        // photo skips it. The reward sheet attaches the photo from its callback.
        if (photoPath.isBlank() && !Pro.canAddPhoto(this)) { PhotoRewardSheet.show(this, { attachPhoto(uri) }); return@registerForActivityResult }
        attachPhoto(uri)
    }

    override fun onDestroy() {
        super.onDestroy()
        // An unsaved photo file is deleted when the screen goes away. After save() the file
        // belongs to the transaction.
        if (!saved && photoPath.isNotBlank()) ExPhotos.delete(photoPath)
    }

    override fun buildContent() = render()

    private fun render() {
        // Every render rebuilds the whole content, so all view state must live in these fields.
        content.removeAllViews()
        if (step == 0) renderAmount() else renderDetails()
    }

    // ── Step 0 · amount ────────────────────────────────────────────────────

    /** True once [EXTRA_KIND_INCOME] has been applied. */
    private var kindApplied = false

    private fun renderAmount() {
        // kind_income is applied once, so re-rendering does not undo the user's kind choice.
        if (!kindApplied) {
            kindApplied = true
            if (intent?.getBooleanExtra(EXTRA_KIND_INCOME, false) == true) kind = TxnKind.INCOME
        }
        val kinds = listOf(R.string.ex_kind_expense, R.string.ex_kind_income, R.string.ex_kind_transfer)
            .map { getString(it) }
        // The label order must match TxnKind's declaration order, because the index is used as the
        // ordinal in both directions.
        addSegmented(kinds, kind.ordinal, 0).onChange { i -> kind = TxnKind.entries[i] }

        display = moduleHeroNumber(
            getString(R.string.ex_add_amount_caption),
            displayText(),
            getString(R.string.ex_add_tap_amount),
        )
        content.addView(View(this), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(6)))
        buildKeypad()

        addPrimaryButton(getString(R.string.ex_add_next)).setOnClickListener {
            // A pending operator is folded in first, as "=" does, so "12 + 3" moves on as 15.
            if (pendingOp != null) onKey("=")
            // A zero or negative total (reachable by subtraction) blocks moving on to the details
            // step.
            if (minor <= 0) { toast(getString(R.string.ex_add_enter_amount)); return@setOnClickListener }
            step = 1
            render()
        }
    }

    /** The numpad: digits with the four operators down the right, then clear and equals. */
    private fun buildKeypad() {
        val rows = listOf(
            listOf("7", "8", "9", "÷"),
            listOf("4", "5", "6", "×"),
            listOf("1", "2", "3", "−"),
            listOf(".", "0", "⌫", "+"),
            listOf("C", "="),
        )
        rows.forEach { keys ->
            content.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // Equal weights: the last row's two keys each take half the width.
                keys.forEachIndexed { i, key ->
                    addView(keyView(key), LinearLayout.LayoutParams(0, dp(56), 1f).apply { if (i > 0) marginStart = dp(8) })
                }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(8) })
        }
    }

    private fun keyView(key: String): TextView {
        // "−", "×" and "÷" are the Unicode signs, not ASCII. onKey matches these exact strings.
        val isOp = key in arrayOf("+", "−", "×", "÷", "=")
        val isAction = key in listOf("C", "⌫")
        return TextView(this).apply button@{
            text = key
            gravity = Gravity.CENTER
            textSize = if (isOp || isAction) 20f else 22f
            setTextColor(colorInt(when {
                key == "=" -> R.color.st_on_accent
                isOp || isAction -> R.color.st_accent
                else -> R.color.st_text
            }))
            setTypeface(Typeface.create("monospace", Typeface.BOLD), Typeface.BOLD)
            isClickable = true
            background = GradientDrawable().apply {
                cornerRadius = this@button.dp(14).toFloat()
                setColor(colorInt(when {
                    key == "=" -> R.color.st_accent
                    isOp || isAction -> R.color.st_field
                    else -> R.color.st_key_num
                }))
            }
            setOnClickListener { onKey(key) }
        }
    }

    private fun onKey(key: String) {
        val fractionDigits = Money.fractionDigits(cur)
        val dot = typed.indexOf('.')
        // These values are measured on the text before this key is applied.
        val fractionLen = if (dot < 0) 0 else typed.length - dot - 1
        val integerLen = if (dot < 0) typed.length else dot

        when (key) {
            "⌫" -> typed = typed.dropLast(1)
            "C" -> { typed = ""; acc = null; pendingOp = null }
            "+", "−", "×", "÷" -> {
                // Tapping an operator with nothing typed only swaps the pending operator. The
                // exception is a new chain (acc == null), where the empty operand folds in as 0.
                if (typed.isNotEmpty() || acc == null) foldPending()
                pendingOp = key
                typed = ""
            }
            "=" -> {
                foldPending()
                pendingOp = null
                // The result becomes the typed text, so further digits append to it and the next
                // operator starts a new chain from it.
                typed = acc?.let { Money.formatPlain(it, cur) } ?: ""
                acc = null
            }
            "." -> if (fractionDigits != 0 && dot < 0) typed = if (typed.isEmpty()) "0." else "$typed." else return
            else -> {
                val d = key.firstOrNull() ?: return
                // Fraction digits are capped at the currency's digit count. The integer part is
                // capped at 12 digits, and a lone leading "0" is replaced rather than kept.
                if (dot >= 0) {
                    if (fractionLen < fractionDigits) typed += d
                } else if (integerLen < 12) {
                    if (typed == "0") typed = ""
                    typed += d
                }
            }
        }
        // minor tracks what the display shows, not the folded chain. After "12 + 3" without "=",
        // minor is 3.00 until "=" or Next folds the chain.
        minor = currentValue()
        display.text = displayText()
    }

    /** a / d rounded to the nearest integer, half away from zero; 0 when d is 0. */
    private fun roundDiv(a: Long, d: Long): Long {
        if (d == 0L) return 0
        val h = d / 2
        // Example: roundDiv(25, 10) gives (25 + 5) / 10 = 3, and roundDiv(-25, 10) gives -3. The
        // negative branch rounds the magnitude, so halves go away from zero rather than up.
        return if (a >= 0) (a + h) / d else -((-a + h) / d)
    }

    /** Folds the typed operand into the running value [acc] using [pendingOp] — applied on an operator tap or
     * on "=" or Next (never on save). Values stay in minor units.
     * Multiply/divide round to the NEAREST minor unit (half away from zero).*/
    private fun foldPending() {
        val operand = minorFromTyped()
        val running = acc
        val op = pendingOp
        // The first operand of a chain, or one with no operator pending, simply becomes the
        // running value.
        acc = if (running == null || op == null) {
            operand
        } else {
            val scale = moneyFactor()
            when (op) {
                "+" -> running + operand
                "−" -> running - operand
                "×" -> roundDiv(running * operand, scale)       // operand is already ×scale (a real multiplier)
                "÷" -> if (operand == 0L) running else roundDiv(running * scale, operand)
                else -> operand
            }
        }
    }

    /** The total shown on the numpad's display. */
    private fun currentValue(): Long = if (typed.isNotEmpty()) minorFromTyped() else acc ?: 0L

    private fun minorFromTyped(): Long {
        // Example with 2 digits: "12.5" gives 12 × 100 + 50 = 1250, "5." gives 500, and ".5" gives
        // 50. Extra fraction digits are cut off, never rounded.
        if (typed.isEmpty() || typed == ".") return 0
        val fractionDigits = Money.fractionDigits(cur)
        val dot = typed.indexOf('.')
        val whole = (if (dot < 0) typed else typed.substring(0, dot)).ifEmpty { "0" }.toLongOrNull() ?: 0
        val scale = (1..fractionDigits).fold(1L) { m, _ -> m * 10 }
        if (fractionDigits == 0) return whole
        val frac = (if (dot < 0) "" else typed.substring(dot + 1)).padEnd(fractionDigits, '0').take(fractionDigits)
        return whole * scale + (if (typed.startsWith('-')) -1 else 1) * (frac.ifEmpty { "0" }.toLongOrNull() ?: 0)
    }

    /** 10^fractionDigits — the minor-unit value of 1.0, used to rescale the results of × and ÷. */
    private fun moneyFactor(): Long {
        var m = 1L
        repeat(Money.fractionDigits(cur)) { m *= 10 }
        return m
    }

    /** The in-flight total as typed (the live number-pad display). */
    private fun displayText(): String {
        val head = if (typed.isNotEmpty()) typed else acc?.let { Money.formatPlain(it, cur) } ?: "0"
        // The operator is shown only while its right operand is still empty.
        val op = if (pendingOp != null && typed.isEmpty()) " $pendingOp" else ""
        return "${Money.symbol(cur)} $head$op"
    }

    /** Asks for a new category name; a new name selects the custom "Other" category. */
    private fun promptNewCategory() = promptNewCategoryName(this) { name ->
        category = ExCategory.OTHER
        customCategory = name
        render()
    }

    // ── Step 1 · details ───────────────────────────────────────────────────

    private fun renderDetails() {
        moduleHeroNumber(
            ExUi.kindLabel(this, kind),
            displayText(),
            getString(R.string.ex_add_tap_to_edit),
        ) { step = 0; render() }

        addField(getString(R.string.ex_add_note_hint), getString(R.string.ex_add_note_hint), numeric = false, lines = 4).apply {
            set(note)
            onChange { note = text() }
        }

        // Category — not asked for a transfer.
        if (kind != TxnKind.TRANSFER) {
            sectionLabel(getString(R.string.ex_add_category_q))
            content.addView(
                ExUi.categoryGrid(
                    this,
                    CatChoice(category, customCategory),
                    ExpenseStore.customCategories(this),
                    addLabel = getString(R.string.ex_budgets_add_category),
                    onAdd = { promptNewCategory() },
                    onDeleteCustom = { cc ->
                        customCategoryActions(this, cc, onRenamed = { newName ->
                            if (customCategory.equals(cc.name, ignoreCase = true)) customCategory = newName
                            render()
                        }, onRemoved = {
                            if (customCategory.equals(cc.name, ignoreCase = true)) customCategory = ""
                            render()
                        })
                    },
                    onPick = { c -> category = c.category; customCategory = c.custom; render() },
                ),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
            )
            if (category == ExCategory.OTHER) {
                addField(getString(R.string.ex_add_custom_category_q), getString(R.string.ex_add_custom_category_eg), numeric = false).apply {
                    set(customCategory); onChange { customCategory = text() }
                }
            }
        }

        val accts = accounts
        if (accts.isEmpty()) {
            addInfoCard(R.drawable.ic_alert_triangle, getString(R.string.ex_add_no_accounts), R.color.st_warn)
            addPrimaryButton(getString(R.string.ex_add_back)).setOnClickListener { step = 0; render() }
            return
        }

        // Account — a chip row (source and destination for a transfer).
        sectionLabel(getString(if (kind == TxnKind.TRANSFER) R.string.ex_add_from else R.string.ex_add_account))
        // The shown chip is coerced into range, but accountIdx itself is not changed until the
        // user taps a chip.
        addChipRow(accts.map { it.name }, accountIdx.coerceIn(0, accts.lastIndex), 0).onChange { accountIdx = it }

        if (kind == TxnKind.TRANSFER) {
            sectionLabel(getString(R.string.ex_add_to))
            addChipRow(accts.map { it.name }, toAccountIdx.coerceIn(0, accts.lastIndex), 0).onChange { toAccountIdx = it }
        }

        // Date + time — default today / "now", tappable to change.
        val dateRow = addSelectRow(getString(R.string.ex_add_date), date.format(dfmt))
        dateRow.row.setOnClickListener {
            // DatePickerDialog months are zero-based, hence the +1 here and the -1 below.
            DatePickerDialog(this, { _, y, m, d -> date = LocalDate.of(y, m + 1, d); dateRow.setValue(date.format(dfmt)) },
                date.year, date.monthValue - 1, date.dayOfMonth).show()
        }
        val timeRow = addSelectRow(getString(R.string.ex_add_time), formatTime(timeMinutes))
        timeRow.row.setOnClickListener {
            // The picked time is stored as minutes since midnight, for example 14:30 as 870.
            TimePickerDialog(this, { _, h, m -> timeMinutes = h * 60 + m; timeRow.setValue(formatTime(timeMinutes)) },
                timeMinutes / 60, timeMinutes % 60, DateFormat.is24HourFormat(this)).show()
        }

        // Receipt photo + (optional) read the total/date/merchant — the scan never saves, it FILLS this form.
        renderReceiptSection()

        addPrimaryButton(getString(R.string.ex_add_save)).setOnClickListener { save() }
        addSecondaryButton(getString(R.string.ex_add_back)) { step = 0; render() }
    }

    /** The add-time receipt section: attach a photo and show what the scan read. The scan
     * ONLY prefills the form above; the transaction saves explicitly afterwards. */
    private fun renderReceiptSection() {
        sectionLabel(getString(R.string.ex_add_receipt))
        val img = if (photoPath.isBlank()) null else ExPhotos.load(photoPath, PREVIEW_PX)
        if (img == null) {
            addInfoCard(R.drawable.ic_info_circle, getString(R.string.ex_add_receipt_optional), R.color.st_sub)
            addSecondaryButton(getString(R.string.ex_add_receipt_add)) { launchPicker() }
            return
        }
        // Rounded preview: clipToOutline clips the image to the rounded background.
        content.addView(
            ImageView(this).apply image@{
                setImageBitmap(img); scaleType = ImageView.ScaleType.CENTER_CROP; clipToOutline = true
                background = GradientDrawable().apply { cornerRadius = this@image.dp(16).toFloat(); setColor(colorInt(R.color.st_field)) }
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(180)).apply { topMargin = dp(4) },
        )
        renderScanResult()
        addSecondaryButton(getString(R.string.ex_add_receipt_change)) { launchPicker() }
        addSecondaryButton(getString(R.string.ex_add_receipt_remove)) {
            // The file is deleted immediately, not at save.
            ExPhotos.delete(photoPath); photoPath = ""; scanned = null; render()
        }
    }

    private fun renderScanResult() {
        if (scanning) {
            addInfoCard(R.drawable.ic_info_circle, getString(R.string.ex_add_scan_running), R.color.st_accent)
            return
        }
        if (scanNotReady) {
            addInfoCard(R.drawable.ic_info_circle, getString(R.string.ex_add_scan_not_ready), R.color.st_warn)
            return
        }
        val p = scanned ?: return
        // A scan that found none of total, date or merchant gets its own note instead of an empty
        // card.
        if (p.totalMinor == null && p.date == null && p.merchant.isNullOrBlank()) {
            addInfoCard(R.drawable.ic_info_circle, getString(R.string.ex_add_scan_none), R.color.st_sub)
            return
        }
        sectionLabel(getString(R.string.ex_add_scan_found))
        val card = addCard(0)
        p.totalMinor?.let { card.row(getString(R.string.ex_scan_total), Money.format(it, cur), BaseToolActivity.Emphasis.ACCENT) }
        p.date?.let { card.row(getString(R.string.ex_add_date), it.format(dfmt), BaseToolActivity.Emphasis.ACCENT) }
        p.merchant?.takeIf { it.isNotBlank() }?.let { card.row(getString(R.string.ex_scan_merchant), it, BaseToolActivity.Emphasis.ACCENT) }
        addSecondaryButton(getString(R.string.ex_add_scan_apply)) {
            // Applying the scanned total replaces the numpad state, discarding any pending chain,
            // so step 0 shows the scanned amount.
            p.totalMinor?.let { minor = it; typed = Money.formatPlain(it, cur); acc = null; pendingOp = null }
            p.date?.let { date = it }
            p.merchant?.takeIf { it.isNotBlank() }?.let { note = it }
            toast(getString(R.string.ex_add_scan_applied))
            render()
        }
    }

    // ── Save ────────────────────────────────────────────────────────────────

    private fun save() {
        val accts = accounts
        if (accts.isEmpty()) { toast(getString(R.string.ex_add_no_accounts)); return }
        // An index outside the current account list falls back to the first account.
        val from = accts.getOrElse(accountIdx) { accts.first() }
        if (kind == TxnKind.TRANSFER) {
            val to = accts.getOrNull(toAccountIdx)
            // A transfer needs a distinct, existing destination. Because toAccountIdx defaults to
            // 1, a single account can never transfer.
            if (to == null || to.id == from.id) { toast(getString(R.string.ex_add_transfer_same)); return }
        }
        val currency = cur
        // Transfers are stored under OTHER with an empty custom name, whatever was picked before
        // the kind changed.
        val cat = if (kind == TxnKind.TRANSFER) ExCategory.OTHER else category
        val customCat = if (kind != TxnKind.TRANSFER && category == ExCategory.OTHER) customCategory.trim() else ""
        ExpenseStore.addTxn(
            this,
            Txn(
                id = txnId, kind = kind, amountMinor = minor, currency = currency,
                category = cat, accountId = from.id,
                toAccountId = if (kind == TxnKind.TRANSFER) accts.getOrNull(toAccountIdx)?.id else null,
                note = note.trim(), date = date.toEpochDay(), timeMinutes = timeMinutes,
                customCategory = customCat, photoUri = photoPath,
            ),
        )
        saved = true
        toast(getString(R.string.ex_add_saved))
        finish()
    }

    // ── Photo attach + the OCR scan ───────────────────────────────────────

    private fun launchPicker() = pickPhoto.launch(
        PickVisualMediaRequest.Builder()
            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly).build(),
    )

    private fun attachPhoto(uri: Uri) {
        val path = ExPhotos.save(this, uri, txnId)
        // On a failed copy the previous photoPath is kept and no scan runs.
        if (path == null) { toast(getString(R.string.ex_add_receipt_failed)); return }
        photoPath = path
        scanReceipt()
        render()
    }

    /** OCR → totals. Reads the attached photo and parses it; a not-ready scanner / a blank read each show
     *  their own note. */
    private fun scanReceipt() {
        if (photoPath.isBlank()) return
        // State is reset before the read, so a stale result or "not ready" note does not show
        // while the new scan runs.
        scanning = true
        scanned = null
        scanNotReady = false
        PhotoOcr.read(this, photoPath) { outcome ->
            scanning = false
            scanNotReady = outcome is PhotoOcr.Outcome.NotReady
            scanned = (outcome as? PhotoOcr.Outcome.Text)?.let { ReceiptParser.parse(it.value, cur) }
            // The callback may arrive after the screen has finished. Rendering is skipped then,
            // but the fields are still updated.
            if (!isFinishing && !isDestroyed) render()
        }
    }

    private fun formatTime(mins: Int): String =
        LocalTime.of((mins / 60).coerceIn(0, 23), (mins % 60).coerceIn(0, 59))
            .format(DateTimeFormatter.ofPattern(if (DateFormat.is24HourFormat(this)) "HH:mm" else "h:mm a"))

    companion object {
        /** Intent extra: start with the kind set to Income. */
        const val EXTRA_KIND_INCOME = "kind_income"

        /** Px cap for the attached-photo preview decode. */
        private const val PREVIEW_PX = 720
    }

    private val dfmt = DateTimeFormatter.ofPattern("EEE, d MMM")
}
