/*
 * Keeps the farm section's data as JSON strings under separate keys of one preferences file, which
 * is opened once and then cached. Each list kind follows the same cycle: a read parses the whole
 * stored array, skips entries it cannot parse and sorts the result. An upsert reads the list,
 * gives a new entity an id, replaces or appends it, and writes the whole array back. Every kind
 * draws ids from one shared counter, so ids never repeat across kinds. The free-tier cap counts
 * six of the lists and is raised by each rewarded unlock.
 */
package com.norvolio.smarttools.fp

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.norvolio.smarttools.data.Pro
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local store for the Farm & Harvesting section.
 *
 * Stored as JSON in an encrypted SharedPreferences file, falling back to plain
 * SharedPreferences when encryption is unavailable. Pro is unlimited; the free
 * tier is capped and unlocked in steps of [REWARD_BATCH] via rewarded unlocks
 * (Pro users bypass the cap entirely).
 */
object FarmStore {
    /**
     * Both the encrypted and the plain fallback file are opened under this same name.
     */
    private const val FILE = "farm_ledger"
    /**
     * Worked cap: with 2 rewarded unlocks, a free user may hold 40 + 2 * 20 = 80 counted records.
     */
    const val FREE_MAX_RECORDS = 40
    const val REWARD_BATCH = 20
    private const val K_CROPS = "crops"
    private const val K_EXPENSES = "expenses"
    private const val K_MILK = "milk"
    private const val K_REMINDERS = "reminders"
    private const val K_TRACTOR = "tractor"
    private const val K_RECEIPT_TEMPLATE = "receiptTemplate"
    private const val K_SALES = "sales"
    private const val K_WORK = "work"
    private const val K_FARM = "farm"
    private const val K_NEXT_ID = "nextId"
    private const val K_REWARD_UNLOCKS = "rewardUnlocks"

    /**
     * Written only inside the lock in prefs; volatile lets the unlocked fast-path read see a fully
     * built instance from another thread.
     */
    @Volatile
    private var cached: SharedPreferences? = null

