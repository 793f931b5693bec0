/*
 * Keeps the farm's money records: a stats header with tabbed expense and sale lists, plus an
 * editor for each kind of record. renderList draws the tiles and the active tab, and each row or
 * add button opens an editor through showEditor. An editor works on a local draft copy and writes
 * it to FarmStore only on Save, then returns with showList. Photo picking passes through three
 * pieces of shared state. pickPhoto hands the picked image to whatever onPhotoPicked the open
 * expense editor set, and unsavedPhoto remembers a file that no saved record owns yet. renderList
 * and onDestroy delete that file.
 */
package com.norvolio.smarttools.tools

import android.net.Uri
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.PhotoRewardSheet
import com.norvolio.smarttools.data.Pro
import com.norvolio.smarttools.fp.FarmExpense
import com.norvolio.smarttools.fp.FarmExpenseCat
import com.norvolio.smarttools.fp.FarmMath
import com.norvolio.smarttools.fp.FarmStore
import com.norvolio.smarttools.fp.FpPhotos
import com.norvolio.smarttools.fp.SaleStatus
import com.norvolio.smarttools.fp.YieldSale
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.ui.modulePill
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.util.Fmt
import com.norvolio.smarttools.util.dp
import kotlin.math.roundToLong

/**
 * What the crops cost and what the harvest fetched: expenses by category, each with an optional
 * photo of its bill, and yield sales by weight with whether the buyer has paid. The hub's
 * "expense" and "sale" quick-adds open straight into the matching editor.
 */
class MoneyExpensesActivity : FarmLedgerActivity() {

    override val toolTitle: String get() = getString(R.string.fp_money_title)

    /** 0 lists expenses, 1 sales; kept while editors come and go. */
    private var tab = 0

    /** The open expense editor's photo step, called with the picked image. */
    private var onPhotoPicked: ((Uri) -> Unit)? = null

    /**
     * A photo attached in an editor that was left without saving. Its file is named by a
     * reserved id no record will use, so it is deleted when the list comes back.
     */
    private var unsavedPhoto = ""

