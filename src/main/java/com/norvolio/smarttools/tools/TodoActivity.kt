package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R

/**
 * A plain to-do checklist. Stores under its own key and uses its own copy,
 * sharing the checklist logic with ChecklistActivity.
 */
class TodoActivity : ChecklistActivity() {
    /**
     * A distinct key keeps to-do items apart from other checklists' saved items.
     */
    override val storeKey = "todo_items"
    override val toolTitle: String get() = getString(R.string.todo_title)
    override val entryHint: String get() = getString(R.string.todo_hint)
}
