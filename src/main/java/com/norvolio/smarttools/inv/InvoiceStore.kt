/*
 * Keeps the business profile, catalog, invoices, the next-number counter, the rewarded-unlock
 * count and the custom template style as JSON strings in one preferences file. All calls share a
 * single SharedPreferences instance, built on first use and cached. Readers fall back to defaults
 * or skip malformed entries instead of throwing. Writers rebuild the whole JSON value and store it
 * with apply(). Invoice changes work as read-modify-write: the full list is loaded, changed and
 * written back, and addInvoice then advances the counter. The free-tier limit compares the invoice
 * count with the free allowance plus rewarded batches, unless Pro is active.
 */
package com.norvolio.smarttools.inv

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.norvolio.smarttools.data.Pro
import com.norvolio.smarttools.ex.ExpenseStore
import org.json.JSONArray
import org.json.JSONObject

object InvoiceStore {
    const val FREE_MAX_INVOICES = 3
    // Each rewarded unlock adds this many invoices beyond the free ones.
    const val REWARD_BATCH = 3
    private const val FILE = "inv_data"
    private const val K_PROFILE = "profile"
    private const val K_CATALOG = "catalog"
    private const val K_INVOICES = "invoices"
    private const val K_NEXT_NUM = "nextNumber"
    private const val K_REWARD_UNLOCKS = "rewardUnlocks"
    private const val K_CUSTOM_STYLE = "customStyle"

    /**
     * Volatile so that an instance built on one thread is visible to others that skip the lock.
     */
    @Volatile private var cached: SharedPreferences? = null

    private fun prefs(c: Context): SharedPreferences =
        cached ?: synchronized(this) {
            cached ?: build(c.applicationContext).also { cached = it }
        }