    /**
     * Registered as a field because AndroidX requires result launchers to be registered before the
     * activity starts. A cancelled pick gives a null uri and is ignored, and a pick that arrives
     * after renderList has cleared onPhotoPicked is dropped.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) onPhotoPicked?.invoke(uri)
    }

    override fun openQuickAdd(mode: String) = when (mode) {
        FarmHubActivity.QUICK_ADD_EXPENSE -> whenRoomForMore { editExpense(newExpense()) }
        // The tab is switched and the list redrawn before the editor opens, so leaving the sale
        // editor lands on the sales list rather than the expenses tab.
        FarmHubActivity.QUICK_ADD_SALE -> { tab = 1; showList(); whenRoomForMore { editSale(newSale()) } }
        else -> Unit
    }

    override fun renderList() {
        // Save clears unsavedPhoto before it calls showList, so only a photo from an editor that
        // was backed out of is still named here and deleted.
        if (unsavedPhoto.isNotBlank()) { FpPhotos.delete(unsavedPhoto); unsavedPhoto = "" }
        onPhotoPicked = null
        // Net is income less expenses, and it counts as good when the two are equal. For example,
        // 50000 in sales against 62000 in expenses shows -12000 marked as a warning.
        val expenses = FarmMath.totalCropExpenses(this)
        val sales = FarmStore.sales(this)
        val income = sales.sumOf { it.totalAmount }
        // Pending counts only sales not yet received. Income counts all sales, paid or not.
        val pending = sales.filter { it.status == SaleStatus.PENDING }.sumOf { it.totalAmount }
        addStatTiles(listOf(
            StatTile(getString(R.string.fp_stat_crop_expenses), Fmt.money(this, expenses), Emphasis.WARN),
            StatTile(getString(R.string.fp_stat_harvest_income), Fmt.money(this, income), Emphasis.GOOD),
            StatTile(getString(R.string.fp_pending_payments), Fmt.money(this, pending)),
            StatTile(getString(R.string.fp_net), Fmt.money(this, income - expenses),
                if (income >= expenses) Emphasis.GOOD else Emphasis.WARN),
        ), 4)
        // A tab change redraws the whole list, stat tiles included, with the new tab.
        addSegmented(listOf(getString(R.string.fp_tab_expenses), getString(R.string.fp_tab_sales)), tab, 16)
            .onChange { tab = it; showList() }
        if (tab == 0) renderExpenses() else renderSales(sales)
    }

    private fun renderExpenses() {
        val expenses = FarmStore.expenses(this)
        if (expenses.isEmpty()) {
            moduleEmptyState(R.drawable.ic_farm_money, getString(R.string.fp_expenses_empty_title), getString(R.string.fp_expenses_empty_body))
        } else {
            val card = addCard()
            expenses.forEach { e ->
                card.custom(moduleRow(
                    icon = R.drawable.ic_farm_money, iconColor = R.color.st_rec_7,
                    name = categoryName(e.category),
                    sub = listOfNotNull(cropName(e.cropId), e.note.ifBlank { null }).joinToString(" · ").ifBlank { null },
                    value = Fmt.money(this, e.amount),
                    valueSub = dateLabel(e.dateMillis),
                    trailing = if (e.hasPhoto) modulePill(getString(R.string.fp_photo), R.color.st_accent) else null,
                    onClick = { editExpense(e) },
                ))
            }
        }
        addPrimaryButton(getString(R.string.fp_add_expense_button)).setOnClickListener {
            whenRoomForMore { editExpense(newExpense()) }
        }
    }

    private fun renderSales(sales: List<YieldSale>) {
        if (sales.isEmpty()) {
            moduleEmptyState(R.drawable.ic_farm_crop, getString(R.string.fp_sales_empty_title), getString(R.string.fp_sales_empty_body))
        } else {
            val card = addCard()
            sales.forEach { s ->
                val received = s.status == SaleStatus.RECEIVED
                card.custom(moduleRow(
                    icon = R.drawable.ic_farm_crop, iconColor = R.color.st_rec_6,
                    name = cropName(s.cropId) ?: s.buyer.ifBlank { getString(R.string.fp_add_sale) },
                    sub = getString(R.string.fp_sale_line, s.bags, Fmt.num(s.weightKg, 2), s.buyer.ifBlank { "—" }),
                    value = Fmt.money(this, s.totalAmount),
                    valueSub = dateLabel(s.dateMillis),
                    trailing = modulePill(getString(if (received) R.string.fp_received else R.string.fp_pending),
                        if (received) R.color.st_good else R.color.st_warn),
                    onClick = { editSale(s) },
                ))
            }
        }
        addPrimaryButton(getString(R.string.fp_add_sale_button)).setOnClickListener {
            whenRoomForMore { editSale(newSale()) }
        }
    }

    /**
     * An id of 0 marks a record that is not stored yet. The editor uses it to hide Delete and to
     * reserve an id on the first photo. An amount of 0 leaves the field on its hint.
     */
    private fun newExpense() = FarmExpense(0, FarmExpenseCat.SEED, 0, 0, System.currentTimeMillis(), "", "")

    private fun newSale() = YieldSale(0, 0, 0, 0.0, "", 0, System.currentTimeMillis(), SaleStatus.PENDING)

    private fun categoryName(cat: FarmExpenseCat) = localizedName("fp_cat_", cat.name)

