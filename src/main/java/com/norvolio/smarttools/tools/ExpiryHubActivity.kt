package com.norvolio.smarttools.tools

import android.content.Intent
import com.norvolio.smarttools.R
import com.norvolio.smarttools.xp.ExpiryMath
import com.norvolio.smarttools.xp.ExpiryStore
import com.norvolio.smarttools.xp.XCategory
import com.norvolio.smarttools.xp.expiryAtAGlance
import com.norvolio.smarttools.xp.expiryOverviewHero
import java.time.LocalDate

/**
 * Hub for the Expiry module: grouped navigation plus a live "At a Glance" summary and
 * count badges (per-category counts, items expiring soon, archived items) in `badgeFor`.
 */
class ExpiryHubActivity : ModuleHubActivity() {

    override val toolTitle: String get() = getString(R.string.xp_hub_title)
    override val primary = HubItem("Add Expiry Item", "ic_tool_add_item", AddExpiryItemActivity::class.java, R.string.xp_hub_cap_add, R.color.st_rec_1)
    override val secondary: HubItem? = HubItem("Expiring Soon", "ic_tool_expiring_soon", ExpiringSoonActivity::class.java, R.string.xp_hub_cap_soon, R.color.st_rec_3)

    override fun renderAfterPrimary() {
        // "At a Glance" strip (reads ExpiryStore). Filter taps deep-link to the matching filtered dashboard.
        expiryAtAGlance(this,
            onOpenSoon = { startActivity(Intent(this, ExpiringSoonActivity::class.java)) },
            onOpenAll = { actIf -> openDashboard(actIf) })

        // Alerts are switched off while there are active items: warn and link to the reminder rules.
        if (ExpiryStore.active(this).isNotEmpty() && !ExpiryStore.alertsEnabled(this)) {
            addInfoCard(R.drawable.ic_alert_triangle, getString(R.string.xp_hub_alerts_off), R.color.st_warn)
            addSecondaryButton(getString(R.string.xp_rules_title)) { startActivity(Intent(this, ReminderRulesActivity::class.java)) }
        }
    }

    override fun renderHeader() {
        // Overview header, shown once the user has items. Filter taps deep-link to the matching filtered dashboard.
        if (ExpiryStore.active(this).isEmpty()) return
        // Like the At a Glance strip, the soon tap here opens the Expiring Soon screen.
        expiryOverviewHero(this,
            onOpenSoon = { startActivity(Intent(this, ExpiringSoonActivity::class.java)) },
            onOpenAll = { actIf -> openDashboard(actIf) })
    }

    private fun openDashboard(actIf: ExpiryMath.Filter) {
        // The filter travels as the enum constant's name string, so renaming a Filter constant
        // changes the value sent under "filter".
        startActivity(Intent(this, ExpiryDashboardActivity::class.java).putExtra("filter", actIf.name))
    }

    /**
     * The first HubItem argument is also the key badgeFor matches on, so renaming a tile here
     * needs the same change in badgeFor.
     */
    override val groups = listOf(
        HubGroup(R.string.xp_hub_group_things, listOf(
            HubItem("Food & Pantry", "ic_tool_pantry", FoodPantryActivity::class.java, R.string.xp_hub_cap_food, R.color.st_rec_6),
            HubItem("Medicine Cabinet", "ic_tool_medicine", MedicineCabinetActivity::class.java, R.string.xp_hub_cap_medicine, R.color.st_rec_5),
            HubItem("Documents & IDs", "ic_tool_documents", DocumentsIdsActivity::class.java, R.string.xp_hub_cap_docs, R.color.st_rec_7),
            HubItem("Warranty Tracker", "ic_tool_warranty", WarrantyTrackerActivity::class.java, R.string.xp_hub_cap_warranty, R.color.st_rec_8),
            HubItem("Subscription Renewals", "ic_tool_subscriptions", SubscriptionRenewalsActivity::class.java, R.string.xp_hub_cap_subs, R.color.st_rec_2)
        )),
        HubGroup(R.string.xp_hub_group_overview, listOf(
            HubItem("Expiry Dashboard", "ic_tool_expiry_dashboard", ExpiryDashboardActivity::class.java, R.string.xp_hub_cap_dash, R.color.st_rec_1),
            HubItem("Expiry Categories", "ic_tool_categories", ExpiryCategoriesActivity::class.java, R.string.xp_hub_cap_cats, R.color.st_rec_4),
            HubItem("Archive & Waste", "ic_tool_archive", ArchiveWasteActivity::class.java, R.string.xp_hub_cap_archive, R.color.st_rec_3)
        )),
        HubGroup(R.string.xp_hub_group_more, listOf(
            HubItem("Reminder Rules", "ic_tool_reminder_rules", ReminderRulesActivity::class.java, R.string.xp_hub_cap_rules, R.color.st_rec_5),
            HubItem("Backup & Sharing", "ic_tool_backup_sharing", BackupSharingActivity::class.java, R.string.xp_hub_cap_backup, R.color.st_rec_6)
        ))
    )

    /**
     * Each call loads the active list, and the archived list for Archive & Waste, afresh. Nothing
     * is cached between tiles.
     */
    override fun badgeFor(item: HubItem): String? {
        val all = ExpiryStore.active(this)
        // Taken once so every item in this call is measured against the same day. LocalDate.now()
        // uses the device's default time zone.
        val today = LocalDate.now()
        // Branches match item.englishName exactly, so each key must equal the first HubItem
        // argument character for character. A name with no branch, such as "Expiry Dashboard" or
        // "Reminder Rules", falls to else and shows no badge. The Expiring Soon count has no lower
        // bound, so any daysLeft of 7 or less counts, including zero and below.
        return when (item.englishName) {
            // Count badges: per-category counts, items due within 7 days on Expiring Soon,
            // and the archived count on Archive & Waste. No badge when the count is zero.
            "Expiring Soon" -> all.count { ExpiryMath.daysLeft(it, today) <= 7 }.takeIf { it > 0 }?.toString()
            "Food & Pantry" -> all.count { it.category == XCategory.FOOD }.takeIf { it > 0 }?.toString()
            "Medicine Cabinet" -> all.count { it.category == XCategory.MEDICINE }.takeIf { it > 0 }?.toString()
            "Documents & IDs" -> all.count { it.category == XCategory.DOCUMENT }.takeIf { it > 0 }?.toString()
            "Warranty Tracker" -> all.count { it.category == XCategory.WARRANTY }.takeIf { it > 0 }?.toString()
            "Subscription Renewals" -> all.count { it.category == XCategory.SUBSCRIPTION }.takeIf { it > 0 }?.toString()
            "Archive & Waste" -> ExpiryStore.archived(this).size.takeIf { it > 0 }?.toString()
            else -> null
        }
    }
}
