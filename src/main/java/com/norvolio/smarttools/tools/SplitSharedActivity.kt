/*
 * Shows cost-sharing groups, each a list of members with the amount each has paid, as either a
 * list of all groups or the detail of one open group. The activity keeps the open group's id;
 * every change writes a new copy of the group through ExpenseStore and then calls render, which
 * clears the content column and redraws from stored data. Sheets and dialogs hand their clicks to
 * static companion functions that take the activity as a parameter. Members are addressed by their
 * index in the group's list. Before saving, those functions reread the stored group through
 * latest, so the change lands on the newest copy.
 */
package com.norvolio.smarttools.tools

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ex.ExpenseMath
import com.norvolio.smarttools.ex.ExpenseStore
import com.norvolio.smarttools.ex.Money
import com.norvolio.smarttools.ex.SplitGroup
import com.norvolio.smarttools.ex.SplitMember
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.SheetField
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.ui.moduleSheet
import com.norvolio.smarttools.ui.sheetAction
import com.norvolio.smarttools.ui.sheetField
import com.norvolio.smarttools.ui.sheetLabelled
import com.norvolio.smarttools.ui.sheetMenuRow
import com.norvolio.smarttools.util.dp

/**
 * Split & Shared: groups of people sharing costs. Each member's paid amount is kept; the screen
 * works out each one's fair share, who owes whom (the fewest transfers, largest first) and
 * settles a group up once the money has changed hands.
 */
class SplitSharedActivity : BaseToolActivity() {

    /** The group whose detail is open, or null for the list of groups. */
    private var openGroupId: String? = null
    /**
     * Set once buildContent has run, so an early onResume does not draw into a content column
     * that is not set up yet.
     */
    private var built = false

    /** Enabled only while a group is open, so back there returns to the groups. */
    private val backToGroups = object : OnBackPressedCallback(false) {
        // Clearing the id makes render draw the list, and render then disables this callback, so a
        // second back press leaves the activity as normal.
        override fun handleOnBackPressed() { openGroupId = null; render() }
    }

    override val toolTitle: String get() = getString(R.string.ex_split_title)

    override fun buildContent() {
        // Registered with the activity as lifecycle owner, so the callback is dropped with the
        // activity and needs no manual removal.
        onBackPressedDispatcher.addCallback(this, backToGroups)
        // The flag must be set before the first render so that later onResume calls are allowed to
        // redraw.
        built = true; render()
    }

    /**
     * Redraws on every return to the screen, so data changed elsewhere in the store shows up, but
     * only after buildContent has set up the content column.
     */
    override fun onResume() { super.onResume(); if (built) render() }

    /**
     * Every view is rebuilt from scratch, so no row keeps stale state, but focus and scroll inside
     * the column are lost on each call.
     */
    private fun render() {
        content.removeAllViews()
        // The group is looked up by id in the store on each render rather than kept as an object,
        // so edits saved elsewhere are always picked up.
        val group = openGroupId?.let { id -> ExpenseStore.groups(this).firstOrNull { it.id == id } }
        // A deleted group's detail falls back to the list.
        openGroupId = group?.id
        // System back is caught only while a detail is shown; on the list it falls through to the
        // activity's default handling.
        backToGroups.isEnabled = group != null
        if (group != null) renderDetail(group) else renderGroups()
    }

    private fun currency() = ExpenseStore.currency(this)