    /**
     * Builds an AES256-GCM master key and opens the file with key names encrypted by AES256-SIV
     * and values by AES256-GCM. Any exception during key or file setup drops to the plain file
     * instead of failing the caller.
     */
    private fun build(app: Context): SharedPreferences = try {
        val masterKey = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            app, FILE, masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (_: Exception) {
        // Values written through this branch are stored unencrypted.
        app.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    /**
     * Double-checked locking: the second null check inside the lock stops two threads from both
     * building. The application context is used so the cached instance does not hold on to the
     * caller's Activity.
     */
    private fun prefs(c: Context): SharedPreferences = cached ?: synchronized(this) {
        cached ?: build(c.applicationContext).also { cached = it }
    }

    /**
     * The counter starts at 1, so 0 is never issued, and upserts rely on 0 to mean "new". On a
     * fresh store, calls return 1, then 2, and so on. apply updates the in-memory value at once,
     * so the next call sees id + 1 even before the disk write finishes.
     */
    private fun nextId(c: Context): Long {
        val id = prefs(c).getLong(K_NEXT_ID, 1L)
        prefs(c).edit().putLong(K_NEXT_ID, id + 1).apply()
        return id
    }

    // ---- farm profile ----

    fun farm(c: Context): Farm = try {
        // A missing key and any parse failure both yield a default Farm.
        val raw = prefs(c).getString(K_FARM, null) ?: return Farm()
        val o = JSONObject(raw)
        // optString gives an empty string for any absent field, so a partial object still loads.
        Farm(
            o.optString("landName"),
            o.optString("village"),
            o.optString("acreage"),
            o.optString("soilNotes"),
        )
    } catch (_: Throwable) { Farm() }

    /**
     * Replaces the whole stored profile object; the fields written here are the ones farm() reads.
     */
    fun saveFarm(c: Context, farm: Farm) {
        val o = JSONObject()
            .put("landName", farm.landName).put("village", farm.village)
            .put("acreage", farm.acreage).put("soilNotes", farm.soilNotes)
        prefs(c).edit().putString(K_FARM, o.toString()).apply()
    }

    // ---- crops ----

    fun crops(c: Context): List<Crop> = try {
        // A missing key returns empty at once. A malformed entry is skipped, and only unparsable
        // JSON makes the whole list read as empty.
        val raw = prefs(c).getString(K_CROPS, null) ?: return emptyList()
        // The storage order does not matter, because the result is sorted by sowing time, latest
        // first, after parsing; the empty fallback passes through the same sort.
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i -> try {
            val o = arr.getJSONObject(i)
            // id and name are required, so an entry missing either throws and is skipped. The
            // other fields read as "" or 0 when absent.
            Crop(
                o.getLong("id"), o.getString("name"), o.optString("season"),
                o.optLong("sowing"), o.optString("field"), o.optLong("harvest"),
            )
        } catch (_: Throwable) { null } }
    } catch (_: Throwable) { emptyList() }.sortedByDescending { it.sowingMillis }

    /**
     * Parses the full list on each call and returns null when no crop has this id.
     */
    fun crop(c: Context, id: Long): Crop? = crops(c).find { it.id == id }

    /**
     * An id of 0 marks a new crop. With the counter at 7, it is saved as id 7 and appended, and
     * the counter moves to 8. A non-zero id that is not found is appended under that id without
     * touching the counter. The returned copy tells the caller the id that was assigned.
     */
    fun upsertCrop(c: Context, crop: Crop): Crop {
        val list = crops(c).toMutableList()
        val saved = if (crop.id == 0L) crop.copy(id = nextId(c)) else crop
        val i = list.indexOfFirst { it.id == saved.id }
        if (i >= 0) list[i] = saved else list.add(saved)
        saveCrops(c, list); return saved
    }

    /**
     * An unknown id rewrites the list unchanged. Expenses, work, sales and reminders that carry
     * this crop's id are left as they are.
     */
    fun deleteCrop(c: Context, id: Long) =
        saveCrops(c, crops(c).filter { it.id != id })

    /**
     * The key names written here must match the ones crops() reads, or the renamed fields load as
     * defaults.
     */
    private fun saveCrops(c: Context, list: List<Crop>) {
        val arr = JSONArray()
        list.forEach { crop ->
            arr.put(JSONObject().put("id", crop.id).put("name", crop.name)
                .put("season", crop.season).put("sowing", crop.sowingMillis)
                .put("field", crop.field).put("harvest", crop.expectedHarvestMillis))
        }
        // The whole array replaces the previous value, so a concurrent save from another list kind
        // cannot clash, because each kind has its own key.
        prefs(c).edit().putString(K_CROPS, arr.toString()).apply()
    }

    // ---- expenses ----

    fun expenses(c: Context): List<FarmExpense> = try {
        val raw = prefs(c).getString(K_EXPENSES, null) ?: return emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i -> try {
            // Only id is required. A missing cropId, amount or date reads as 0, and missing text
            // reads as "".
            val o = arr.getJSONObject(i)
            // Unknown or missing category names fall back to OTHER instead of skipping the
            // entry.
            FarmExpense(
                o.getLong("id"),
                runCatching { FarmExpenseCat.valueOf(o.optString("category")) }.getOrDefault(FarmExpenseCat.OTHER),
                o.optLong("cropId"), o.optLong("amount"), o.optLong("date"),
                o.optString("note"), o.optString("photo"),
            )
        } catch (_: Throwable) { null } }
    } catch (_: Throwable) { emptyList() }.sortedByDescending { it.dateMillis }

    /**
     * Returns null for an id that was deleted or never stored.
     */
    fun expense(c: Context, id: Long): FarmExpense? = expenses(c).find { it.id == id }

    /**
     * Follows the same id-0-means-new, replace-or-append rule as upsertCrop.
     */
    fun upsertExpense(c: Context, e: FarmExpense): FarmExpense {
        val list = expenses(c).toMutableList()
        val saved = if (e.id == 0L) e.copy(id = nextId(c)) else e
        val i = list.indexOfFirst { it.id == saved.id }
        if (i >= 0) list[i] = saved else list.add(saved)
        saveExpenses(c, list); return saved
    }

    fun deleteExpense(c: Context, id: Long) =
        saveExpenses(c, expenses(c).filter { it.id != id })

    private fun saveExpenses(c: Context, list: List<FarmExpense>) {
        val arr = JSONArray()
        list.forEach { e ->
            arr.put(JSONObject().put("id", e.id).put("category", e.category.name)
                .put("cropId", e.cropId).put("amount", e.amount).put("date", e.dateMillis)
                .put("note", e.note).put("photo", e.photoPath))
        }
        prefs(c).edit().putString(K_EXPENSES, arr.toString()).apply()
    }

