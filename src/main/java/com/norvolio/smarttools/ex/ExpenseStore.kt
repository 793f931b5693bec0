package com.norvolio.smarttools.ex

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.widget.ExpenseWidgetProvider
import java.time.LocalDate
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Everything Expense Ledger stores lives in one SharedPreferences file ("ex_ledger"),
 * encrypted with AndroidX Security where available. Amounts stay in minor units;
 * dates are stored as epoch-day Longs.
 */
object ExpenseStore {

    /**
     * Renaming this file leaves all existing ledger data behind under the old name, because every
     * read and write goes through it.
     */
    private const val FILE = "ex_ledger"
    /**
     * These key names are both the stored keys and the property names a backup carries; rawArrays
     * and restoreFrom use the same names, so renaming one loses its stored data and stops older
     * backups from restoring it.
     */
    private const val K_TXNS = "txns"
    private const val K_CUSTOM_CATS = "customCats"
    private const val K_BUDGETS = "budgets"
    private const val K_BILLS = "bills"
    private const val K_GOALS = "goals"
    private const val K_SOURCES = "incomeSources"
    private const val K_ACCOUNTS = "accounts"

    /** split groups */
    private const val K_GROUPS = "groups"
    /** epoch millis of the last backup (0 = never) */
    private const val K_LAST_BACKUP = "lastBackupAt"
    /** Day-of-month (1–28) a budget month begins on; 1 = calendar months. */
    private const val K_MONTH_START = "monthStartsOn"
    private const val K_SEEDED = "seeded"

    @Volatile private var cached: SharedPreferences? = null

    /**
     * Builds the store once per process. If the encrypted file or its master key can't be created,
     * it falls back to plain private preferences under the same file name. Whichever one was
     * chosen stays cached for the rest of the process.
     */
    private fun prefs(c: Context): SharedPreferences {
        // This fast path takes no lock. @Volatile makes a value published inside the lock visible
        // here.
        cached?.let { return it }
        synchronized(this) {
            // The check is repeated under the lock so that two threads arriving together build the
            // store only once.
            cached?.let { return it }
            // The cached store outlives the caller, so it is built from the application context
            // rather than the caller's context.
            val app = c.applicationContext
            val sp = try {
                val mk = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                EncryptedSharedPreferences.create(
                    app, FILE, mk,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (e: Exception) {
                app.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            }
            cached = sp
            return sp
        }
    }

    /**
     * Embedded quotes are doubled and the whole value is wrapped in quotes, so a"b becomes "a""b".
     * That keeps commas and quotes inside one CSV field.
     */
    private fun csvQuote(s: String) = "\"" + s.replace("\"", "\"\"") + "\""

    private fun defaultAccounts() = listOf(
        Account("cash", "Cash", AccountKind.CASH, 0L),
        Account("bank", "Bank", AccountKind.BANK, 0L)
    )

    /** Accounts; defaults to Cash + Bank when none are stored or they can't be read. */
    fun accounts(c: Context): List<Account> = runCatching {
        // runCatching is inline, so this return leaves accounts() itself. A missing key, an empty
        // array or no readable entry all read back as Cash + Bank, so deleting every account
        // still shows the two defaults. An unreadable entry is skipped.
        val raw = prefs(c).getString(K_ACCOUNTS, null) ?: return defaultAccounts()
        JSONArray(raw).run { (0 until length()).mapNotNull { o -> runCatching {
            with(getJSONObject(o)) { Account(getString("id"), getString("name"),
                AccountKind.of(optString("kind")), optLong("open"), optBoolean("primary")) }
        }.getOrNull() } }.ifEmpty { defaultAccounts() }
    }.getOrDefault(defaultAccounts())

    /** Named sources money arrives from. */
    fun incomeSources(c: Context): List<IncomeSource> = runCatching {
        val raw = prefs(c).getString(K_SOURCES, null) ?: return emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i -> runCatching {
            with(arr.getJSONObject(i)) { IncomeSource(getString("id"), getString("name"),
                SourceType.of(optString("type")), optString("desc"), optInt("color"), optBoolean("primary")) }
        }.getOrNull() }
    }.getOrDefault(emptyList())

    /** Savings goals: a target amount, what's saved so far, a target date and a monthly amount. */
    fun goals(c: Context): List<Goal> = runCatching {
        val raw = prefs(c).getString(K_GOALS, null) ?: return emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i -> runCatching {
            with(arr.getJSONObject(i)) { Goal(getString("id"), getString("name"),
                getLong("target"), optLong("saved"), optLong("date"),
                optString("emoji"), optLong("monthly"), optString("note"), optBoolean("hold")) }
        }.getOrNull() }
    }.getOrDefault(emptyList())