    /**
     * Width -1 is match-parent and height -2 is wrap-content; the top margin is converted from dp,
     * so gap(8) gives eight dp of space above the view.
     */
    private fun gap(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top) }

    // ---------- groups ----------

    private fun renderGroups() {
        // An empty store takes the early-return branch, which shows only the empty state and the
        // create button.
        val groups = ExpenseStore.groups(this)
        val cur = currency()
        if (groups.isEmpty()) {
            moduleEmptyState(R.drawable.ic_tool_split, getString(R.string.ex_split_empty_title),
                getString(R.string.ex_split_empty_body))
            // The same new-group button appears in both branches, so a group can be created from
            // the empty state too.
            addPrimaryButton(getString(R.string.ex_split_new_group)).setOnClickListener(RenderGroupsClickListener(this))
            return
        }
        // The count is passed twice: once to choose the plural form and once as the format
        // argument.
        sectionLabel(resources.getQuantityString(R.plurals.ex_split_groups, groups.size, groups.size))
        val card = addCard(8)
        groups.forEach { g ->
            card.custom(moduleRow(icon = R.drawable.ic_tool_split, iconColor = R.color.st_accent, name = g.name,
                sub = resources.getQuantityString(R.plurals.ex_split_members, g.members.size, g.members.size),
                value = Money.format(g.totalMinor, cur)).apply {
                isClickable = true
                // The listener keeps the group from this render; opening it only uses its id, so a
                // stale copy does no harm here.
                setOnClickListener(GroupRowClickListener(this@SplitSharedActivity, g))
            }, 8, 8)
        }
        addPrimaryButton(getString(R.string.ex_split_new_group)).setOnClickListener(RenderGroupsClickListener(this))
        // The current list is handed over as a snapshot; it is not reread while the manage sheet
        // is open.
        addSecondaryButton(getString(R.string.ex_split_manage)) { RenderGroupsItemClickListener(this, groups).onClick(it) }
        // Called after the buttons, so the list of debts across all groups sits below them, with
        // each row tagged by its group.
        renderWhoOwes(groups, cur)
    }

    /** The groups, each a row that opens its rename / delete menu. */
    private fun manageGroups(groups: List<SplitGroup>) {
        // The sheet's content is built by the fill action from the groups passed in, not from a
        // fresh read of the store.
        moduleSheet(getString(R.string.ex_split_manage), fill = ManageGroupsSheetAction(groups, this)).show()
    }

    private fun newGroup() {
        val nameField = sheetField(getString(R.string.ex_split_group_name_hint),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        val membersField = sheetField(getString(R.string.ex_split_members_hint),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        val noteField = sheetField(getString(R.string.ex_split_note_hint),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        // The members field is free text; newGroupConfirm splits it on commas and puts the
        // localized word for "you" first.
        moduleSheet(getString(R.string.ex_split_new_group), true,
            NewGroupSheetAction(this, nameField, membersField, noteField, getString(R.string.ex_split_you))).show()
    }

    private fun groupMenu(group: SplitGroup) {
        // The menu offers rename and delete for this group; each option closes the menu before
        // opening its own sheet or dialog.
        moduleSheet(group.name, fill = GroupMenuSheetAction(this, group)).show()
    }

    private fun renameGroup(group: SplitGroup) {
        val field = sheetField(getString(R.string.ex_split_group_name_hint),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS, group.name)
        // The field is prefilled with the current name, so saving without edits writes the same
        // name back.
        moduleSheet(getString(R.string.ex_split_rename), fill = RenameGroupSheetAction(field, this, group)).show()
    }

    private fun confirmDeleteGroup(group: SplitGroup) {
        // Deletion takes effect only from the positive button; cancel passes a null listener, so
        // the dialog just closes.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.ex_split_delete_title, group.name))
            .setMessage(getString(R.string.ex_split_delete_msg))
            .setPositiveButton(getString(R.string.ex_goals_delete), ConfirmDeleteGroupListener(this, group))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // ---------- one group ----------

    private fun renderDetail(group: SplitGroup) {
        val cur = currency()
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                // The leading angle mark acts as a back arrow, and this label does the same thing
                // as the system back button.
                text = "‹  " + getString(R.string.ex_split_all_groups)
                textSize = 14f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(colorInt(R.color.st_accent))
                setPadding(0, dp(6), dp(12), dp(6))
                isClickable = true
                setOnClickListener(RenderGroupsBackClickListener(this@SplitSharedActivity))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(TextView(context).apply {
                text = "⋯"; textSize = 22f; gravity = Gravity.CENTER
                contentDescription = getString(R.string.ex_split_group_menu)
                setTextColor(colorInt(R.color.st_text))
                setPadding(dp(12), 0, dp(4), 0)
                isClickable = true
                setOnClickListener(SplitSharedGroupMenuClickListener(this@SplitSharedActivity, group))
            })
        }, LinearLayout.LayoutParams(-1, -2))

        // The shares are indexed like group.members, so shares[i] is the fair share shown for
        // member i.
        val shares = ExpenseMath.evenSplit(group.totalMinor, group.members.size)
        // The hero shows group.perHeadMinor, not a value taken from the shares computed above.
        addHero(8).set(group.name, Money.format(group.totalMinor, cur), null,
            getString(R.string.ex_split_share_each, Money.format(group.perHeadMinor, cur)))

        sectionLabel(resources.getQuantityString(R.plurals.ex_split_members, group.members.size, group.members.size))
        if (group.members.isNotEmpty()) {
            val card = addCard(8)
            // The balances line up with members by index: a positive value means the member is
            // owed money, a negative one means they owe.
            val balances = ExpenseMath.settlement(group.members.map { it.paidMinor })
            group.members.forEachIndexed { i, m ->
                val balance = balances[i]
                // The glyph is the first character of the name in upper case; names are never
                // empty here because both add paths reject blanks.
                card.custom(moduleRow(icon = R.drawable.ic_tool_split, iconColor = R.color.st_accent,
                    glyph = m.name.take(1).uppercase(), name = m.name,
                    sub = getString(R.string.ex_split_paid, Money.format(m.paidMinor, cur), Money.format(shares[i], cur)),
                    value = when {
                        // Example: a balance of 1500 shows as "gets" 1500, and a balance of -1500
                        // shows as "owes" 1500, with the sign flipped for display.
                        balance > 0 -> getString(R.string.ex_split_gets, Money.format(balance, cur))
                        balance < 0 -> getString(R.string.ex_split_owes, Money.format(-balance, cur))
                        else -> getString(R.string.ex_split_even)
                    },
                    valueColor = when { balance > 0 -> R.color.st_good; balance < 0 -> R.color.st_danger; else -> R.color.st_sub }).apply {
                    isClickable = true
                    // The row passes its index i, which the member menu and its edits use to find
                    // this member in the stored group.
                    setOnClickListener(MemberRowClickListener(this@SplitSharedActivity, group, i, m))
                }, 8, 8)
            }
        }
        addSecondaryButton("+  " + getString(R.string.ex_split_add_member)) {
            // The group captured here may be old; the add-member path replaces it with latest
            // before opening the sheet.
            SplitSharedAddMemberClickListener(this, group).onClick(it)
        }

        // The list holds just this group, so the debt rows carry no group subtitle; the settle
        // button appears only when something is owed.
        if (renderWhoOwes(listOf(group), cur))
            addPrimaryButton(getString(R.string.ex_split_settle)).setOnClickListener(RenderWhoOwesClickListener(this))

        // The note saves when the field loses focus or on its own button.
        val note = sheetField(getString(R.string.ex_split_note_hint),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE, group.note)
        // Losing focus saves the note without a redraw; the explicit button below saves too and
        // also shows a toast.
        note.edit.onFocusChangeListener = RenderDetailFocusListener(note, group, this)
        content.addView(sheetLabelled(getString(R.string.ex_split_note), note.row), gap(18))
        // The lambda passes this sheet's own field and the group from this render; saveNote
        // rereads the latest group before writing.
        content.addView(sheetAction(getString(R.string.ex_split_save_note)) { RenderDetailAction(note, group, this).invoke() }, gap(8))
    }

    /**
     * Lists who pays whom, largest transfer first, across [groups]; returns whether anything is
     * owed.
     */
    private fun renderWhoOwes(groups: List<SplitGroup>, cur: String): Boolean {
        // Transfers from every group are merged into one list and then ordered by the comparator,
        // so rows from different groups can mix.
        val debts = groups.flatMap { settleTransfers(it) }.sortedWith(SplitSharedActivityRenderWhoOwesComparator<Any>())
        // When nothing is owed, no heading or card is added, and the false result tells
        // renderDetail to hide the settle button.
        if (debts.isEmpty()) return false
        sectionLabel(getString(R.string.ex_split_who_owes))
        val card = addCard(8)
        debts.forEach { d ->
            card.custom(moduleRow(icon = R.drawable.ic_arrow_up, iconColor = R.color.st_warn,
                name = getString(R.string.ex_split_pays, d.from, d.to),
                sub = if (groups.size > 1) d.group else null, value = Money.format(d.amount, cur)), 8, 8)
        }
        return true
    }

    private fun memberMenu(group: SplitGroup, index: Int, member: SplitMember) {
        // The member and index come from the render that drew the row; the edit and delete paths
        // check them against stored data.
        moduleSheet(member.name, fill = MemberMenuSheetAction(this, member, group, index)).show()
    }

    private fun editMemberPaid(group: SplitGroup, index: Int, member: SplitMember) {
        val cur = currency()
        val field = sheetField(getString(R.string.ex_split_amount_hint),
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, Money.toPlainDecimal(member.paidMinor, cur))
        moduleSheet(getString(R.string.ex_split_edit_paid, member.name),
            fill = SplitSharedEditPaidSheetAction(this, field, cur, group, index, member)).show()
    }

    private fun addMember(group: SplitGroup) {
        val nameField = sheetField(getString(R.string.ex_split_member_name_hint),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        val amountField = sheetField(getString(R.string.ex_split_amount_hint),
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        // The currency is read once, when the sheet opens, and the same value is used to parse the
        // amount on confirm.
        moduleSheet(getString(R.string.ex_split_add_member), fill = AddMemberSheetAction(this, nameField, amountField, group, currency())).show()
    }

    /** The stored copy of [group], so a sheet opened on an older copy saves onto the latest. */
    private fun latest(group: SplitGroup): SplitGroup = ExpenseStore.groups(this).firstOrNull { it.id == group.id } ?: group

    /** Parses a paid amount: blank is nothing paid, anything else must be a number of zero or more. */
    private fun paidAmount(field: SheetField, cur: String): Long? {
        // A blank field counts as zero paid, so a member can be added without entering an amount.
        if (field.text().isEmpty()) return 0L
        // A null result means the text could not be parsed or was negative; callers then show a
        // toast and keep the sheet open.
        return Money.parse(field.text(), cur)?.takeIf { it >= 0L }
    }

    /**
     * The handlers are static functions that take the activity explicitly; because they sit inside
     * the class they can still reach its private members and openGroupId.
     */
    companion object {
        /**
         * The transfers that even out [group]: each member's balance against a fair share
         * (ExpenseMath.settlement), then the largest debtor pays the largest creditor, again and
         * again, so there are never more transfers than members less one.
         */
        fun settleTransfers(group: SplitGroup): List<SplitSharedActivityRenderWhoOwesDebt> {
            // Members with a zero balance appear in neither list and so never show up in a
            // transfer.
            val balances = ExpenseMath.settlement(group.members.map { it.paidMinor })
            val creditors = group.members.indices.filter { balances[it] > 0 }
                .map { group.members[it].name to balances[it] }.sortedByDescending { it.second }.toMutableList()
            val debtors = group.members.indices.filter { balances[it] < 0 }
                .map { group.members[it].name to -balances[it] }.sortedByDescending { it.second }.toMutableList()
            val transfers = mutableListOf<SplitSharedActivityRenderWhoOwesDebt>()
            // c and d are cursors into the creditor and debtor lists; each advances only when its
            // current entry has been paid off in full.
            var c = 0; var d = 0
            while (c < creditors.size && d < debtors.size) {
                // Each step moves the smaller of the two outstanding amounts. For balances +60,
                // -30, -30: B pays A 30, A has 30 left and d moves on; C pays A 30, and both
                // cursors move.
                val amount = minOf(creditors[c].second, debtors[d].second)
                // The debt is recorded as debtor to creditor, tagged with the group name for the
                // all-groups list.
                transfers += SplitSharedActivityRenderWhoOwesDebt(debtors[d].first, creditors[c].first, amount, group.name)
                creditors[c] = creditors[c].first to creditors[c].second - amount
                debtors[d] = debtors[d].first to debtors[d].second - amount
                // Because the amount is the smaller of the two, at least one side reaches zero on
                // each pass, so at least one cursor moves and the loop ends.
                if (creditors[c].second == 0L) c++
                if (debtors[d].second == 0L) d++
            }
            // The loop stops as soon as either list is used up, so the transfers come out in the
            // order of the two sorted lists.
            return transfers
        }

        // ----- groups list -----

        @JvmStatic
        fun renderGroupsClick(activity: SplitSharedActivity, view: View) = activity.newGroup()

        /**
         * The groups are the snapshot taken at render time, passed on unchanged to the manage
         * sheet.
         */
        @JvmStatic
        fun renderGroupsItemClick(activity: SplitSharedActivity, groups: List<SplitGroup>, view: View) = activity.manageGroups(groups)

        @JvmStatic
        fun groupRowClick(activity: SplitSharedActivity, group: SplitGroup, view: View) {
            // Only the id is stored; render looks the group up again and shows the list if it has
            // gone.
            activity.openGroupId = group.id; activity.render()
        }

        @JvmStatic
        fun renderGroupsBackClick(activity: SplitSharedActivity, view: View) {
            // Clearing the id has the same effect as the system back callback.
            activity.openGroupId = null; activity.render()
        }

        /**
         * When the sheet or dialog is null, nothing is added and the sheet stays empty.
         */
        @JvmStatic
        fun manageGroupsSheet(groups: List<SplitGroup>, activity: SplitSharedActivity, sheet: LinearLayout?, dialog: BottomSheetDialog?) {
            if (sheet == null || dialog == null) return
            with(activity) {
                groups.forEach { g ->
                    sheet.addView(sheetMenuRow(R.drawable.ic_tool_split, g.name) { ManageGroupsPickAction(dialog, this, g).invoke() }, gap(8))
                }
                // Done closes the sheet and redraws, so renames or deletes made from the group
                // menus show up on the list.
                sheet.addView(sheetAction(getString(R.string.ex_split_done)) { ManageGroupsCloseAction(dialog, this).invoke() }, gap(16))
            }
        }

        @JvmStatic
        fun manageGroupsPick(dialog: BottomSheetDialog, activity: SplitSharedActivity, group: SplitGroup) {
            // The sheet is dismissed first, so only one bottom sheet is showing when the group
            // menu opens.
            dialog.dismiss(); activity.groupMenu(group)
        }

        @JvmStatic
        fun manageGroupsClose(dialog: BottomSheetDialog, activity: SplitSharedActivity) {
            // The redraw reflects changes saved while the manage sheet was open.
            dialog.dismiss(); activity.render()
        }

        @JvmStatic
        fun newGroupSheet(activity: SplitSharedActivity, nameField: SheetField, membersField: SheetField, noteField: SheetField,
                          you: String, sheet: LinearLayout?, dialog: BottomSheetDialog?) {
            // When the sheet or dialog is null, nothing is added.
            if (sheet == null || dialog == null) return
            with(activity) {
                sheet.addView(sheetLabelled(getString(R.string.ex_split_group_name), nameField.row), gap(6))
                // The label is formatted with the word for "you", since that member is always
                // added and need not be typed.
                sheet.addView(sheetLabelled(getString(R.string.ex_split_members_label, you), membersField.row), gap(14))
                sheet.addView(sheetLabelled(getString(R.string.ex_split_note), noteField.row), gap(14))
                // The action runs with the fields captured at sheet creation; validation happens
                // only when it is pressed.
                sheet.addView(sheetAction(getString(R.string.ex_split_create), true) {
                    NewGroupConfirmAction(nameField, membersField, this, noteField, you, dialog).invoke()
                }, gap(20))
            }
        }

        /**
         * Creates the group with [you] first and the names given (comma separated, a name only
         * once whatever its case), then opens it.
         */
        @JvmStatic
        fun newGroupConfirm(nameField: SheetField, membersField: SheetField, activity: SplitSharedActivity, noteField: SheetField,
                            you: String, dialog: BottomSheetDialog) {
            // An empty name shows a toast and returns before dismiss, so the sheet stays open with
            // what was typed.
            val name = nameField.text()
            if (name.isEmpty()) { activity.toast(activity.getString(R.string.ex_split_need_group_name)); return }
            // Example: you "You" and members "Ann, bob, , ann, you" trim and drop blanks to You,
            // Ann, bob, ann, you; distinctBy lowercase keeps the first of each, giving You, Ann,
            // bob.
            val names = (listOf(you) + membersField.text().split(',').map { it.trim() }.filter { it.isNotEmpty() })
                .distinctBy { it.lowercase() }
            // Every member starts with zero paid, and the note is saved as typed, which may be
            // blank.
            val group = SplitGroup(ExpenseStore.newId(), name, names.map { SplitMember(it, 0L) }, noteField.text())
            ExpenseStore.addGroup(activity, group)
            dialog.dismiss()
            // The new group opens straight away, because its id is set before render runs.
            activity.openGroupId = group.id; activity.render()
        }

        // ----- group menu -----

        @JvmStatic
        fun groupMenuClick(activity: SplitSharedActivity, group: SplitGroup, view: View) =
            activity.groupMenu(activity.latest(group))

        /**
         * The group is the one passed from the menu click; the rename path rereads the stored copy
         * before it saves.
         */
        @JvmStatic
        fun groupMenuSheet(activity: SplitSharedActivity, group: SplitGroup, sheet: LinearLayout?, dialog: BottomSheetDialog?) {
            // When the sheet or dialog is null, nothing is added.
            if (sheet == null || dialog == null) return
            with(activity) {
                sheet.addView(sheetMenuRow(R.drawable.ic_note, getString(R.string.ex_split_rename)) {
                    GroupMenuOneAction(dialog, this, group).invoke() }, gap(8))
                // The trash row passes true, which the shared helper uses to mark the destructive
                // option.
                sheet.addView(sheetMenuRow(R.drawable.ic_trash, getString(R.string.ex_goals_delete), true) {
                    GroupMenuTwoAction(dialog, this, group).invoke() }, gap(8))
            }
        }

        @JvmStatic
        fun groupMenuOne(dialog: BottomSheetDialog, activity: SplitSharedActivity, group: SplitGroup) {
            // The menu is closed before the rename sheet opens, so the two sheets never stack.
            dialog.dismiss(); activity.renameGroup(group)
        }

        @JvmStatic
        fun groupMenuTwo(dialog: BottomSheetDialog, activity: SplitSharedActivity, group: SplitGroup) {
            // Dismissing first leaves only the confirmation dialog on screen.
            dialog.dismiss(); activity.confirmDeleteGroup(group)
        }

        @JvmStatic
        fun renameGroupSheet(field: SheetField, activity: SplitSharedActivity, group: SplitGroup, sheet: LinearLayout?, dialog: BottomSheetDialog?) {
            // When the sheet or dialog is null, nothing is added.
            if (sheet == null || dialog == null) return
            with(activity) {
                sheet.addView(sheetLabelled(getString(R.string.ex_split_group_name), field.row), gap(6))
                sheet.addView(sheetAction(getString(R.string.ex_add_save), true) {
                    RenameGroupConfirmAction(field, this, group, dialog).invoke() }, gap(20))
            }
        }

        @JvmStatic
        fun renameGroupConfirm(field: SheetField, activity: SplitSharedActivity, group: SplitGroup, dialog: BottomSheetDialog) {
            // An empty name shows a toast and returns without dismissing, so the user can correct
            // it.
            val name = field.text()
            if (name.isEmpty()) { activity.toast(activity.getString(R.string.ex_split_need_group_name)); return }
            // Only the name is replaced, on the stored copy, so members or notes changed after the
            // sheet opened are kept.
            ExpenseStore.updateGroup(activity, activity.latest(group).copy(name = name))
            dialog.dismiss(); activity.render()
        }

        /** Deletes the group; its open detail closes with it. */
        @JvmStatic
        fun confirmDeleteGroupClick(activity: SplitSharedActivity, group: SplitGroup, dialog: DialogInterface, which: Int) {
            // The delete is by id, so a stale group object still deletes the right entry.
            ExpenseStore.deleteGroup(activity, group.id)
            // The id is cleared only when the deleted group is the one open; deleting from the
            // list leaves the view unchanged.
            if (activity.openGroupId == group.id) activity.openGroupId = null
            activity.render()
        }

        // ----- members -----

        @JvmStatic
        fun addMemberClick(activity: SplitSharedActivity, group: SplitGroup, view: View) =
            activity.addMember(activity.latest(group))

        @JvmStatic
        fun addMemberSheet(activity: SplitSharedActivity, nameField: SheetField, amountField: SheetField, group: SplitGroup,
                           currency: String, sheet: LinearLayout?, dialog: BottomSheetDialog?) {
            // When the sheet or dialog is null, nothing is added.
            if (sheet == null || dialog == null) return
            with(activity) {
                sheet.addView(sheetLabelled(getString(R.string.ex_split_member_name), nameField.row), gap(6))
                sheet.addView(sheetLabelled(getString(R.string.ex_split_paid_so_far), amountField.row), gap(14))
                sheet.addView(sheetAction(getString(R.string.ex_split_add_confirm), true) {
                    // The currency passed in is the one read when the sheet opened.
                    AddMemberConfirmAction(nameField, this, group, amountField, currency, dialog).invoke() }, gap(20))
            }
        }

        /** Adds a member: a name the group does not have yet (whatever its case), and what they paid. */
        @JvmStatic
        fun addMemberConfirm(nameField: SheetField, activity: SplitSharedActivity, group: SplitGroup, amountField: SheetField,
                             currency: String, dialog: BottomSheetDialog) {
            val name = nameField.text()
            // Each failed check shows a toast and returns before dismiss, so the sheet stays open
            // with its input.
            if (name.isEmpty()) { activity.toast(activity.getString(R.string.ex_split_need_member_name)); return }
            val current = activity.latest(group)
            // Duplicates are checked against the stored group, not the copy the sheet opened with,
            // and letter case is ignored.
            if (current.members.any { it.name.equals(name, ignoreCase = true) }) {
                activity.toast(activity.getString(R.string.ex_split_member_exists, name)); return
            }
            val paid = activity.paidAmount(amountField, currency)
                ?: run { activity.toast(activity.getString(R.string.ex_split_bad_amount)); return }
            // The new member is appended at the end, so the indices of existing members, and of
            // rows already drawn, do not change.
            ExpenseStore.updateGroup(activity, current.copy(members = current.members + SplitMember(name, paid)))
            dialog.dismiss(); activity.render()
        }

        @JvmStatic
        fun memberRowClick(activity: SplitSharedActivity, group: SplitGroup, index: Int, member: SplitMember, view: View) =
            activity.memberMenu(group, index, member)

        @JvmStatic
        fun memberMenuSheet(activity: SplitSharedActivity, member: SplitMember, group: SplitGroup, index: Int,
                            sheet: LinearLayout?, dialog: BottomSheetDialog?) {
            // When the sheet or dialog is null, nothing is added.
            if (sheet == null || dialog == null) return
            with(activity) {
                sheet.addView(sheetMenuRow(R.drawable.ic_note, getString(R.string.ex_split_edit_paid, member.name)) {
                    MemberMenuEditAction(dialog, group, this, index).invoke() }, gap(8))
                sheet.addView(sheetMenuRow(R.drawable.ic_trash, getString(R.string.ex_split_remove_member), true) {
                    MemberMenuDeleteAction(dialog, this, group, index).invoke() }, gap(8))
            }
        }

        @JvmStatic
        fun memberMenuEdit(dialog: BottomSheetDialog, group: SplitGroup, activity: SplitSharedActivity, index: Int) {
            dialog.dismiss()
            // The index is checked against the group the menu was opened with; if it is out of
            // range, the sheet closes and nothing opens.
            val member = group.members.getOrNull(index) ?: return
            activity.editMemberPaid(group, index, member)
        }

        @JvmStatic
        fun memberMenuDelete(dialog: BottomSheetDialog, activity: SplitSharedActivity, group: SplitGroup, index: Int) {
            dialog.dismiss()
            // The index is checked against the stored group; if the member is gone, nothing is
            // saved, but the menu is still closed.
            val current = activity.latest(group)
            if (index !in current.members.indices) return
            // Removal is by position, so every member after the removed one moves down by one
            // index.
            ExpenseStore.updateGroup(activity, current.copy(members = current.members.filterIndexed { i, _ -> i != index }))
            activity.render()
        }

        @JvmStatic
        fun editMemberPaidSheet(activity: SplitSharedActivity, field: SheetField, currency: String, group: SplitGroup,
                                        index: Int, member: SplitMember, sheet: LinearLayout, dialog: BottomSheetDialog) = with(activity) {
            sheet.addView(sheetLabelled(getString(R.string.ex_split_paid_so_far), field.row), gap(6))
            sheet.addView(sheetAction(getString(R.string.ex_add_save), true) {
                EditMemberPaidAction(field, currency, group, this, dialog, index, member).invoke() }, gap(20))
        }

        @JvmStatic
        fun editMemberPaidConfirm(field: SheetField, currency: String, group: SplitGroup, activity: SplitSharedActivity,
                                  dialog: BottomSheetDialog, index: Int, member: SplitMember) {
            // The amount is parsed first; a bad amount shows a toast and keeps the sheet open
            // before any store read.
            val paid = activity.paidAmount(field, currency)
                ?: run { activity.toast(activity.getString(R.string.ex_split_bad_amount)); return }
            val current = activity.latest(group)
            // If the index no longer exists in the stored group, the sheet closes without saving
            // anything.
            if (index !in current.members.indices) { dialog.dismiss(); return }
            // Only the entry at index is replaced, and its name comes from the member captured
            // when the menu opened.
            ExpenseStore.updateGroup(activity, current.copy(members = current.members.mapIndexed { i, m ->
                if (i == index) member.copy(paidMinor = paid) else m }))
            dialog.dismiss(); activity.render()
        }

        // ----- settle up and note -----

        /**
         * Settles the open group once the transfers are made: everyone's paid amount becomes their
         * fair share, so nobody owes anything and the total stays.
         */
        @JvmStatic
        fun renderWhoOwesClick(activity: SplitSharedActivity, view: View) {
            // The group is taken from the store by the open id, so the button acts on current data
            // and does nothing when no group is open.
            val id = activity.openGroupId ?: return
            val group = ExpenseStore.groups(activity).firstOrNull { it.id == id } ?: return
            val shares = ExpenseMath.evenSplit(group.totalMinor, group.members.size)
            // Each member's paid amount is set to the share at the same index, so every balance
            // from settlement comes out even afterwards.
            ExpenseStore.updateGroup(activity, group.copy(members = group.members.mapIndexed { i, m -> m.copy(paidMinor = shares[i]) }))
            activity.toast(activity.getString(R.string.ex_split_settled, group.name))
            activity.render()
        }

        @JvmStatic
        fun renderDetailAction(field: SheetField, group: SplitGroup, activity: SplitSharedActivity) {
            // The explicit save writes only if the text changed, but it always shows the saved
            // toast.
            saveNote(field, group, activity)
            activity.toast(activity.getString(R.string.ex_split_note_saved))
        }

        @JvmStatic
        fun renderDetailFocus(field: SheetField, group: SplitGroup, activity: SplitSharedActivity, view: View, hasFocus: Boolean) {
            // Saves only when focus leaves the field; gaining focus does nothing.
            if (!hasFocus) saveNote(field, group, activity)
        }

        /** Stores the note without redrawing, so typing elsewhere on the screen is not disturbed. */
        private fun saveNote(field: SheetField, group: SplitGroup, activity: SplitSharedActivity) {
            val current = activity.latest(group)
            // The write happens only when the text differs from the stored note, so repeated focus
            // changes do not trigger store writes.
            if (current.note != field.text()) ExpenseStore.updateGroup(activity, current.copy(note = field.text()))
        }
    }
}
