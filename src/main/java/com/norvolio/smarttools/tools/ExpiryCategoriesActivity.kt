package com.norvolio.smarttools.tools

import android.content.Intent
import android.widget.LinearLayout
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.moduleEmptyState
import com.norvolio.smarttools.ui.moduleGroupHeader
import com.norvolio.smarttools.ui.modulePill
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.xp.ExpiryMath
import com.norvolio.smarttools.xp.ExpiryStore
import com.norvolio.smarttools.xp.XCategory
import com.norvolio.smarttools.xp.XpUi
import java.time.LocalDate

/**
 * Every active item, grouped by category in the categories' own order, nearest expiry first
 * within a group. Cosmetics has no screen of its own, so this is where it is seen; each row opens
 * the item's detail sheet.
 */
class ExpiryCategoriesActivity : BaseToolActivity() {

    override val toolTitle: String
        get() = getString(R.string.xp_cats_title)

    /** Set once the screen has left the foreground, so the first onResume does not draw twice. */
    private var returning = false

    override fun buildContent() = render()

    override fun onPause() {
        super.onPause()
        returning = true
    }

    override fun onResume() {
        super.onResume()
        if (returning) render()
    }

    private fun render() {
        content.removeAllViews()
        val today = LocalDate.now()
        val groups = ExpiryStore.active(this).groupBy { it.category }
        if (groups.isEmpty()) {
            moduleEmptyState(R.drawable.ic_tool_categories, getString(R.string.xp_cats_empty_title), getString(R.string.xp_cats_empty_body))
            addPrimaryButton(getString(R.string.xp_es_add)).setOnClickListener {
                startActivity(Intent(this, AddExpiryItemActivity::class.java))
            }
            return
        }
        sectionLabel(getString(R.string.xp_cats_groups))
        XCategory.entries.forEach { category ->
            val items = groups[category].orEmpty()
            content.addView(
                moduleGroupHeader(XpUi.categoryLabel(this, category), items.size),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) },
            )
            val card = addCard(6)
            if (items.isEmpty()) {
                card.row(getString(R.string.xp_cats_group_empty), "")
                return@forEach
            }
            items.sortedBy { it.expiryDay }.forEach { item ->
                val left = ExpiryMath.daysLeft(item, today)
                val tone = ExpiryMath.tone(left)
                card.custom(moduleRow(
                    icon = XpUi.categoryIcon(category),
                    iconColor = XpUi.rowColor(item, tone),
                    name = item.name,
                    sub = resources.getQuantityString(R.plurals.xp_cats_items, item.quantity, item.quantity),
                    trailing = modulePill(XpUi.dayPill(this, left), XpUi.toneColor(tone)),
                    onClick = { showExpiryItemDetail(item) { render() } },
                ), topDp = 12, bottomDp = 12)
            }
        }
    }
}