    fun incomeSourceExists(c: Context, name: String, exceptId: String = ""): Boolean {
        val n = name.trim()
        // exceptId lets an edit keep its own name without the source counting as a duplicate of
        // itself.
        return incomeSources(c).any { it.id != exceptId && it.name.trim().equals(n, ignoreCase = true) }
    }

    fun deleteIncomeSource(c: Context, id: String) = saveIncomeSources(c, incomeSources(c).filterNot { it.id == id })
    fun updateIncomeSource(c: Context, s: IncomeSource) {
        // When the edited source is marked primary, every other source is demoted. Saving a
        // non-primary source leaves the others alone.
        saveIncomeSources(c, incomeSources(c).map { if (it.id == s.id) s else if (s.primary) it.copy(primary = false) else it })
    }

    /** A new primary source demotes every existing one. */
    fun addIncomeSource(c: Context, s: IncomeSource) {
        val others = if (s.primary) incomeSources(c).map { it.copy(primary = false) } else incomeSources(c)
        saveIncomeSources(c, others + s)
    }

    fun saveIncomeSources(c: Context, list: List<IncomeSource>) {
        val arr = JSONArray()
        list.forEach { s -> arr.put(JSONObject().put("id", s.id).put("name", s.name).put("type", s.type.key)
            .put("desc", s.description).put("color", s.colorIndex).put("primary", s.primary)) }
        prefs(c).edit().putString(K_SOURCES, arr.toString()).apply()
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Custom expense categories (a personal "Other")
    // ─────────────────────────────────────────────────────────────────────────

    /** The custom categories a user has invented. */
    fun customCategories(c: Context): List<CustomCat> = runCatching {
        val raw = prefs(c).getString(K_CUSTOM_CATS, null) ?: return emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i ->
            // Entries may be bare strings (no emoji) or objects — accept both shapes.
            when (val any = arr.get(i)) {
                is JSONObject -> CustomCat(any.optString("n").trim(), any.optString("e"))
                else -> CustomCat(any.toString().trim())
            }
        }.filter { it.name.isNotBlank() }
    }.getOrDefault(emptyList())