    /**
     * If creating the master key or the encrypted file throws, a plain private file with the same
     * name is used instead.
     */
    private fun build(app: Context): SharedPreferences = try {
        val key = MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            app, FILE, key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        app.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    fun profile(c: Context): BusinessProfile = runCatching {
        // This return leaves profile itself, because runCatching is inline, so a missing value
        // yields a default profile without any parsing.
        val raw = prefs(c).getString(K_PROFILE, null) ?: return BusinessProfile()
        val o = JSONObject(raw)
        BusinessProfile(o.optString("name"), o.optString("address"),
            o.optString("phone"), o.optString("email"))
    }.getOrDefault(BusinessProfile())

    fun saveProfile(c: Context, p: BusinessProfile) {
        val o = JSONObject()
            .put("name", p.name).put("address", p.address)
            .put("phone", p.phone).put("email", p.email)
        prefs(c).edit().putString(K_PROFILE, o.toString()).apply()
    }

    fun catalogItems(c: Context): List<CatalogItem> = runCatching {
        val raw = prefs(c).getString(K_CATALOG, null) ?: return emptyList()
        val a = JSONArray(raw)
        buildList {
            // Each entry has its own runCatching, so one bad element is dropped while the rest
            // load; malformed JSON for the whole array gives an empty list.
            for (i in 0 until a.length()) runCatching {
                val o = a.getJSONObject(i)
                // An entry missing id, name or price is skipped; the others still read back.
                add(CatalogItem(o.getString("id"), o.getString("name"), o.getLong("price")))
            }
        }
    }.getOrDefault(emptyList())

    fun saveCatalogItems(c: Context, list: List<CatalogItem>) {
        val a = JSONArray()
        // priceMinor is written under the key "price", which catalogItems reads back.
        list.forEach { a.put(JSONObject().put("id", it.id).put("name", it.name).put("price", it.priceMinor)) }
        prefs(c).edit().putString(K_CATALOG, a.toString()).apply()
    }

    /** Newest first. */
    fun invoices(c: Context): List<Invoice> = runCatching {
        val raw = prefs(c).getString(K_INVOICES, null) ?: return emptyList()
        val a = JSONArray(raw)
        buildList {
            // A failure anywhere in one invoice, including any of its line items, drops only that
            // invoice.
            for (i in 0 until a.length()) runCatching {
                val o = a.getJSONObject(i)
                val items = o.getJSONArray("items")
                val itemList = buildList {
                    // The item loop has no catch of its own, so one bad line item discards its
                    // whole invoice.
                    for (j in 0 until items.length()) {
                        val it = items.getJSONObject(j)
                        add(LineItem(it.getString("id"), it.getString("desc"),
                            it.getDouble("qty"), it.getLong("price")))
                    }
                }
                add(Invoice(
                    id = o.getString("id"),
                    number = o.getString("number"),
                    dateMillis = o.getLong("date"),
                    customerName = o.optString("cname"),
                    customerPhone = o.optString("cphone"),
                    items = itemList,
                    taxPercent = o.optDouble("tax", 0.0),
                    discountPercent = o.optDouble("disc", 0.0),
                    notes = o.optString("notes"),
                    template = runCatching { Template.valueOf(o.optString("tmpl", "SIMPLE")) }
                        .getOrDefault(Template.SIMPLE),
                    createdAt = o.optLong("created"),
                    docType = runCatching { DocType.valueOf(o.optString("type", "INVOICE")) }
                        .getOrDefault(DocType.INVOICE)
                ))
            }
        }.sortedByDescending { it.dateMillis }
    }.getOrDefault(emptyList())

    fun saveInvoices(c: Context, list: List<Invoice>) {
        val a = JSONArray()
        list.forEach { inv ->
            val items = JSONArray()
            inv.items.forEach {
                items.put(JSONObject().put("id", it.id).put("desc", it.description)
                    .put("qty", it.qty).put("price", it.unitPriceMinor))
            }
            // The short keys written here must match the keys that invoices() reads.
            a.put(JSONObject()
                .put("id", inv.id).put("number", inv.number).put("date", inv.dateMillis)
                .put("cname", inv.customerName).put("cphone", inv.customerPhone)
                .put("items", items).put("tax", inv.taxPercent).put("disc", inv.discountPercent)
                .put("notes", inv.notes).put("tmpl", inv.template.name)
                .put("created", inv.createdAt).put("type", inv.docType.name))
        }
        prefs(c).edit().putString(K_INVOICES, a.toString()).apply()
    }

    fun addInvoice(c: Context, inv: Invoice) {
        // The counter moves only after the list is saved, and the invoice's own number comes from
        // the caller.
        saveInvoices(c, invoices(c) + inv)
        bumpInvoiceNumber(c)
    }

    fun updateInvoice(c: Context, inv: Invoice) {
        // If no stored invoice has this id, the list is written back unchanged and nothing is
        // added.
        val all = invoices(c).map { if (it.id == inv.id) inv else it }
        saveInvoices(c, all)
    }

    fun deleteInvoice(c: Context, id: String) {
        // Deleting does not lower the counter, so numbers are not handed out again.
        saveInvoices(c, invoices(c).filterNot { it.id == id })
    }

    /**
     * Only reads the counter: 7 gives INV-0007, and 12345 gives INV-12345.
     */
    fun nextInvoiceNumber(c: Context): String =
        "INV-" + "%04d".format(prefs(c).getInt(K_NEXT_NUM, 1))

    private fun bumpInvoiceNumber(c: Context) {
        // With no stored value the counter counts as 1, so the first bump stores 2.
        val n = prefs(c).getInt(K_NEXT_NUM, 1)
        prefs(c).edit().putInt(K_NEXT_NUM, n + 1).apply()
    }

    /** Pro = unlimited. Free = 3, plus 3 more per rewarded-ad unlock. */
    fun canAddMore(c: Context): Boolean {
        if (Pro.isActive(c)) return true
        // With 2 unlocks the limit is 3 + 3 × 2 = 9, so adding works while fewer than 9 invoices
        // are stored, and deleting frees a slot.
        return invoices(c).size < FREE_MAX_INVOICES + REWARD_BATCH * rewardUnlocks(c)
    }

    fun grantRewardedUnlock(c: Context) {
        // Missing counts as 0, so the first grant stores 1.
        prefs(c).edit().putInt(K_REWARD_UNLOCKS, rewardUnlocks(c) + 1).apply()
    }

    fun rewardUnlocks(c: Context): Int = prefs(c).getInt(K_REWARD_UNLOCKS, 0)

    /**
     * Free templates are always allowed, and the others depend on the Pro check.
     */
    fun canUseTemplate(c: Context, t: Template): Boolean =
        t.free || Pro.canUseInvoiceTemplates(c)

    /**
     * The currency setting is shared with the expense store.
     */
    fun currency(c: Context): String = ExpenseStore.currency(c)

    fun customStyle(c: Context): CustomTemplateStyle = runCatching {
        val raw = prefs(c).getString(K_CUSTOM_STYLE, null) ?: return CustomTemplateStyle()
        val o = JSONObject(raw)
        CustomTemplateStyle(
            font = runCatching { StyleFont.valueOf(o.optString("font", "SANS")) }
                .getOrDefault(StyleFont.SANS),
            size = runCatching { StyleSize.valueOf(o.optString("size", "MEDIUM")) }
                .getOrDefault(StyleSize.MEDIUM),
            backgroundColor = o.optInt("bg", CustomTemplateStyle().backgroundColor),
            accentColor = o.optInt("accent", CustomTemplateStyle().accentColor),
            rowStyle = runCatching { RowStyle.valueOf(o.optString("rowStyle", "PLAIN")) }
                .getOrDefault(RowStyle.PLAIN),
            headerLayout = runCatching { HeaderLayout.valueOf(o.optString("header", "PLAIN")) }
                .getOrDefault(HeaderLayout.PLAIN)
        )
    }.getOrDefault(CustomTemplateStyle())

    fun saveCustomStyle(c: Context, style: CustomTemplateStyle) {
        val o = JSONObject()
            .put("font", style.font.name).put("size", style.size.name)
            .put("bg", style.backgroundColor).put("accent", style.accentColor)
            .put("rowStyle", style.rowStyle.name)
            .put("header", style.headerLayout.name)
        prefs(c).edit().putString(K_CUSTOM_STYLE, o.toString()).apply()
    }

    /**
     * Base-36 milliseconds followed directly by a base-36 number from 0 to 9999, which is one to
     * three characters long.
     */
    fun newId(): String =
        "${System.currentTimeMillis().toString(36)}${(0..9999).random().toString(36)}"
}