    // ---- work log ----

    fun work(c: Context): List<WorkEntry> = try {
        // A missing key returns empty at once. Entries that fail to parse are dropped one by one,
        // and the list is sorted newest date first.
        val raw = prefs(c).getString(K_WORK, null) ?: return emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i -> try {
            val o = arr.getJSONObject(i)
            // An unknown type name becomes WorkType.OTHER. Cost and cropId default to 0 when
            // absent.
            WorkEntry(
                o.getLong("id"),
                runCatching { WorkType.valueOf(o.optString("type")) }.getOrDefault(WorkType.OTHER),
                o.optLong("cropId"), o.optLong("date"), o.optString("worker"), o.optLong("cost"),
            )
        } catch (_: Throwable) { null } }
    } catch (_: Throwable) { emptyList() }.sortedByDescending { it.dateMillis }

    /**
     * The same upsert rule applies: id 0 draws from the shared counter, and any other id replaces
     * a match or is appended.
     */
    fun upsertWork(c: Context, w: WorkEntry): WorkEntry {
        val list = work(c).toMutableList()
        val saved = if (w.id == 0L) w.copy(id = nextId(c)) else w
        val i = list.indexOfFirst { it.id == saved.id }
        if (i >= 0) list[i] = saved else list.add(saved)
        saveWork(c, list); return saved
    }

    fun deleteWork(c: Context, id: Long) = saveWork(c, work(c).filter { it.id != id })

    /**
     * Stores the type by enum name; work() maps names it does not recognise to OTHER.
     */
    private fun saveWork(c: Context, list: List<WorkEntry>) {
        val arr = JSONArray()
        list.forEach { w ->
            arr.put(JSONObject().put("id", w.id).put("type", w.type.name)
                .put("cropId", w.cropId).put("date", w.dateMillis)
                .put("worker", w.worker).put("cost", w.cost))
        }
        prefs(c).edit().putString(K_WORK, arr.toString()).apply()
    }

    // ---- milk ledger ----

    fun milk(c: Context): List<MilkEntry> = try {
        // Entries are returned newest date first, whatever order they were stored in.
        val raw = prefs(c).getString(K_MILK, null) ?: return emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i -> try {
            val o = arr.getJSONObject(i)
            // Missing litres reads as 0, as the long fields do.
            MilkEntry(o.getLong("id"), o.optLong("date"), o.optDouble("litres", 0.0), o.optLong("rate"), o.optLong("feed"))
        } catch (_: Throwable) { null } }
    } catch (_: Throwable) { emptyList() }.sortedByDescending { it.dateMillis }

    /**
     * The same upsert rule applies; litres is kept as a double, while rate and feed are whole
     * numbers.
     */
    fun upsertMilk(c: Context, m: MilkEntry): MilkEntry {
        val list = milk(c).toMutableList()
        val saved = if (m.id == 0L) m.copy(id = nextId(c)) else m
        val i = list.indexOfFirst { it.id == saved.id }
        if (i >= 0) list[i] = saved else list.add(saved)
        saveMilk(c, list); return saved
    }

    fun deleteMilk(c: Context, id: Long) = saveMilk(c, milk(c).filter { it.id != id })

    private fun saveMilk(c: Context, list: List<MilkEntry>) {
        val arr = JSONArray()
        // The feedCost field is written under the key "feed", the same key milk() reads.
        list.forEach { m ->
            arr.put(JSONObject().put("id", m.id).put("date", m.dateMillis)
                .put("litres", m.litres).put("rate", m.rate).put("feed", m.feedCost))
        }
        prefs(c).edit().putString(K_MILK, arr.toString()).apply()
    }

    // ---- sales / crop bags ----

    fun sales(c: Context): List<YieldSale> = try {
        // Newest sale date first; malformed entries are skipped rather than emptying the list.
        val raw = prefs(c).getString(K_SALES, null) ?: return emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i -> try {
            val o = arr.getJSONObject(i)
            // A missing or unknown status reads as PENDING, bags reads as 0, and weight reads as
            // 0.0.
            YieldSale(
                o.getLong("id"), o.optLong("cropId"), o.optInt("bags"), o.optDouble("weight", 0.0),
                o.optString("buyer"), o.optLong("price"), o.optLong("date"),
                runCatching { SaleStatus.valueOf(o.optString("status")) }.getOrDefault(SaleStatus.PENDING),
            )
        } catch (_: Throwable) { null } }
    } catch (_: Throwable) { emptyList() }.sortedByDescending { it.dateMillis }

    /**
     * The same id-0-means-new rule applies; the returned sale carries the assigned id.
     */
    fun upsertSale(c: Context, s: YieldSale): YieldSale {
        val list = sales(c).toMutableList()
        val saved = if (s.id == 0L) s.copy(id = nextId(c)) else s
        val i = list.indexOfFirst { it.id == saved.id }
        if (i >= 0) list[i] = saved else list.add(saved)
        saveSales(c, list); return saved
    }

    fun deleteSale(c: Context, id: Long) = saveSales(c, sales(c).filter { it.id != id })

    private fun saveSales(c: Context, list: List<YieldSale>) {
        val arr = JSONArray()
        // The property names differ from the stored keys (weightKg as "weight", pricePerUnit as
        // "price"), and sales() reads the same short keys.
        list.forEach { s ->
            arr.put(JSONObject().put("id", s.id).put("cropId", s.cropId).put("bags", s.bags)
                .put("weight", s.weightKg).put("buyer", s.buyer).put("price", s.pricePerUnit)
                .put("date", s.dateMillis).put("status", s.status.name))
        }
        prefs(c).edit().putString(K_SALES, arr.toString()).apply()
    }

    // ---- tractor jobs ----

    fun tractorJobs(c: Context): List<TractorJob> = try {
        val raw = prefs(c).getString(K_TRACTOR, null) ?: return emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i -> try {
            val o = arr.getJSONObject(i)
            // Entries without the machine, acres, rateAcre or billing keys still load, as
            // "Tractor", 0.0, 0 and TIME billing. start and end are minutes, read as ints.
            TractorJob(
                o.getLong("id"), o.optString("customer"), o.optLong("date"),
                o.optInt("start"), o.optInt("end"), o.optLong("rate"), o.optBoolean("paid"),
                machineType = o.optString("machine", "Tractor"),
                acres = o.optDouble("acres", 0.0), ratePerAcre = o.optLong("rateAcre", 0L),
                billingMode = runCatching { TractorBillingMode.valueOf(o.optString("billing")) }
                    .getOrDefault(TractorBillingMode.TIME),
            )
        } catch (_: Throwable) { null } }
    } catch (_: Throwable) { emptyList() }.sortedByDescending { it.dateMillis }

    /**
     * The same upsert rule applies to tractor jobs.
     */
    fun upsertTractorJob(c: Context, t: TractorJob): TractorJob {
        val list = tractorJobs(c).toMutableList()
        val saved = if (t.id == 0L) t.copy(id = nextId(c)) else t
        val i = list.indexOfFirst { it.id == saved.id }
        if (i >= 0) list[i] = saved else list.add(saved)
        saveTractorJobs(c, list); return saved
    }

    fun deleteTractorJob(c: Context, id: Long) = saveTractorJobs(c, tractorJobs(c).filter { it.id != id })

    private fun saveTractorJobs(c: Context, list: List<TractorJob>) {
        val arr = JSONArray()
        // Both the time fields and the per-acre fields are written whatever the billing mode, so
        // switching modes keeps the other mode's values.
        list.forEach { t ->
            arr.put(JSONObject().put("id", t.id).put("customer", t.customer).put("date", t.dateMillis)
                .put("start", t.startMinute).put("end", t.endMinute).put("rate", t.ratePerHour)
                .put("paid", t.paid).put("machine", t.machineType)
                .put("acres", t.acres).put("rateAcre", t.ratePerAcre)
                .put("billing", t.billingMode.name))
        }
        prefs(c).edit().putString(K_TRACTOR, arr.toString()).apply()
    }

    // ---- reminders ----

    fun reminders(c: Context): List<FarmReminder> = try {
        val raw = prefs(c).getString(K_REMINDERS, null) ?: return emptyList()
        // Unlike the other lists, reminders are sorted by due time ascending, so the earliest due
        // comes first.
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i -> try {
            val o = arr.getJSONObject(i)
            // notify defaults to true when absent, while done defaults to false. An unknown type
            // reads as OTHER.
            FarmReminder(
                o.getLong("id"),
                runCatching { ReminderType.valueOf(o.optString("type")) }.getOrDefault(ReminderType.OTHER),
                o.optString("title"), o.optLong("cropId"), o.optLong("due"),
                o.optBoolean("notify", true), o.optBoolean("done"),
            )
        } catch (_: Throwable) { null } }
    } catch (_: Throwable) { emptyList() }.sortedBy { it.dueMillis }

    /**
     * Looks up one reminder by id in the freshly parsed list; returns null when there is no match.
     */
    fun reminder(c: Context, id: Long): FarmReminder? = reminders(c).find { it.id == id }

    /**
     * Follows the same upsert rule, drawing new ids from the counter shared with every other list.
     */
    fun upsertReminder(c: Context, r: FarmReminder): FarmReminder {
        val list = reminders(c).toMutableList()
        val saved = if (r.id == 0L) r.copy(id = nextId(c)) else r
        val i = list.indexOfFirst { it.id == saved.id }
        if (i >= 0) list[i] = saved else list.add(saved)
        saveReminders(c, list); return saved
    }

    fun deleteReminder(c: Context, id: Long) = saveReminders(c, reminders(c).filter { it.id != id })

    private fun saveReminders(c: Context, list: List<FarmReminder>) {
        val arr = JSONArray()
        list.forEach { r ->
            arr.put(JSONObject().put("id", r.id).put("type", r.type.name).put("title", r.title)
                .put("cropId", r.cropId).put("due", r.dueMillis)
                .put("notify", r.notify).put("done", r.done))
        }
        prefs(c).edit().putString(K_REMINDERS, arr.toString()).apply()
    }

    // ---- receipt settings ----

    fun receiptTemplate(c: Context): ReceiptTemplate = try {
        // A missing key or bad JSON gives a default ReceiptTemplate.
        val raw = prefs(c).getString(K_RECEIPT_TEMPLATE, null) ?: return ReceiptTemplate()
        val o = JSONObject(raw)
        // The three show flags default to true when absent; the text fields default to "".
        ReceiptTemplate(
            o.optString("businessName"),
            o.optBoolean("showTimes", true),
            o.optBoolean("showDuration", true),
            o.optBoolean("showRate", true),
            o.optString("farmPhone"),
            o.optString("footerNote"),
        )
    } catch (_: Throwable) { ReceiptTemplate() }

    /**
     * Writes every template field, replacing the stored object as a whole.
     */
    fun saveReceiptTemplate(c: Context, t: ReceiptTemplate) {
        val o = JSONObject()
            .put("businessName", t.businessName)
            .put("showTimes", t.showTimes)
            .put("showDuration", t.showDuration)
            .put("showRate", t.showRate)
            .put("farmPhone", t.farmPhone)
            .put("footerNote", t.footerNote)
        prefs(c).edit().putString(K_RECEIPT_TEMPLATE, o.toString()).apply()
    }

    // ---- limits / reserve ----

    /** Reserve a fresh, unused id without storing an entity. */
    fun reserveId(c: Context): Long = nextId(c)

    /**
     * Parses six lists on each call; crops, the farm profile and the receipt template are not
     * counted. For example, 10 expenses, 5 work entries and 3 reminders give 18.
     */
    private fun recordCount(c: Context): Int =
        expenses(c).size + work(c).size + sales(c).size +
            tractorJobs(c).size + milk(c).size + reminders(c).size

    /**
     * Returns 0 until the first unlock is granted.
     */
    fun rewardUnlocks(c: Context): Int = prefs(c).getInt(K_REWARD_UNLOCKS, 0)

    /**
     * Each call adds one unlock, which raises the cap by REWARD_BATCH records.
     */
    fun grantRewardedUnlock(c: Context) {
        val n = rewardUnlocks(c) + 1
        prefs(c).edit().putInt(K_REWARD_UNLOCKS, n).apply()
    }

    /**
     * A Pro user passes without counting. Otherwise the check is strict less-than: with no unlocks
     * it passes at 39 records and fails at 40, so at most 40 can be added. With 1 unlock the cap
     * is 60, so a user with 65 records gets false.
     */
    fun canAddMore(c: Context): Boolean {
        if (Pro.isActive(c)) return true
        return recordCount(c) < FREE_MAX_RECORDS + rewardUnlocks(c) * REWARD_BATCH
    }
}