    private fun editExpense(expense: FarmExpense) = showEditor {
        // Every control replaces draft with a copy, while expense stays the stored version. Save
        // compares the two to tell whether a saved photo was dropped.
        var draft = expense
        val categories = FarmExpenseCat.entries
        addChipRow(categories.map { categoryName(it) }, categories.indexOf(draft.category), 4)
            .onChange { draft = draft.copy(category = categories[it]) }
        val amount = addField(getString(R.string.fp_amount), "0", decimals = 0)
            .apply { if (draft.amount > 0) set(draft.amount.toString()) }
        val cropRow = addSelectRow(getString(R.string.fp_crop), cropName(draft.cropId) ?: getString(R.string.fp_no_crop))
        cropRow.onClick {
            pickCrop(draft.cropId) { id -> draft = draft.copy(cropId = id); cropRow.setValue(cropName(id) ?: getString(R.string.fp_no_crop)) }
        }
        val dateRow = addSelectRow(getString(R.string.fp_date), dateLabel(draft.dateMillis))
        dateRow.onClick { pickDate(draft.dateMillis) { draft = draft.copy(dateMillis = it); dateRow.setValue(dateLabel(it)) } }
        val note = addField(getString(R.string.fp_note), getString(R.string.fp_note_hint), numeric = false).apply { set(draft.note) }

        // The photo block redraws itself as a photo is attached or removed.
        val photoBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(photoBox, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        fun showPhoto() {
            photoBox.removeAllViews()
            // The preview is decoded with a cap of PREVIEW_PX. If there is no path or no bitmap
            // comes back, only the attach or remove button is drawn.
            val bitmap = draft.photoPath.takeIf { it.isNotBlank() }?.let { FpPhotos.load(it, PREVIEW_PX) }
            if (bitmap != null) {
                photoBox.addView(ImageView(this).apply {
                    setImageBitmap(bitmap); adjustViewBounds = true; scaleType = ImageView.ScaleType.CENTER_CROP
                }, LinearLayout.LayoutParams(-1, dp(180)))
            }
            photoBox.addView(com.google.android.material.button.MaterialButton(this).apply {
                text = getString(if (draft.hasPhoto) R.string.fp_remove_photo else R.string.fp_attach_photo)
                setOnClickListener {
                    if (draft.hasPhoto) {
                        // Only a photo of this unsaved edit goes at once; a saved one waits for Save.
                        if (draft.photoPath == unsavedPhoto) { FpPhotos.delete(unsavedPhoto); unsavedPhoto = "" }
                        draft = draft.copy(photoPath = ""); showPhoto()
                    } else if (Pro.canAddPhoto(this@MoneyExpensesActivity)) {
                        launchPicker()
                    } else {
                        PhotoRewardSheet.show(this@MoneyExpensesActivity, { launchPicker() })
                    }
                }
            }, LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(8) })
        }
        // Each expense editor installs its own handler here, so a picked image always goes to the
        // editor opened last.
        onPhotoPicked = { uri ->
            // A new expense takes its id now; the file is named by a fresh reserved id.
            if (draft.id == 0L) draft = draft.copy(id = FarmStore.reserveId(this))
            val path = FpPhotos.save(this, uri, FarmStore.reserveId(this).toString())
            if (path == null) toast(getString(R.string.fp_photo_failed)) else {
                draft = draft.copy(photoPath = path); unsavedPhoto = path; showPhoto()
            }
        }
        showPhoto()

        addPrimaryButton(getString(R.string.fp_save)).setOnClickListener {
            val value = amount.value()?.roundToLong() ?: 0
            // A blank or unreadable amount reads as 0 and takes the same error path. The editor
            // stays open and nothing is written.
            if (value <= 0) { amount.setError(getString(R.string.err_positive)); return@setOnClickListener }
            // A saved photo that was removed or replaced goes with the save.
            if (expense.hasPhoto && expense.photoPath != draft.photoPath) FpPhotos.delete(expense.photoPath)
            FarmStore.upsertExpense(this, draft.copy(amount = value, note = note.text()))
            // Cleared after the upsert so the photo now belongs to a saved record and the list
            // redraw keeps it.
            unsavedPhoto = ""
            toast(getString(R.string.fp_saved))
            showList()
        }
        // The check uses the original record's id, not the draft's. A new expense that reserved an
        // id for its photo still gets no Delete button.
        if (expense.id != 0L) addSecondaryButton(getString(R.string.fp_delete)) {
            confirmDelete {
                FarmStore.deleteExpense(this, expense.id)
                // The record's bill photo is removed together with the record.
                FpPhotos.delete(expense.photoPath)
                showList()
            }
        }
    }

