package com.norvolio.smarttools.tools

import com.norvolio.smarttools.R
import com.norvolio.smarttools.xp.ExpiryMath
import com.norvolio.smarttools.xp.XCategory
import com.norvolio.smarttools.xp.XItem
import java.time.LocalDate

/**
 * Documents & IDs — Cards and Renewals tabs. A document's number (kept in the item's batch field)
 * shows masked to its last four characters until the person taps reveal, so the screen can be
 * open in company.
 */
class DocumentsIdsActivity : XpCategoryActivity() {

    override val category = XCategory.DOCUMENT
    override val toolTitle: String
        get() = getString(R.string.xp_docs_title)

    override fun emptyIcon(): Int = R.drawable.ic_tool_documents
    override fun emptyTitle(): String = getString(R.string.xp_docs_empty_title)
    override fun emptyBody(): String = getString(R.string.xp_docs_empty_body)

    override val tabLabels: List<String>
        get() = listOf(getString(R.string.xp_docs_cards), getString(R.string.xp_docs_renewals))

    /** Ids of the documents whose number is shown in full; it lives only as long as the screen. */
    private val revealed = mutableSetOf<String>()

    override fun renderPrimary(items: List<XItem>) {
        val today = LocalDate.now()
        val expired = items.count { ExpiryMath.daysLeft(it, today) < 0 }
        val dueSoon = items.count { ExpiryMath.daysLeft(it, today) in 0..30 }
        summaryHero(
            items,
            getString(R.string.xp_docs_tracked),
            listOf(
                getString(R.string.xp_dc_valid) to (items.size - expired - dueSoon).toString(),
                getString(R.string.xp_docs_due_30) to dueSoon.toString(),
                getString(R.string.xp_dc_expired) to expired.toString(),
            ),
            gridByIndex = true,
        )
        listHeader(
            getString(R.string.xp_dc_your_cards), items.size,
            // One switch for all numbers: it reveals them all, or hides them all again.
            middleText = getString(if (revealed.isEmpty()) R.string.xp_dc_reveal else R.string.xp_dc_hide),
            middleClick = {
                if (revealed.isEmpty()) revealed += items.map { it.id } else revealed.clear()
                render()
            },
        )
        val card = addCard(8)
        items.sortedBy { it.expiryDay }.forEach { item ->
            val number = when {
                item.batch.isBlank() -> getString(R.string.xp_dc_no_number)
                item.id in revealed -> item.batch
                else -> mask(item.batch)
            }
            val validity = getString(
                if (ExpiryMath.daysLeft(item, today) < 0) R.string.xp_dc_expired_on else R.string.xp_dc_expires_on,
                item.expiry.format(dfmt),
            )
            card.custom(itemRow(item, today, getString(R.string.xp_dc_number_label, number) + " · " + validity), topDp = 12, bottomDp = 12)
        }
        addInfoCard(R.drawable.ic_info_circle, getString(R.string.xp_dc_mask_note), R.color.st_sub)
        addCta()
    }

    override fun renderSecondary(items: List<XItem>) {
        val today = LocalDate.now()
        itemList(items) {
            val left = ExpiryMath.daysLeft(it, today)
            if (left < 0) getString(R.string.xp_docs_expired_on, it.expiry.format(dfmt))
            else getString(R.string.xp_docs_valid_until, it.expiry.format(dfmt))
        }
        addCta()
    }

    companion object {
        /** All but the last four characters become dots; four or fewer show as they are. */
        fun mask(number: String): String =
            if (number.length <= 4) number else "•".repeat(number.length - 4) + number.takeLast(4)
    }
}
