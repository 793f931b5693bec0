/*
 * Shows the Accounts & Wallets screen as one activity whose whole content is thrown away and
 * rebuilt by render() from ExpenseStore after each change, with a two-segment switch between the
 * account list and a transfer form. Taps and sheet fills are bound to small action and listener
 * objects built with the activity and the values they need. Those objects call the companion's
 * static functions, which reach the activity's private members and usually end with render(). Only
 * the tab index, the two chosen transfer ids and the two lazy transfer fields survive a rebuild;
 * everything else is read fresh from the store. A transfer moves from the pickers to
 * reviewIfValid, then the review sheet, then confirmTransfer, which writes one TRANSFER entry.
 */
package com.norvolio.smarttools.tools

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.Account
import com.norvolio.smarttools.ex.AccountKind
import com.norvolio.smarttools.ex.ExCategory
import com.norvolio.smarttools.ex.ExUi
import com.norvolio.smarttools.ex.ExpenseStore
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.ex.Txn
import com.norvolio.smarttools.ex.TxnKind
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.SheetField
import com.norvolio.smarttools.ui.moduleHeroNumber
import com.norvolio.smarttools.ui.modulePill
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.ui.moduleSheet
import com.norvolio.smarttools.ui.sheetAction
import com.norvolio.smarttools.ui.sheetField
import com.norvolio.smarttools.ui.sheetLabelled
import com.norvolio.smarttools.ui.sheetMenuRow
import com.norvolio.smarttools.util.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref

/**
 * Accounts & Wallets: what each account (bank, card, cash, wallet) holds and the net worth across
 * them; accounts added, renamed, made primary or deleted; and transfers between two accounts,
 * reviewed in a sheet before they go into the ledger as a TRANSFER entry.
 */
class AccountsWalletsActivity : BaseToolActivity() {

