package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R

/** A checklist persisted under its own store key. */
class ShoppingListActivity : ChecklistActivity() {
    /**
     * Items are read and written under this key.
     */
    override val storeKey = "shopping_items"
    override val toolTitle: String
        get() = getString(R.string.shop_title)
    override val entryHint: String
        get() = getString(R.string.shop_hint)
}