    fun customCategoryNames(c: Context): List<String> = customCategories(c).map { it.name }
    /** The emoji a custom category was given ("" when none was picked). */
    fun customEmoji(c: Context, name: String): String =
        customCategories(c).firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }?.emoji ?: ""

    /** Adds a custom category (with an optional emoji); false when the name is
     *  blank or already exists (built-in or custom). */
    fun addCustomCategory(c: Context, name: String, emoji: String = ""): Boolean {
        val n = name.trim()
        // The whole list is rewritten in object form, so entries that were stored as bare strings
        // are saved as objects from here on.
        if (n.isEmpty() || customCategoryExists(c, n)) return false
        val arr = JSONArray()
        customCategories(c).forEach { arr.put(JSONObject().put("n", it.name).put("e", it.emoji)) }
        arr.put(JSONObject().put("n", n).put("e", emoji))
        prefs(c).edit().putString(K_CUSTOM_CATS, arr.toString()).apply()
        return true
    }

    /** True when [name] matches a built-in category (by its panel label) or an
     *  existing custom category, ignoring case. */
    fun customCategoryExists(c: Context, name: String): Boolean {
        val n = name.trim()
        if (n.isEmpty()) return false
        // Built-in names are compared against the label ExUi renders for this context, not against
        // the category key.
        if (ExCategory.entries.any { ExUi.categoryLabel(c, it).equals(n, ignoreCase = true) }) return true
        return customCategories(c).any { it.name.equals(n, ignoreCase = true) }
    }

    // ─────────────────────────────────────────────────────────────────────────

    /**
     * The ledger's currency ("INR" when none is set). The totals, budgets and
     * reports below count only entries in this currency; amounts in different
     * currencies are never summed together.
     */
    fun currency(c: Context): String = Prefs.get(c).currencyCode.ifBlank { "INR" }

    /**
     * An unreadable entry is skipped, and the rest of the ledger still reads back.
     * Entries come back newest first: by date, then by minute of the day.
     */
    fun transactions(c: Context): List<Txn> = runCatching {
        val raw = prefs(c).getString(K_TXNS, null) ?: return emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i -> runCatching {
            with(arr.getJSONObject(i)) {
                // An unknown or missing kind reads back as EXPENSE. A stored "" for the
                // destination reads back as null, which mirrors saveTxns writing null as "".
                Txn(getString("id"), runCatching { TxnKind.valueOf(optString("kind", "EXPENSE")) }
                        .getOrDefault(TxnKind.EXPENSE),
                    getLong("amt"), optString("cur", "INR"), ExCategory.of(optString("cat")),
                    optString("acc", "cash"), optString("to").ifBlank { null }, optString("note"),
                    getLong("d"), optInt("t", 0), optString("ccat"), optString("photo"))
            }
        }.getOrNull() }.sortedWith(compareByDescending<Txn> { it.date }.thenByDescending { it.timeMinutes })
    }.getOrDefault(emptyList())

    fun isEmpty(c: Context): Boolean = transactions(c).isEmpty()

    /** Only expenses count as spend; transfers between your own accounts and
     *  income are left out. */
    fun spendable(txns: List<Txn>) = txns.filter { it.kind == TxnKind.EXPENSE }

    /** Income entries only. */
    fun incomeOf(txns: List<Txn>) = txns.filter { it.kind == TxnKind.INCOME }

    /** What an account holds right now: opening balance plus its ins and outs. A
     *  credit card's sign is the odd one out — a purchase is money owed, a
     *  repayment is money received — so "how much do I owe" reads naturally. */
    fun balance(c: Context, account: Account, txns: List<Txn> = transactions(c)): Long {
        // On a card, a purchase raises the balance and a payment lowers it. Example: opening 0, a
        // 500 expense, then a 300 transfer from Bank gives a card balance of 200 owed, and Bank
        // drops by 300.
        val card = account.kind == AccountKind.CREDIT_CARD
        var b = account.openingMinor
        // Entries in other currencies are skipped, so they move no balance.
        ofLedgerCurrency(c, txns).forEach { t ->
            when (t.kind) {
                TxnKind.EXPENSE -> if (t.accountId == account.id) b += if (card) t.amountMinor else -t.amountMinor
                TxnKind.INCOME -> if (t.accountId == account.id) b += if (card) -t.amountMinor else t.amountMinor
                TxnKind.TRANSFER -> {
                    if (t.accountId == account.id) b += if (card) t.amountMinor else -t.amountMinor
                    if (t.toAccountId == account.id) b += if (card) -t.amountMinor else t.amountMinor
                }
            }
        }
        return b
    }

    /** Net worth in the ledger's currency: what you hold, less what you owe. */
    fun netBalance(c: Context): Long {
        val txns = transactions(c)
        // A card's balance is an amount owed, so it is subtracted. Example: Bank 10000 and a card
        // owing 3000 give 7000.
        return accounts(c).sumOf { val b = balance(c, it, txns); if (it.kind == AccountKind.CREDIT_CARD) -b else b }
    }

    /** Entries recorded in currency [code]. */
    fun countInCurrency(c: Context, code: String): Int =
        transactions(c).count { it.currency == code }

    /** Relabels every entry in [from] as [to]; returns how many were changed. */
    fun relabelCurrency(c: Context, from: String, to: String): Int {
        // A same-code relabel, or one with no matching entries, returns 0 without writing or
        // refreshing widgets.
        if (from == to) return 0
        val txns = transactions(c)
        val n = txns.count { it.currency == from }
        if (n == 0) return 0
        saveTxns(c, txns.map { if (it.currency == from) it.copy(currency = to) else it })
        notifyWidgets(c)
        return n
    }

    /** The ledger's own entries — the only ones the totals below may add up. */
    fun ofLedgerCurrency(c: Context, txns: List<Txn>) = txns.filter { it.currency == currency(c) }

    fun saveAccounts(c: Context, list: List<Account>) {
        val arr = JSONArray()
        list.forEach { a -> arr.put(JSONObject().put("id", a.id).put("name", a.name)
            .put("kind", a.kind.key).put("open", a.openingMinor).put("primary", a.primary)) }
        prefs(c).edit().putString(K_ACCOUNTS, arr.toString()).apply()
    }

    private fun saveTxns(c: Context, list: List<Txn>) {
        // Keep the 5000 newest entries.
        val capped = list.sortedWith(compareByDescending<Txn> { it.date }.thenByDescending { it.timeMinutes })
            .take(5000)
        val arr = JSONArray()
        capped.forEach { t ->
            arr.put(JSONObject().put("id", t.id).put("kind", t.kind.name).put("amt", t.amountMinor)
                .put("cur", t.currency).put("cat", t.category.key).put("acc", t.accountId)
                .put("to", t.toAccountId ?: "").put("note", t.note).put("d", t.date).put("t", t.timeMinutes)
                .put("ccat", t.customCategory).put("photo", t.photoUri))
        }
        prefs(c).edit().putString(K_TXNS, arr.toString()).apply()
        // Remove the photo files of entries the cap just dropped.
        if (capped.size < list.size) ExPhotos.pruneExcept(c, capped.map { it.id }.toSet() + billPhotoIds(c))
    }

    /** Bill photos share ExPhotos with the receipts; pruning by entry id must keep them too. */
    private fun billPhotoIds(c: Context): Set<String> =
        bills(c).filter { it.hasPhoto }.map { java.io.File(it.photoUri).nameWithoutExtension }.toSet()

    fun addTxn(c: Context, t: Txn) {
        // Where the new entry sits in the list doesn't matter, because saveTxns re-sorts before
        // saving.
        saveTxns(c, listOf(t) + transactions(c))
        prefs(c).edit().putBoolean(K_SEEDED, true).apply()
        notifyWidgets(c)
    }

    private fun notifyWidgets(c: Context) {
        // Failures while refreshing widgets are swallowed, so a widget problem never fails a
        // ledger write.
        runCatching { ExpenseWidgetProvider.refresh(c) }
    }

    fun updateTxn(c: Context, t: Txn) {
        saveTxns(c, transactions(c).map { if (it.id == t.id) t else it })
        notifyWidgets(c)
    }

    fun deleteTxn(c: Context, id: String) {
        // Remove the entry's photo file along with it.
        transactions(c).firstOrNull { it.id == id }?.photoUri?.let { ExPhotos.delete(it) }
        saveTxns(c, transactions(c).filter { it.id != id })
        notifyWidgets(c)
    }

    /** Points each entry's photo at [paths] (by entry id; "" when absent) and
     *  removes photo files no entry keeps. */
    internal fun repointPhotos(c: Context, paths: Map<String, String>) {
        val txns = transactions(c)
        // Entries with no id in paths get their photo cleared to "". Pruning keeps files by entry
        // id, not by path.
        saveTxns(c, txns.map { it.copy(photoUri = paths[it.id] ?: "") })
        ExPhotos.pruneExcept(c, txns.filter { !paths[it.id].isNullOrEmpty() }.map { it.id }.toSet() + billPhotoIds(c))
        notifyWidgets(c)
    }

    /** Every stored array as raw JSON text ("[]" when absent), keyed by its name. */
    internal fun rawArrays(c: Context): List<Pair<String, String>> {
        val sp = prefs(c)
        // A missing key yields "[]". The elvis covers the platform type of getString.
        return listOf(K_TXNS, K_ACCOUNTS, K_BUDGETS, K_BILLS, K_GOALS, K_GROUPS, K_CUSTOM_CATS, K_SOURCES)
            .map { it to (sp.getString(it, "[]") ?: "[]") }
    }

    /** Writes every array present in [o] (plus the month start) back to the
     *  store; returns the number of transactions in it. */
    @Throws(JSONException::class)
    internal fun restoreFrom(c: Context, o: JSONObject): Int {
        // All keys go into one editor, and apply runs only after every getJSONArray has succeeded.
        // A malformed array therefore throws before anything is written. Keys absent from the
        // backup keep their current values.
        val editor = prefs(c).edit()
        for (k in listOf(K_TXNS, K_ACCOUNTS, K_BUDGETS, K_BILLS, K_GOALS, K_GROUPS, K_CUSTOM_CATS, K_SOURCES)) {
            if (o.has(k)) editor.putString(k, o.getJSONArray(k).toString())
        }
        // The restored month start is clamped to 1–28, the same range setMonthStartsOn enforces.
        if (o.has(K_MONTH_START)) editor.putInt(K_MONTH_START, o.getInt(K_MONTH_START).coerceIn(1, 28))
        editor.apply()
        notifyWidgets(c)
        // This throws JSONException when there is no "txns" array; importJson checks for it before
        // calling.
        return o.getJSONArray(K_TXNS).length()
    }

    /** Wipes the ledger's data and every stored photo. */
    fun clearAll(c: Context) {
        // An empty keep-set removes every stored photo file.
        ExPhotos.pruneExcept(c, emptySet())
        // The month start, the last-backup time and the seeded flag are not removed.
        prefs(c).edit().remove(K_TXNS).remove(K_BUDGETS).remove(K_BILLS).remove(K_GOALS).remove(K_GROUPS)
            .remove(K_CUSTOM_CATS).remove(K_SOURCES).remove(K_ACCOUNTS).apply()
        notifyWidgets(c)
    }

    /** A short unique id: the current time plus a random suffix, both in base 36. */
    fun newId(): String =
        System.currentTimeMillis().toString(36) + (0..9999).random(Random.Default).toString(36)

    // ── Split groups ──

    fun groups(c: Context): List<SplitGroup> = runCatching {
        val raw = prefs(c).getString(K_GROUPS, null) ?: return emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i -> runCatching {
            with(arr.getJSONObject(i)) {
                // "members" is required. A group without it is skipped, and the other groups
                // still read back.
                val m = getJSONArray("members")
                SplitGroup(getString("id"), getString("name"),
                    members = (0 until m.length()).map { j -> with(m.getJSONObject(j)) {
                        SplitMember(getString("n"), optLong("p")) } },
                    note = optString("note"))
            }
        }.getOrNull() }
    }.getOrDefault(emptyList())

    fun saveGroups(c: Context, list: List<SplitGroup>) {
        val arr = JSONArray()
        list.forEach { g ->
            val m = JSONArray()
            g.members.forEach { m.put(JSONObject().put("n", it.name).put("p", it.paidMinor)) }
            arr.put(JSONObject().put("id", g.id).put("name", g.name).put("members", m).put("note", g.note))
        }
        prefs(c).edit().putString(K_GROUPS, arr.toString()).apply()
    }

    fun addGroup(c: Context, g: SplitGroup) { saveGroups(c, groups(c) + g) }
    fun updateGroup(c: Context, g: SplitGroup) = saveGroups(c, groups(c).map { if (it.id == g.id) g else it })
    fun deleteGroup(c: Context, id: String) = saveGroups(c, groups(c).filterNot { it.id == id })

    // ── Bills ──

    /** Bills, sorted by due day. */
    fun bills(c: Context): List<Bill> = runCatching {
        val raw = prefs(c).getString(K_BILLS, null) ?: return emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i -> runCatching {
            with(arr.getJSONObject(i)) {
                // A missing due day reads as 1 and a missing reminder lead as -1.
                Bill(getString("id"), getString("name"), getLong("amt"), optInt("day", 1),
                    optBoolean("auto"), ExCategory.of(optString("cat")), optString("clabel"),
                    optLong("paid"), BillKind.of(optString("kind")), Repeat.of(optString("rep")),
                    optLong("anchor"), optLong("until"), optInt("lead", -1),
                    optString("acct"), optBoolean("varamt"), optString("note"), optString("photo"))
            }
        }.getOrNull() }.sortedBy { it.dueDay }
    }.getOrDefault(emptyList())

    fun addBill(c: Context, b: Bill) { saveBills(c, bills(c) + b) }
    fun updateBill(c: Context, b: Bill) = saveBills(c, bills(c).map { if (it.id == b.id) b else it })
    fun deleteBill(c: Context, id: String) = saveBills(c, bills(c).filterNot { it.id == id })

    fun saveBills(c: Context, list: List<Bill>) {
        val arr = JSONArray()
        list.forEach { b -> arr.put(JSONObject().put("id", b.id).put("name", b.name)
            .put("amt", b.amountMinor).put("day", b.dueDay).put("auto", b.autopay)
            .put("cat", b.category.key).put("clabel", b.customLabel).put("paid", b.lastPaidDay)
            .put("kind", b.kind.key).put("rep", b.repeat.key).put("anchor", b.anchorDay)
            .put("until", b.repeatUntilDay).put("lead", b.reminderDays)
            .put("acct", b.accountId).put("varamt", b.variableAmount)
            .put("note", b.note).put("photo", b.photoUri)) }
        prefs(c).edit().putString(K_BILLS, arr.toString()).apply()
    }

    // ── Goals ──

    fun addGoal(c: Context, g: Goal) { saveGoals(c, goals(c) + g) }
    fun updateGoal(c: Context, g: Goal) = saveGoals(c, goals(c).map { if (it.id == g.id) g else it })
    fun deleteGoal(c: Context, id: String) = saveGoals(c, goals(c).filterNot { it.id == id })

    fun saveGoals(c: Context, list: List<Goal>) {
        val arr = JSONArray()
        list.forEach { g -> arr.put(JSONObject().put("id", g.id).put("name", g.name)
            .put("target", g.targetMinor).put("saved", g.savedMinor).put("date", g.targetDate)
            .put("emoji", g.emoji).put("monthly", g.monthlyMinor).put("note", g.note)
            .put("hold", g.onHold)) }
        prefs(c).edit().putString(K_GOALS, arr.toString()).apply()
    }

    /** CSV of every ledger entry: date, kind, amount, signed amount, currency,
     *  category, account(s), note — readable by a person and a spreadsheet. */
    fun exportCsv(c: Context): String {
        val names = accounts(c).associateBy { it.id }
        val sb = StringBuilder("date,kind,amount,signed_amount,currency,category,account,to_account,note\n")
        // Rows are oldest first. Amounts are written in each entry's own currency, and entries
        // outside the ledger currency are included.
        transactions(c).sortedBy { it.date }.forEach { t ->
            sb.append(LocalDate.ofEpochDay(t.date)).append(',').append(t.kind.name).append(',')
                .append(Money.toPlainDecimal(t.amountMinor, t.currency)).append(',')
                // Signed amount: expenses negative, income positive, transfers zero.
                .append(when (t.kind) {
                    // Example: a 250.00 expense gives the signed amount -250.00.
                    TxnKind.EXPENSE -> "-" + Money.toPlainDecimal(t.amountMinor, t.currency)
                    TxnKind.INCOME -> Money.toPlainDecimal(t.amountMinor, t.currency)
                    TxnKind.TRANSFER -> "0"
                }).append(',').append(t.currency).append(',')
                .append(csvQuote(t.customCategory.ifBlank { t.category.key })).append(',')
                .append(csvQuote(names[t.accountId]?.name ?: t.accountId)).append(',')
                .append(csvQuote(t.toAccountId?.let { names[it]?.name ?: it } ?: "")).append(',')
                .append(csvQuote(t.note)).append('\n')
        }
        return sb.toString()
    }

    /**
     * Restores the ledger from a JSON backup, replacing the stored arrays it
     * contains. Returns the number of entries, or -1 when the JSON has no
     * transactions or can't be read.
     */
    fun importJson(c: Context, json: String): Int = runCatching {
        val o = JSONObject(json)
        // Without "txns" the import returns -1 and writes nothing. Any parse failure also returns
        // -1.
        if (!o.has("txns")) return -1
        restoreFrom(c, o)
    }.getOrDefault(-1)

    // ── Backups ──

    fun markBackedUp(c: Context, atMillis: Long = System.currentTimeMillis()) =
        prefs(c).edit().putLong(K_LAST_BACKUP, atMillis).apply()
    fun lastBackupAt(c: Context): Long = prefs(c).getLong(K_LAST_BACKUP, 0L)

    // ── Budget month ──

    fun monthStartsOn(c: Context): Int = prefs(c).getInt(K_MONTH_START, 1).coerceIn(1, 28)
    fun setMonthStartsOn(c: Context, day: Int) =
        prefs(c).edit().putInt(K_MONTH_START, day.coerceIn(1, 28)).apply()

    // ── Accounts ──

    fun addAccount(c: Context, a: Account) {
        // A new primary account demotes every other account. Otherwise it is simply appended.
        saveAccounts(c, if (a.primary) accounts(c).map { it.copy(primary = false) }.plus(a) else accounts(c) + a)
    }
    fun updateAccount(c: Context, a: Account) {
        saveAccounts(c, accounts(c).map { if (it.id == a.id) a else if (a.primary) it.copy(primary = false) else it })
    }
    fun deleteAccount(c: Context, id: String) = saveAccounts(c, accounts(c).filterNot { it.id == id })

    // ─────────────────────────────────────────────────────────────────────────
    //  Budgets, reports and income — read against any set of transactions so a
    //  panel reading a filtered view stays on the same arithmetic as everyone else.
    // ─────────────────────────────────────────────────────────────────────────

    fun budgets(c: Context): List<Budget> = runCatching {
        val raw = prefs(c).getString(K_BUDGETS, null) ?: return emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i -> runCatching {
            with(arr.getJSONObject(i)) { Budget(ExCategory.of(getString("cat")), getLong("cap"), optString("clabel")) }
        }.getOrNull() }
    }.getOrDefault(emptyList())

    fun saveBudgets(c: Context, list: List<Budget>) {
        val arr = JSONArray()
        list.forEach { b -> arr.put(JSONObject().put("cat", b.category.key).put("cap", b.capMinor)
            .put("clabel", b.customLabel)) }
        prefs(c).edit().putString(K_BUDGETS, arr.toString()).apply()
    }

    /** Sum of every budget cap. */
    fun totalBudget(c: Context): Long = budgets(c).sumOf { it.capMinor }

    /** A cap of 0 or less clears the line. Any budget matching [choice] is replaced. */
    fun setBudget(c: Context, choice: CatChoice, capMinor: Long) {
        val rest = budgets(c).filterNot { it.choice.matches(choice) }
        // Any existing line matching the choice is dropped first, so the same category never ends
        // up with two lines. The custom label is saved trimmed.
        saveBudgets(c, if (capMinor <= 0L) rest else rest + Budget(choice.category, capMinor, choice.custom.trim()))
        notifyWidgets(c)
    }

    /** Ledger entries dated inside [period]. */
    fun inPeriod(txns: List<Txn>, period: ExPeriod): List<Txn> =
        txns.filter { it.date in period.startDay..period.endDay }

    /** Total real spend (transfers and income excluded). */
    fun spendInPeriod(c: Context, period: ExPeriod, txns: List<Txn> = transactions(c)): Long =
        spendable(ofLedgerCurrency(c, inPeriod(txns, period))).sumOf { it.amountMinor }

    /** Spend against one budget line over a period. */
    fun spendForBudget(c: Context, b: Budget, period: ExPeriod, txns: List<Txn> = transactions(c)): Long =
        spendable(ofLedgerCurrency(c, inPeriod(txns, period)))
            .filter { CatChoice(it.category, it.customCategory).matches(b.choice) }.sumOf { it.amountMinor }

    fun spendByCategory(c: Context, period: ExPeriod, txns: List<Txn> = transactions(c))
        : Map<ExCategory, Long> =
        spendable(ofLedgerCurrency(c, inPeriod(txns, period)))
            .groupBy { it.category }.mapValues { (_, v) -> v.sumOf { it.amountMinor } }

    /** Ledger entries that aren't in the ledger's currency — they sit out of
     *  [totals and charts][spendInPeriod]. */
    fun foreignCount(c: Context, txns: List<Txn> = transactions(c)) =
        txns.count { it.currency != currency(c) }

    /** Remove a custom category. Existing entries and budgets that used it keep
     *  their label; only the saved list forgets it. */
    fun removeCustomCategory(c: Context, name: String) {
        val arr = JSONArray()
        customCategories(c).filterNot { it.name.equals(name.trim(), ignoreCase = true) }
            .forEach { arr.put(JSONObject().put("n", it.name).put("e", it.emoji)) }
        prefs(c).edit().putString(K_CUSTOM_CATS, arr.toString()).apply()
    }

    /**
     * Rename a custom category: rewrites it in the saved list and relabels every
     * transaction + budget line that used it. Returns false (changes nothing) if
     * [oldName] is absent or either name is blank, or [newName] already exists.
     */
    fun renameCustomCategory(c: Context, oldName: String, newName: String): Boolean {
        val from = oldName.trim(); val to = newName.trim()
        if (from.isEmpty() || to.isEmpty()) return false
        // A rename that only changes case skips the existence check, which would otherwise match
        // the old name itself.
        if (!from.equals(to, true) && customCategoryExists(c, to)) return false
        val cats = customCategories(c)
        if (cats.none { it.name.equals(from, true) }) return false

        val arr = JSONArray()
        cats.forEach { cat ->
            arr.put(JSONObject().put("n", if (cat.name.equals(from, true)) to else cat.name)
                .put("e", cat.emoji))
        }
        prefs(c).edit().putString(K_CUSTOM_CATS, arr.toString()).apply()

        // The category is renamed in the saved list first, then in entries and budget lines, each
        // match compared trimmed and ignoring case.
        transactions(c).let { txns ->
            if (txns.any { it.customCategory.trim().equals(from, true) })
                saveTxns(c, txns.map { if (it.customCategory.trim().equals(from, true)) it.copy(customCategory = to) else it })
        }
        budgets(c).let { bs ->
            if (bs.any { it.customLabel.trim().equals(from, true) })
                saveBudgets(c, bs.map { if (it.customLabel.trim().equals(from, true)) it.copy(customLabel = to) else it })
        }
        notifyWidgets(c)
        return true
    }

    /** Income received inside [period] — day-granular like everything else. */
    fun incomeInPeriod(c: Context, period: ExPeriod, txns: List<Txn> = transactions(c)): Long =
        incomeOf(ofLedgerCurrency(c, inPeriod(txns, period))).sumOf { it.amountMinor }

}
