package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.moduleRow
import com.norvolio.smarttools.xp.ExpiryMath
import com.norvolio.smarttools.xp.ExpiryStore
import com.norvolio.smarttools.xp.XCategory
import com.norvolio.smarttools.xp.XItem
import com.norvolio.smarttools.xp.XOutcome
import com.norvolio.smarttools.xp.XpUi
import java.time.LocalDate

/**
 * Medicine cabinet — Cabinet and Disposal tabs. Expired medicines are gathered on the disposal
 * tab, each with a dispose button that archives it as disposed, under the disposal advice and
 * the disclaimer that this is no medical advice.
 */
class MedicineCabinetActivity : XpCategoryActivity() {

    override val category = XCategory.MEDICINE
    override val toolTitle: String
        get() = getString(R.string.xp_med_title)

    override fun emptyIcon(): Int = R.drawable.ic_tool_medicine
    override fun emptyTitle(): String = getString(R.string.xp_med_empty_title)
    override fun emptyBody(): String = getString(R.string.xp_med_empty_body)

    override val tabLabels: List<String>
        get() = listOf(getString(R.string.xp_med_cabinet), getString(R.string.xp_med_disposal))

    override fun renderPrimary(items: List<XItem>) {
        val today = LocalDate.now()
        val expired = items.count { ExpiryMath.daysLeft(it, today) < 0 }
        summaryHero(
            items,
            getString(R.string.xp_med_tracked),
            listOf(getString(R.string.xp_med_needs_disposal) to expired.toString()),
            gridByIndex = false,
        )
        itemList(items) {
            listOfNotNull(
                it.batch.takeIf { b -> b.isNotBlank() }?.let { b -> getString(R.string.xp_med_batch, b) },
                XpUi.dayPill(this, ExpiryMath.daysLeft(it, today)),
            ).joinToString(" · ")
        }
        addCta()
    }

    override fun renderSecondary(items: List<XItem>) {
        val today = LocalDate.now()
        val expired = items.filter { ExpiryMath.daysLeft(it, today) < 0 }.sortedBy { it.expiryDay }
        if (expired.isEmpty()) {
            addInfoCard(R.drawable.ic_check_circle, getString(R.string.xp_med_none_expired), R.color.st_good)
        } else {
            listHeader(resources.getQuantityString(R.plurals.xp_med_expired_count, expired.size, expired.size), expired.size)
            val card = addCard(8)
            expired.forEach { item ->
                card.custom(moduleRow(
                    icon = R.drawable.ic_tool_medicine,
                    iconColor = R.color.st_danger,
                    name = item.name,
                    sub = getString(R.string.xp_med_expired_ago, -ExpiryMath.daysLeft(item, today)),
                    value = getString(R.string.xp_med_dispose),
                    valueColor = R.color.st_danger,
                    onClick = {
                        ExpiryStore.archive(this, item.id, XOutcome.DISPOSED, today)
                        toast(getString(R.string.xp_med_marked_disposed, item.name))
                        render()
                    },
                ), topDp = 12, bottomDp = 12)
            }
        }
        noteCard(R.drawable.ic_trash, R.color.st_warn, getString(R.string.xp_med_disposal), getString(R.string.xp_med_disposal_advice))
        addInfoCard(R.drawable.ic_info_circle, getString(R.string.xp_med_disclaimer), R.color.st_sub)
        addCta()
    }
}