    /** This index must match the order of the labels passed to addSegmented in render(). */
    private var tab = 0   // 0 = Accounts, 1 = Transfer
    /**
     * Set by buildContent so that onResume redraws only once the content has been built at least
     * once; before that, onResume draws nothing.
     */
    private var built = false
    /** The transfer's chosen accounts, by id, so a redraw (swap, tab switch) keeps them. */
    private var fromId: String? = null
    /**
     * Either id may be null (nothing picked) or name an account that no longer exists;
     * renderTransfer's filter then yields an empty list and the picker shows its hint.
     */
    private var toId: String? = null
    /**
     * The transfer's amount and note fields live as long as the screen, so what was typed
     * survives the redraws that picking or swapping accounts causes.
     */
    private val amountField by lazy {
        // No SIGNED flag, unlike the opening balance field, so a minus sign cannot be typed here;
        // reviewIfValid still rejects zero and anything that fails to parse.
        sheetField("0", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
    }
    /**
     * Cleared only by confirmTransfer, so an unsent note stays across tab switches and redraws.
     */
    private val noteField by lazy {
        sheetField(getString(R.string.ex_acc_note_hint), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
    }
    /**
     * Day without a leading zero, short month name and four-digit year, in the device's default
     * locale; used for the recent activity rows.
     */
    private val dfmt = DateTimeFormatter.ofPattern("d MMM yyyy")

    /**
     * Marks the screen as built before the first draw, which lets onResume redraw from then on.
     */
    override fun buildContent() { built = true; render() }

    /** Entries logged elsewhere change the balances, so they are drawn again on return. */
    override fun onResume() { super.onResume(); if (built) render() }

    /**
     * Draws the segment switch and then one tab's sections. Every handler that writes to the store
     * or changes tab, source or accounts ends here.
     */
    private fun render() {
        // Every tab switch, pick and save rebuilds the whole screen from the store.
        content.removeAllViews()
        // The current tab is passed as the selected index, so the switch shows the right segment
        // after each rebuild; the change goes back through selectTab's guard.
        addSegmented(listOf(getString(R.string.ex_acc_tab_accounts), getString(R.string.ex_acc_tab_transfer)), tab, 0)
            .onChange { AccountsWalletsTabChangeAction(this).invoke(it) }
        // The recent activity list belongs to the Accounts tab only; the Transfer tab draws just
        // the form.
        if (tab == 0) { renderAccounts(); renderRecentActivity() } else renderTransfer()
    }

    /** The accounts with the primary one first; the rest keep their stored order. */
    private fun ordered(): List<Account> = ExpenseStore.accounts(this).sortedWith(AccountsOrderedComparator<Account>())

    // ---------- Accounts tab ----------

    private fun renderAccounts() {
        // The ledger is read once here and passed to every balance call below, rather than each
        // account reading it again.
        val cur = ExpenseStore.currency(this)
        val accounts = ordered()
        val txns = ExpenseStore.transactions(this)
        // The plural takes the account count both as the quantity that picks the form and as the
        // number shown.
        moduleHeroNumber(getString(R.string.ex_acc_net_worth), Money.format(ExpenseStore.netBalance(this), cur),
            resources.getQuantityString(R.plurals.ex_acc_count, accounts.size, accounts.size))
        // The manage listener gets this render's ordered list, so the manage sheet lists accounts
        // in the same order as the card.
        content.addView(linkHeader(getString(R.string.ex_acc_your_accounts), getString(R.string.ex_acc_manage),
            AccountsWalletsManageClickListener(this, accounts)))
        val card = addCard(8)
        // Each row shows its balance in the ledger currency and opens that account's menu when
        // tapped.
        accounts.forEach { card.custom(accountRow(it, ExpenseStore.balance(this, it, txns), cur), 12, 12) }
        dashedAdd()
    }

    /**
     * Colour rule, checked case by case: a card at 5000 is owed and reads danger; a bank at -200
     * is overdrawn and reads danger; any account at 0 reads in the normal text colour.
     */
    private fun accountRow(account: Account, balance: Long, cur: String): View {
        // Only credit cards get the "owed" sub-label and the reversed danger rule; every other
        // kind shares the non-card branch.
        val card = account.kind == AccountKind.CREDIT_CARD
        // A card's balance is what is owed, so a positive one reads in the danger tone.
        return moduleRow(
            icon = ExUi.accountIcon(account.kind), iconColor = ExUi.accountColor(account.kind),
            name = account.name, sub = ExUi.accountKindLabel(this, account.kind),
            value = Money.format(balance, cur),
            valueColor = if ((card && balance > 0) || (!card && balance < 0)) R.color.st_danger else R.color.st_text,
            valueSub = if (card) getString(R.string.ex_acc_owed) else null,
            trailing = if (account.primary) modulePill(getString(R.string.ex_acc_primary), R.color.st_accent) else null,
        ).apply { isClickable = true; setOnClickListener(AccountsWalletsAccountRowClickListener(this@AccountsWalletsActivity, account)) }
    }

    /** The dashed "add account" tile under the list. */
    private fun dashedAdd() {
        // Full width with a 12dp top margin, so it sits as its own tile below the accounts card.
        content.addView(TextView(this).apply {
            text = getString(R.string.ex_acc_add)
            gravity = Gravity.CENTER; textSize = 14.5f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(colorInt(R.color.st_accent))
            setPadding(dp(16), dp(16), dp(16), dp(16))
            // Rounded 16dp corners with a 1dp accent outline drawn as 6dp dashes separated by 4dp
            // gaps.
            background = GradientDrawable().apply {
                cornerRadius = dp(16).toFloat()
                setStroke(dp(1), colorInt(R.color.st_accent), dp(6).toFloat(), dp(4).toFloat())
            }
            isClickable = true
            // Opens the same add-account sheet that the manage sheet's add button leads to.
            setOnClickListener(AccountsWalletsDashedAddClickListener(this@AccountsWalletsActivity))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
    }

    /** The newest ledger entries with the accounts they touched. */
    private fun renderRecentActivity() {
        // The names map covers the accounts as stored now, so ids of deleted accounts are absent
        // from it and fall back below.
        val cur = ExpenseStore.currency(this)
        val names = ExpenseStore.accounts(this).associate { it.id to it.name }
        // Takes at most five entries, in the order ofLedgerCurrency returns them; all the rows
        // show the one ledger currency.
        val recent = ExpenseStore.ofLedgerCurrency(this, ExpenseStore.transactions(this)).take(5)
        content.addView(linkHeader(getString(R.string.ex_acc_recent), getString(R.string.ex_acc_see_all),
            AccountsWalletsSeeAllClickListener(this)))
        // With no entries, an info card replaces the list and no empty card is drawn.
        if (recent.isEmpty()) {
            addInfoCard(R.drawable.ic_info_circle, getString(R.string.ex_acc_no_activity), R.color.st_sub, 8)
            return
        }
        val card = addCard(8)
        recent.forEach { t ->
            // An account deleted since shows its stored id rather than nothing.
            val account = names[t.accountId] ?: t.accountId
            // A transfer row names both accounts; other rows use the note, or the category label
            // when the note is blank.
            val transfer = t.kind == TxnKind.TRANSFER
            // The target falls back to its raw id, or to an empty string when the entry has no
            // target id.
            val name = if (transfer) getString(R.string.ex_acc_transfer_line, account, names[t.toAccountId] ?: t.toAccountId.orEmpty())
                else t.note.ifBlank { ExUi.txnCategoryLabel(this, t) }
            // The sub-line gives the kind label for a transfer and the account for anything else,
            // joined to the date by a middle dot.
            val sub = (if (transfer) ExUi.kindLabel(this, t.kind) else account) + " · " + t.localDate.format(dfmt)
            card.custom(moduleRow(
                icon = if (transfer) R.drawable.ic_acc_wallet else ExUi.categoryIcon(t.category),
                iconColor = if (t.kind == TxnKind.INCOME) R.color.st_good else R.color.st_accent,
                name = name, sub = sub,
                // A transfer moves money between the person's own accounts, so it carries no sign.
                value = if (transfer) Money.formatShort(t.amountMinor, cur)
                    else Money.formatSigned(t.amountMinor, cur, t.kind == TxnKind.INCOME),
                valueColor = if (t.kind == TxnKind.INCOME) R.color.st_good else R.color.st_text,
            ), 10, 10)
        }
    }

    // ---------- account sheets ----------

    /** The menu of one account, from tapping its row. */
    private fun accountMenu(account: Account) {
        // The sheet's fill is bound to this account and adds rename, make primary and delete rows
        // through fillAccountMenu.
        moduleSheet(account.name, fill = AccountsWalletsAccountMenuSheetAction(this, account)).show()
    }

    /** Every account with an edit entry each, and a way to add one. */
    private fun manageSheet(accounts: List<*>) {
        // The list arrives untyped through the listener; the cast is unchecked, and a non-Account
        // element fails only when fillManageSheet reads it.
        @Suppress("UNCHECKED_CAST")
        val list = (accounts as List<Account>).toMutableList()
        // A copy is passed, so the sheet's list does not change if the screen redraws while the
        // sheet is open.
        moduleSheet(getString(R.string.ex_acc_manage_title), fill = AccountsWalletsManageSheetAction(list, this)).show()
    }

    /** The manage sheet's edit: the same three actions as the row menu, as a plain list dialog. */
    private fun editAccount(account: Account) {
        // The item order here is the index order that applyEditChoice switches on; reordering one
        // without the other runs the wrong action.
        AlertDialog.Builder(this)
            .setTitle(account.name)
            .setItems(arrayOf(getString(R.string.ex_acc_rename), getString(R.string.ex_acc_make_primary),
                getString(R.string.ex_goals_delete)), AccountsWalletsEditChoiceListener(this, account))
            .show()
    }

    /**
     * Builds the add sheet. The kind and redraw holders are shared by reference with fillAddSheet,
     * drawKindGrid, pickKind and saveNewAccount.
     */
    private fun addAccount() {
        val cur = ExpenseStore.currency(this)
        // The kind grid draws its selection once, so picking a kind redraws it through this holder.
        val kind = Ref.ObjectRef<AccountKind>().apply { element = AccountKind.BANK }
        // Empty until fillAddSheet stores the grid's draw action in it; pickKind casts it, so it
        // must be set before any kind is picked.
        val redraw = Ref.ObjectRef<Any?>()
        val nameField = sheetField(getString(R.string.ex_acc_name_hint), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        // The SIGNED flag lets an opening balance be entered below zero, for example an overdrawn
        // account or an existing card debt.
        val openingField = sheetField("0", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or
            InputType.TYPE_NUMBER_FLAG_SIGNED)
        // Only a holder here; drawKindGrid fills it and replaces its contents on each pick.
        val grid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        moduleSheet(getString(R.string.ex_acc_add_title), true,
            AccountsWalletsAddSheetAction(kind, grid, nameField, openingField, this, redraw, cur)).show()
    }

    /**
     * The field is handed to the rename sheet and read again by saveRename when Save is tapped.
     */
    private fun renameAccount(account: Account) {
        // The current name is passed as the field's starting value, so an unchanged save keeps the
        // same name.
        val field = sheetField(getString(R.string.ex_acc_name_hint), InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_WORDS, account.name)
        moduleSheet(getString(R.string.ex_acc_rename), fill = AccountsWalletsRenameSheetAction(field, this, account)).show()
    }

    /** The store demotes every other account when this one becomes primary. */
    private fun makePrimary(account: Account) {
        // Writes first and then redraws, so the primary pill and the primary-first order show the
        // change at once.
        ExpenseStore.updateAccount(this, account.copy(primary = true)); render()
    }

    private fun confirmDelete(account: Account) {
        // Only the positive button deletes; Cancel has no listener and just closes the dialog
        // without touching the store.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.ex_acc_delete_title, account.name))
            .setMessage(getString(R.string.ex_acc_delete_msg))
            .setPositiveButton(getString(R.string.ex_goals_delete), AccountsWalletsConfirmDeleteListener(this, account))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // ---------- Transfer tab ----------

    private fun renderTransfer() {
        // The form is rebuilt on every render; only the ids, the two lazy fields and what they
        // hold carry over.
        val cur = ExpenseStore.currency(this)
        val accounts = ordered()
        // One-element lists: the picker puts the chosen account in, and the review reads it out.
        val from = accounts.filter { it.id == fromId }.toMutableList()
        val to = accounts.filter { it.id == toId }.toMutableList()
        val hint = getString(R.string.ex_acc_pick_hint)
        // Picking a source goes on to setSource, which redraws so that the quick shares follow the
        // new source's balance.
        content.addView(sheetLabelled(getString(R.string.ex_acc_from),
            accountPicker(getString(R.string.ex_acc_from), hint, accounts, from) { AccountsWalletsSourcePickedAction(this).invoke(it.id) }),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
        content.addView(TextView(this).apply {
            text = getString(R.string.ex_acc_swap); textSize = 13f
            setTypeface(typeface, Typeface.BOLD); setTextColor(colorInt(R.color.st_accent))
            setPadding(dp(12), dp(8), dp(12), dp(8)); isClickable = true
            // Swapping changes only the ids and redraws; the amount and note are kept.
            setOnClickListener(AccountsWalletsSwapClickListener(this@AccountsWalletsActivity))
        }, LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.END; topMargin = dp(4) })
        // Picking a target goes on to setTarget, which stores the id without a redraw, since the
        // picker has already updated the box and the list.
        content.addView(sheetLabelled(getString(R.string.ex_acc_to),
            accountPicker(getString(R.string.ex_acc_to), hint, accounts, to) { AccountsWalletsTargetPickedAction(this).invoke(it.id) }),
            LinearLayout.LayoutParams(-1, -2))

        // The lazy row may still sit in the previous render's wrapper; adding a view that already
        // has a parent throws, so it is detached first.
        content.addView(sheetLabelled(getString(R.string.ex_acc_amount, cur), detached(amountField.row)),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
        // Quick shares of what the source holds; a card's balance is a debt, so it offers none.
        val source = from.firstOrNull()
        // Without a source the balance is 0, which hides the quick shares below.
        val available = source?.let { ExpenseStore.balance(this, it) } ?: 0L
        // Example: a bank source at 0 or less, or any card, shows no shares; a wallet at 4000
        // shows 25%, 50% and the "all" pill.
        if (source != null && source.kind != AccountKind.CREDIT_CARD && available > 0) {
            content.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // 100 is labelled with the "all" string rather than a percentage.
                listOf(25L, 50L, 100L).forEach { percent ->
                    addView(modulePill(if (percent == 100L) getString(R.string.ex_acc_all) else "$percent%", R.color.st_accent).apply {
                        textSize = 13f; setPadding(dp(12), dp(6), dp(12), dp(6)); isClickable = true
                        // Each pill is bound to this render's balance and percent; a later balance
                        // change shows up only after the next render.
                        setOnClickListener(AccountsWalletsQuickShareClickListener(amountField, cur, this@AccountsWalletsActivity, available, percent))
                    }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) })
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        }
        // Same detaching as the amount row: the note field outlives each redraw.
        content.addView(sheetLabelled(getString(R.string.ex_acc_note), detached(noteField.row)),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        // Review passes the shared from/to lists, not single accounts, so it reads whatever the
        // pickers hold at the moment of the tap.
        addPrimaryButton(getString(R.string.ex_acc_review)).setOnClickListener(
            AccountsWalletsReviewClickListener(amountField, cur, this, from, noteField, to))
    }

    /** [row] freed from the column of an earlier redraw, so it can be placed again. */
    private fun detached(row: View): View = row.also { (it.parent as? ViewGroup)?.removeView(it) }

    /**
     * A field showing the account in [selected] (or [hint]); tapping it opens a searchable list
     * of [accounts] titled [title], and the one picked goes into [selected] and to [onPick].
     */
    private fun accountPicker(title: String, hint: String, accounts: List<Account>, selected: MutableList<Account>,
                              onPick: (Account) -> Unit): LinearLayout {
        // The box is the tap target; its contents are replaced by showPicked each time the choice
        // changes.
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; isClickable = true
            background = GradientDrawable().apply {
                cornerRadius = dp(14).toFloat()
                setColor(colorInt(R.color.st_field)); setStroke(dp(1), colorInt(R.color.st_field_border))
            }
        }
        // Only the first element of selected is shown; the picker keeps the list at no more than
        // one account.
        showPicked(box, selected.firstOrNull(), hint)
        // The picker gets a copy of the account list but the selected list itself, so a pick
        // writes straight into what renderTransfer holds.
        box.setOnClickListener(AccountPickerClickListener(this, accounts.toMutableList(), selected, title, hint, onPick, box))
        return box
    }

    /**
     * Shows the hint when nothing is picked, or a row with icon, name and kind label, without a
     * balance.
     */
    private fun showPicked(box: LinearLayout, account: Account?, hint: String) {
        // Clearing first keeps one child at a time, however often a pick redraws the box.
        box.removeAllViews()
        box.addView(if (account == null) TextView(this).apply {
            text = hint; textSize = 15f; setTextColor(colorInt(R.color.st_sub))
            setPadding(dp(14), dp(14), dp(14), dp(14))
        } else moduleRow(icon = ExUi.accountIcon(account.kind), iconColor = ExUi.accountColor(account.kind),
            name = account.name, sub = ExUi.accountKindLabel(this, account.kind)).apply {
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }, LinearLayout.LayoutParams(-1, -2))
    }

    /**
     * The time shown is captured as the sheet opens, while confirmTransfer dates the entry from
     * the clock at the moment of confirming.
     */
    private fun reviewTransfer(from: Account, to: Account, amount: Long, note: String, cur: String) {
        // This screen takes no fee or tags: the review sheet's callback carries both, and a
        // transfer made here has neither.
        moduleSheet(getString(R.string.ex_acc_review_title), true,
            AccountsWalletsReviewSheetAction(this, from, to, amount, note, System.currentTimeMillis(), 0L, emptyList<String>(), cur)).show()
    }

    /**
     * Static entry points for the listener and action objects; each takes the activity and its
     * bound values explicitly and reaches the activity's private members.
     */
    companion object {
        @JvmStatic
        fun selectTab(activity: AccountsWalletsActivity, index: Int) {
            // Tapping the tab that is already selected does not rebuild.
            if (index != activity.tab) { activity.tab = index; activity.render() }
        }

        /**
         * The tapped view is not used; only the accounts list bound at render time is.
         */
        @JvmStatic
        fun openManageSheet(activity: AccountsWalletsActivity, accounts: List<*>, view: View) =
            activity.manageSheet(accounts)

        /**
         * Opens the menu for the account the listener was built with; the view is ignored.
         */
        @JvmStatic
        fun openAccountMenu(activity: AccountsWalletsActivity, account: Account, view: View) =
            activity.accountMenu(account)

        @JvmStatic
        fun addFromDashedTile(activity: AccountsWalletsActivity, view: View) = activity.addAccount()

        /**
         * Leaves this screen for the full transactions list; onResume redraws the balances on
         * return.
         */
        @JvmStatic
        fun openAllTransactions(activity: AccountsWalletsActivity, view: View) =
            activity.startActivity(Intent(activity, TransactionsActivity::class.java))

        /** Fills the row menu: rename, make primary (unless it already is) and delete. */
        @JvmStatic
        fun fillAccountMenu(activity: AccountsWalletsActivity, account: Account, sheet: LinearLayout,
                                   dialog: BottomSheetDialog) = with(activity) {
            // Rename and delete are always added; every row gets the same 8dp top margin.
            sheet.addView(sheetMenuRow(R.drawable.ic_note, getString(R.string.ex_acc_rename),
                onClick = AccountsWalletsMenuRenameAction(dialog, this, account)),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            // A primary account has nothing to promote, so its menu shows only rename and delete.
            if (!account.primary) sheet.addView(sheetMenuRow(R.drawable.ic_star, getString(R.string.ex_acc_make_primary),
                onClick = AccountsWalletsMenuMakePrimaryAction(dialog, this, account)),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            sheet.addView(sheetMenuRow(R.drawable.ic_trash, getString(R.string.ex_goals_delete), true,
                AccountsWalletsMenuDeleteAction(dialog, this, account)),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }

        /** The menu closes before the next sheet or dialog opens, so they never stack. */
        @JvmStatic
        fun renameFromMenu(dialog: BottomSheetDialog, activity: AccountsWalletsActivity, account: Account) {
            // The menu is closed before the rename sheet opens.
            dialog.dismiss(); activity.renameAccount(account)
        }

        @JvmStatic
        fun makePrimaryFromMenu(dialog: BottomSheetDialog, activity: AccountsWalletsActivity, account: Account) {
            // Closes the menu and then writes; makePrimary redraws the screen.
            dialog.dismiss(); activity.makePrimary(account)
        }

        @JvmStatic
        fun deleteFromMenu(dialog: BottomSheetDialog, activity: AccountsWalletsActivity, account: Account) {
            // Closes the menu and asks for confirmation; nothing is deleted until the dialog's
            // positive button.
            dialog.dismiss(); activity.confirmDelete(account)
        }

        @JvmStatic
        fun fillManageSheet(list: MutableList<Account>, activity: AccountsWalletsActivity, sheet: LinearLayout,
                                   dialog: BottomSheetDialog) = with(activity) {
            // One row per account, in the order of the list given to manageSheet, which is the
            // primary-first order from renderAccounts.
            list.forEach { account ->
                sheet.addView(sheetMenuRow(ExUi.accountIcon(account.kind), account.name,
                    onClick = ManageSheetEditAction(dialog, this, account)),
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            }
            // The add button sits 18dp below the last account row.
            sheet.addView(sheetAction(getString(R.string.ex_acc_add), true) { ManageSheetDismissAction(dialog, this).invoke() },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) })
        }

        @JvmStatic
        fun addFromManageSheet(dialog: BottomSheetDialog, activity: AccountsWalletsActivity) {
            // The manage sheet closes before the add sheet opens, so the two never stack.
            dialog.dismiss(); activity.addAccount()
        }

        @JvmStatic
        fun editFromManageSheet(dialog: BottomSheetDialog, activity: AccountsWalletsActivity, account: Account) {
            // Closes the manage sheet and opens the plain three-item dialog for this account.
            dialog.dismiss(); activity.editAccount(account)
        }

        /** [which] is the index in the edit dialog's list: rename, make primary, delete. */
        @JvmStatic
        fun applyEditChoice(activity: AccountsWalletsActivity, account: Account, dialog: DialogInterface, which: Int) {
            // Any index other than 0 or 1 falls to delete.
            when (which) {
                0 -> activity.renameAccount(account)
                1 -> activity.makePrimary(account)
                else -> activity.confirmDelete(account)
            }
        }

        /** Fills the add sheet: the kind grid, the name and the opening balance. */
        @JvmStatic
        fun fillAddSheet(kind: Ref.ObjectRef<*>, grid: LinearLayout, nameField: SheetField, openingField: SheetField,
                                   activity: AccountsWalletsActivity, redraw: Ref.ObjectRef<*>, currency: String,
                                   sheet: LinearLayout, dialog: BottomSheetDialog) = with(activity) {
            @Suppress("UNCHECKED_CAST")
            (redraw as Ref.ObjectRef<Any?>).element = AccountsWalletsKindGridDrawAction(grid, this, kind, redraw)
            (redraw.element as AccountsWalletsKindGridDrawAction).invoke()
            // The grid container goes in empty of new views; the draw action above has already
            // filled it for the starting kind.
            sheet.addView(sheetLabelled(getString(R.string.ex_acc_kind), grid),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            // The name and opening fields are the ones made in addAccount, and saveNewAccount
            // reads them back.
            sheet.addView(sheetLabelled(getString(R.string.ex_acc_name), nameField.row),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
            // The currency is taken when the sheet opens and is shown in the label and used to
            // parse the opening balance.
            sheet.addView(sheetLabelled(getString(R.string.ex_acc_opening, currency), openingField.row),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
            // Bound to the same kind holder that pickKind writes, so Save stores whichever kind
            // was picked last.
            val save = AccountsWalletsSaveAccountAction(nameField, this, kind, openingField, currency, dialog)
            sheet.addView(sheetAction(getString(R.string.ex_acc_save), true) { save.invoke() },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(20) })
        }

        /** Draws the kind grid with the current kind selected. */
        @JvmStatic
        fun drawKindGrid(grid: LinearLayout, activity: AccountsWalletsActivity, kind: Ref.ObjectRef<*>,
                                   redraw: Ref.ObjectRef<*>) {
            // The whole grid is replaced rather than updated, which is how a new selection shows.
            grid.removeAllViews()
            // The kind is read from the shared holder on each draw; a pick in the grid goes
            // through pickKind.
            grid.addView(ExUi.accountKindGrid(activity, kind.element as AccountKind) {
                AccountsWalletsKindPickAction(kind, redraw).invoke(it)
            }, LinearLayout.LayoutParams(-1, -2))
        }

        /**
         * Order: store the kind, then redraw, so the redrawn grid marks the new pick. Its result
         * is whatever the draw action returns.
         */
        @JvmStatic
        fun pickKind(kind: Ref.ObjectRef<*>, redraw: Ref.ObjectRef<*>, picked: AccountKind): Any? {
            @Suppress("UNCHECKED_CAST")
            (kind as Ref.ObjectRef<AccountKind>).element = picked
            // Relies on fillAddSheet having set redraw.element; if it is null the cast throws.
            return (redraw.element as AccountsWalletsKindGridDrawAction).invoke()
        }

        /** Saves a new account: a name is needed; a blank opening balance counts as zero. */
        @JvmStatic
        fun saveNewAccount(nameField: SheetField, activity: AccountsWalletsActivity, kind: Ref.ObjectRef<*>,
                                              openingField: SheetField, currency: String, dialog: BottomSheetDialog) = with(activity) {
            // An empty name stops the save with a toast, and the sheet stays open with its input.
            val name = nameField.text()
            if (name.isEmpty()) { toast(getString(R.string.ex_acc_need_name)); return@with }
            // A blank opening balance counts as zero without parsing; otherwise Money.parse must
            // accept the text in the sheet's currency.
            val opening = if (openingField.text().isEmpty()) 0L else Money.parse(openingField.text(), currency)
            // A parse failure (null) stops the save with a toast; the sheet stays open.
            if (opening == null) { toast(getString(R.string.ex_acc_bad_amount)); return@with }
            // The kind comes from the shared holder, which starts at BANK if no kind was picked.
            ExpenseStore.addAccount(this, Account(ExpenseStore.newId(), name, kind.element as AccountKind, opening))
            // The sheet closes only after a successful write, and the redraw shows the new account
            // and net worth.
            dialog.dismiss(); render()
        }

        @JvmStatic
        fun fillRenameSheet(nameField: SheetField, activity: AccountsWalletsActivity, account: Account,
                                      sheet: LinearLayout, dialog: BottomSheetDialog) = with(activity) {
            // The field arrives with the current name, made by renameAccount.
            sheet.addView(sheetLabelled(getString(R.string.ex_acc_name), nameField.row),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            // Save goes through saveRename, which validates before writing.
            sheet.addView(sheetAction(getString(R.string.ex_acc_save), true) {
                AccountsWalletsRenameSaveAction(nameField, this, dialog, account).invoke()
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(20) })
        }

        @JvmStatic
        fun saveRename(nameField: SheetField, activity: AccountsWalletsActivity,
                                                 dialog: BottomSheetDialog, account: Account) = with(activity) {
            // The same empty-name rule as adding an account.
            val name = nameField.text()
            if (name.isEmpty()) { toast(getString(R.string.ex_acc_need_name)); return@with }
            // Only the name changes; the copy keeps id, kind, opening and primary flag.
            ExpenseStore.updateAccount(this, account.copy(name = name))
            dialog.dismiss(); render()
        }

        /** Deleting leaves the account's entries in the ledger; only the account goes. */
        @JvmStatic
        fun deleteConfirmed(activity: AccountsWalletsActivity, account: Account, dialog: DialogInterface, which: Int) =
            with(activity) {
                // The store is written first so that the redraw below no longer lists the account.
                ExpenseStore.deleteAccount(this, account.id)
                // Clearing the transfer's ids keeps the form from holding a deleted account; the
                // form then shows the pick hint for that side.
                if (fromId == account.id) fromId = null
                if (toId == account.id) toId = null
                // Redraws whichever tab is showing, reading the store after the delete.
                render()
            }

        /** Swaps the transfer's two accounts. */
        @JvmStatic
        fun swapAccounts(activity: AccountsWalletsActivity, view: View) = with(activity) {
            // The right side is read before also() runs, so from A, to B becomes from B, to A; a
            // null on one side moves to the other.
            fromId = toId.also { toId = fromId }; render()
        }

        /** The source changed: the quick shares under the amount follow its balance. */
        @JvmStatic
        fun setSource(activity: AccountsWalletsActivity, id: String) = with(activity) {
            // A redraw rebuilds the quick-share pills from this source's balance; typed text
            // survives in the lazy fields.
            fromId = id; render()
        }

        /**
         * No redraw: the quick shares depend only on the source, and the picker has already shown
         * the target.
         */
        @JvmStatic
        fun setTarget(activity: AccountsWalletsActivity, id: String) { activity.toId = id }

        /** A quick share: [percent] of the source's [available] balance into the amount field. */
        @JvmStatic
        fun fillQuickShare(amountField: SheetField, currency: String,
                                                             activity: AccountsWalletsActivity, available: Long,
                                                             percent: Long, view: View) {
            // Integer division truncates. Example: available 1001, percent 25 gives 25025 / 100 =
            // 250 minor units, which is then shown as plain decimal text.
            amountField.edit.setText(Money.toPlainDecimal(available * percent / 100, currency))
        }

        /** Checks the transfer before the review: two different accounts and an amount above zero. */
        @JvmStatic
        fun reviewIfValid(amountField: SheetField, currency: String, activity: AccountsWalletsActivity,
                                        from: List<*>, noteField: SheetField, to: List<*>, view: View) = with(activity) {
            // Checks run in order: both accounts picked, then distinct accounts, then the amount;
            // the first failure toasts and stops.
            val source = from.firstOrNull() as Account?
            val target = to.firstOrNull() as Account?
            if (source == null || target == null) { toast(getString(R.string.ex_acc_need_accounts)); return@with }
            // Compared by id, so the same account picked on both sides is caught.
            if (source.id == target.id) { toast(getString(R.string.ex_acc_same_account)); return@with }
            // The amount is parsed in the currency read at render time.
            val amount = Money.parse(amountField.text(), currency)
            // A null result (unparseable) and zero or negative amounts share one message.
            if (amount == null || amount <= 0) { toast(getString(R.string.ex_acc_need_amount)); return@with }
            // The note goes through as typed, and may be empty.
            reviewTransfer(source, target, amount, noteField.text(), currency)
        }

        /** Opens the account list; the pick goes into [selected], redraws [box] and reaches [onPick]. */
        @JvmStatic
        fun openAccountPicker(activity: AccountsWalletsActivity, accounts: MutableList<Account>,
                                                 selected: MutableList<Account>, title: String, hint: String,
                                                 onPick: (Account) -> Unit, box: LinearLayout, view: View?) = with(activity) {
            // Keeps selected at no more than one account, redraws the box and then tells the
            // caller; this order lets onPick's redraw see the pick.
            val picked: (Any?) -> Any? = { account ->
                account as Account
                selected.clear(); selected.add(account)
                showPicked(box, account, hint); onPick(account)
            }
            // The picker sheet is built from the copied accounts and this picked callback.
            moduleSheet(title, true, AccountsWalletsPickerSheetAction(accounts, this, selected, title, hint, picked, box)).show()
        }

        /** Fills the picker: a search field over the accounts, the chosen one ticked. */
        @JvmStatic
        fun fillAccountPicker(accounts: List<*>, activity: AccountsWalletsActivity,
                                                            selected: List<*>, title: String, hint: String,
                                                            onPicked: (Any?) -> Any?, box: LinearLayout,
                                                            sheet: LinearLayout, dialog: BottomSheetDialog) = with(activity) {
            // Balances are read once when the picker opens and do not update while it is open.
            val cur = ExpenseStore.currency(this)
            val txns = ExpenseStore.transactions(this)
            // An empty query matches every account, since any name contains the empty string.
            val search = sheetField(getString(R.string.ex_acc_search), InputType.TYPE_CLASS_TEXT)
            val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            // Rebuilds the whole list from the query on each call.
            fun fill() {
                list.removeAllViews()
                val query = search.text()
                // Case-insensitive substring match on the name; anything in the list that is not
                // an Account is skipped.
                accounts.filterIsInstance<Account>().filter { it.name.contains(query, ignoreCase = true) }.forEach { account ->
                    val chosen = selected.any { (it as Account).id == account.id }
                    list.addView(moduleRow(icon = ExUi.accountIcon(account.kind), iconColor = ExUi.accountColor(account.kind),
                        name = account.name, sub = ExUi.accountKindLabel(this, account.kind),
                        value = Money.format(ExpenseStore.balance(this, account, txns), cur),
                        trailing = if (chosen) modulePill("✓", R.color.st_accent) else null,
                        onClick = { AccountsWalletsAccountPickedAction(dialog, onPicked, account).invoke() }),
                        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
                }
            }
            // Every edit to the search text refilters the list at once.
            search.edit.doAfterTextChanged { fill() }
            sheet.addView(search.row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
            sheet.addView(list, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
            // The first fill runs after the views are added, so the sheet opens with every account
            // listed.
            fill()
        }

        @JvmStatic
        fun pickAccount(dialog: BottomSheetDialog,
                                                                                  onPicked: (Any?) -> Any?, account: Account): Any? {
            // The sheet closes before onPicked runs, so the box redraw and any screen redraw
            // happen with the picker gone.
            dialog.dismiss(); return onPicked(account)
        }

        /** Fills the review: amount, both accounts with their balances after, note and time. */
        @JvmStatic
        fun fillReview(activity: AccountsWalletsActivity, from: Account, to: Account, amount: Long, note: String,
                                       timestamp: Long, fee: Long, tags: List<*>, currency: String,
                                       sheet: LinearLayout, dialog: BottomSheetDialog) = with(activity) {
            sheet.addView(TextView(this).apply {
                text = Money.format(amount, currency); textSize = 30f; gravity = Gravity.CENTER
                // A bold monospace face for the amount.
                setTypeface(Typeface.create("monospace", Typeface.BOLD), Typeface.BOLD)
                setTextColor(colorInt(R.color.st_text))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
            // balance() keeps a card's sign the other way round, so the preview asks the store
            // rather than doing the arithmetic here.
            val after = Txn("preview", TxnKind.TRANSFER, amount, currency, ExCategory.OTHER, from.id, to.id, date = 0)
            // The preview entry is only appended to this in-memory list and is not passed to
            // addTxn, so nothing is saved by opening the review.
            val txns = ExpenseStore.transactions(this)
            // The same preview is applied to both accounts, so each shows its balance after this
            // transfer, labelled From or To.
            listOf(getString(R.string.ex_acc_from) to from, getString(R.string.ex_acc_to) to to).forEach { (label, account) ->
                sheet.addView(moduleRow(icon = ExUi.accountIcon(account.kind), iconColor = ExUi.accountColor(account.kind),
                    name = account.name, sub = label,
                    value = Money.format(ExpenseStore.balance(this, account, txns + after), currency),
                    valueSub = getString(R.string.ex_acc_after)), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
            }
            // Shown in the device's time zone with a 24-hour clock.
            val at = Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault())
            val details = addCardless(getString(R.string.ex_acc_when), at.format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm")))
            sheet.addView(details, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
            // An empty note adds no row.
            if (note.isNotEmpty()) sheet.addView(addCardless(getString(R.string.ex_acc_note), note),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            // Confirm writes through confirmTransfer; Cancel only closes the sheet, and the form
            // keeps its input.
            val confirm = AccountsWalletsConfirmTransferAction(this, amount, note, from, to, currency, dialog)
            sheet.addView(sheetAction(getString(R.string.ex_acc_confirm), true) { confirm.invoke() },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(20) })
            sheet.addView(sheetAction(getString(android.R.string.cancel)) { dialog.dismiss() },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }

        /** Writes the transfer, dated now, and shows the accounts with their new balances. */
        @JvmStatic
        fun confirmTransfer(activity: AccountsWalletsActivity, amount: Long, note: String, from: Account,
                                                  to: Account, currency: String, dialog: BottomSheetDialog) = with(activity) {
            // Minutes since midnight: 14:35 gives 14 * 60 + 35 = 875.
            val now = LocalTime.now()
            // The entry is dated from the clock at confirm time, with category OTHER and the note
            // as typed.
            ExpenseStore.addTxn(this, Txn(ExpenseStore.newId(), TxnKind.TRANSFER, amount, currency, ExCategory.OTHER,
                from.id, to.id, note = note, date = LocalDate.now().toEpochDay(), timeMinutes = now.hour * 60 + now.minute))
            dialog.dismiss()
            toast(getString(R.string.ex_acc_transfer_done))
            // The lazy fields outlive redraws, so they are cleared by hand; the chosen accounts
            // are kept.
            amountField.edit.setText(""); noteField.edit.setText("")
            // Switches to the Accounts tab directly, without selectTab's guard, so the redraw
            // always happens.
            tab = 0; render()
        }
    }

    // ---------- shared bits ----------

    /** A section title with a tappable [link] on its right. */
    private fun linkHeader(title: String, link: String, onClick: View.OnClickListener): View = LinearLayout(this).apply {
        // The title takes all the spare width, pushing the link to the right edge.
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(18), 0, 0)
        // Weight 1 with zero width lets the title fill whatever the link leaves.
        addView(TextView(context).apply {
            text = title; setTextAppearance(R.style.Text_STP_SectionLabel)
        }, LinearLayout.LayoutParams(0, -2, 1f))
        // The link is bold, in the accent colour, and calls back through the listener it was
        // given.
        addView(TextView(context).apply {
            text = link; textSize = 13f; isClickable = true
            setTypeface(typeface, Typeface.BOLD); setTextColor(colorInt(R.color.st_accent))
            setPadding(dp(8), dp(4), 0, dp(4))
            setOnClickListener(onClick)
        })
    }

    /** A label and value on one line, for the review sheet. */
    private fun addCardless(label: String, value: String): View = LinearLayout(this).apply {
        // The label takes the spare width and the bold value sits at the right.
        orientation = LinearLayout.HORIZONTAL
        addView(TextView(context).apply { text = label; textSize = 13.5f; setTextColor(colorInt(R.color.st_sub)) },
            LinearLayout.LayoutParams(0, -2, 1f))
        addView(TextView(context).apply {
            text = value; textSize = 13.5f; setTypeface(typeface, Typeface.BOLD); setTextColor(colorInt(R.color.st_text))
        })
    }
}