    private fun editSale(sale: YieldSale) = showEditor {
        var draft = sale
        // The crop row is the first control here and is passed a top spacing of 4, the same value
        // the expense editor's chip row gets as its first control.
        val cropRow = addSelectRow(getString(R.string.fp_crop), cropName(draft.cropId) ?: getString(R.string.fp_no_crop), 4)
        cropRow.onClick {
            pickCrop(draft.cropId) { id -> draft = draft.copy(cropId = id); cropRow.setValue(cropName(id) ?: getString(R.string.fp_no_crop)) }
        }
        val bags = addField(getString(R.string.fp_bags), "0", decimals = 0).apply { if (draft.bags > 0) set(draft.bags.toString()) }
        val weight = addField(getString(R.string.fp_weight), "0", suffix = getString(R.string.fp_kg))
            .apply { if (draft.weightKg > 0) set(Fmt.num(draft.weightKg, 2).replace(",", "")) }
        val price = addField(getString(R.string.fp_price_per_kg), "0", decimals = 0)
            .apply { if (draft.pricePerUnit > 0) set(draft.pricePerUnit.toString()) }
        val buyer = addField(getString(R.string.fp_buyer), getString(R.string.fp_buyer_hint), numeric = false).apply { set(draft.buyer) }
        val dateRow = addSelectRow(getString(R.string.fp_date), dateLabel(draft.dateMillis))
        dateRow.onClick { pickDate(draft.dateMillis) { draft = draft.copy(dateMillis = it); dateRow.setValue(dateLabel(it)) } }
        addSegmented(listOf(getString(R.string.fp_pending), getString(R.string.fp_received)), draft.status.ordinal)
            .onChange { draft = draft.copy(status = SaleStatus.entries[it]) }
        // The total starts from the stored record. After that it is recomputed from the fields
        // through current().
        val total = addCard().row(getString(R.string.fp_total), Fmt.money(this, draft.totalAmount), Emphasis.ACCENT)
        // current() reads every field afresh on each call. Blank or unparsable entries become 0,
        // and the buyer text is taken as typed.
        fun current() = draft.copy(bags = bags.value()?.toInt() ?: 0, weightKg = weight.value() ?: 0.0,
            pricePerUnit = price.value()?.roundToLong() ?: 0, buyer = buyer.text())
        // Only edits to weight and price refresh the total while typing. Bags, buyer, date and
        // status edits do not redraw it.
        listOf(weight, price).forEach { it.onChange { total.text = Fmt.money(this, current().totalAmount) } }

        addPrimaryButton(getString(R.string.fp_save)).setOnClickListener {
            val saved = current()
            // Weight and price must both be positive before a sale is saved, but a bag count of 0
            // is accepted.
            if (saved.weightKg <= 0) { weight.setError(getString(R.string.err_positive)); return@setOnClickListener }
            if (saved.pricePerUnit <= 0) { price.setError(getString(R.string.err_positive)); return@setOnClickListener }
            FarmStore.upsertSale(this, saved)
            toast(getString(R.string.fp_saved))
            showList()
        }
        if (sale.id != 0L) addSecondaryButton(getString(R.string.fp_delete)) {
            // A sale has no photo, so deleting it removes only the stored record.
            confirmDelete { FarmStore.deleteSale(this, sale.id); showList() }
        }
    }

    /**
     * The picker offers images only, with no videos.
     */
    private fun launchPicker() = pickPhoto.launch(
        PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly).build(),
    )

    override fun onDestroy() {
        super.onDestroy()
        // The check runs only when the activity is really closing, so a leftover photo from an
        // unsaved editor is deleted then and not when the activity is merely destroyed to be
        // recreated.
        if (isFinishing && unsavedPhoto.isNotBlank()) FpPhotos.delete(unsavedPhoto)
    }

    private companion object {
        /** Px cap for the attached-photo preview decode. */
        const val PREVIEW_PX = 720
    }
}
