package com.norvolio.smarttools.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/**
 * App-wide settings in the SharedPreferences file "stp_prefs" (listed first in [Backup]):
 * currency and units, theme, favorites and recents, rating and push flags and the per-feature
 * reward unlocks; the stored Pro purchase is kept apart in "stp_purchase".
 */
class Prefs private constructor(context: Context) {

    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * The purchase flag lives in its own file: Backup rewrites "stp_prefs" on import, and a
     * restored backup must not be able to grant Pro.
     */
    private val purchase: SharedPreferences =
        context.applicationContext.getSharedPreferences(PURCHASE_FILE_NAME, Context.MODE_PRIVATE)

    // --- Currency and units ---------------------------------------------

    /** ISO 4217 code; INR, the same fallback as [RegionDefaults.currency], until one is stored. */
    var currencyCode: String
        get() = sp.getString(KEY_CURRENCY, null) ?: DEFAULT_CURRENCY
        set(value) = sp.edit().putString(KEY_CURRENCY, value).apply()

    /**
     * True once a currency has been stored, by the user or by an earlier region seed, so
     * [RegionDefaults.seedIfUnset] never overwrites it.
     */
    val hasExplicitCurrency: Boolean get() = sp.contains(KEY_CURRENCY)

    /** "metric" or "imperial" ([AppUnits.seedSystemFor]); metric until one is stored. */
    var unitSystem: String
        get() = sp.getString(KEY_UNIT_SYSTEM, null) ?: DEFAULT_UNIT_SYSTEM
        set(value) = sp.edit().putString(KEY_UNIT_SYSTEM, value).apply()

    /** True once a unit system has been stored, as for [hasExplicitCurrency]. */
    val hasExplicitUnitSystem: Boolean get() = sp.contains(KEY_UNIT_SYSTEM)

    /*
     * Per-value unit keys (AppUnits enum keys). Blank means "not chosen", which AppUnits resolves
     * to the seed of [unitSystem].
     */
    var unitTemp: String
        get() = sp.getString("unit_temp", "").orEmpty()
        set(value) = sp.edit().putString("unit_temp", value).apply()
    var unitSpeed: String
        get() = sp.getString("unit_speed", "").orEmpty()
        set(value) = sp.edit().putString("unit_speed", value).apply()
    var unitVolume: String
        get() = sp.getString("unit_volume", "").orEmpty()
        set(value) = sp.edit().putString("unit_volume", value).apply()
    var unitWeight: String
        get() = sp.getString("unit_weight", "").orEmpty()
        set(value) = sp.edit().putString("unit_weight", value).apply()
    var unitLength: String
        get() = sp.getString("unit_length", "").orEmpty()
        set(value) = sp.edit().putString("unit_length", value).apply()
    var unitDistance: String
        get() = sp.getString("unit_distance", "").orEmpty()
        set(value) = sp.edit().putString("unit_distance", value).apply()

    /** Set by the units setup screen (also on Skip); after that the region guess stops. */
    var unitsChosen: Boolean
        get() = sp.getBoolean("units_chosen", false)
        set(value) = sp.edit().putBoolean("units_chosen", value).apply()

    // --- Appearance and notifications -----------------------------------

    /** 0 = follow the system, 1 = light, 2 = dark (see WidgetTheme.isDark). */
    var themeMode: Int
        get() = sp.getInt("theme_mode", 0)
        set(value) = sp.edit().putInt("theme_mode", value).apply()

    /** On until the user turns it off; PushService drops messages while it is off. */
    var pushEnabled: Boolean
        get() = sp.getBoolean("push_enabled", true)
        set(value) = sp.edit().putBoolean("push_enabled", value).apply()

    // --- Favorites and recents ------------------------------------------

    fun isFavorite(name: String): Boolean = name in favorites()

    /** Pins or unpins [name]; returns true when it is now a favorite. */
    fun toggleFavorite(name: String): Boolean {
        val set = favorites().toMutableSet()
        val now = name !in set
        if (now) set.add(name) else set.remove(name)
        // A fresh set is stored: SharedPreferences must not be handed back the set it returned.
        sp.edit().putStringSet(KEY_FAVORITES, set).apply()
        return now
    }

    private fun favorites(): Set<String> = sp.getStringSet(KEY_FAVORITES, null).orEmpty()

    /** Tool names, most recently opened first. */
    fun recents(): List<String> {
        val raw = sp.getString(KEY_RECENTS, null) ?: return emptyList()
        // Corrupt JSON empties the list rather than breaking the home screen.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }
        }.getOrDefault(emptyList())
    }

    /**
     * Moves [name] to the front. More than the home screen's 8 are kept, because it drops names
     * the catalog no longer has before taking 8.
     */
    fun addRecent(name: String) {
        val list = listOf(name) + recents().filter { it != name }
        sp.edit().putString(KEY_RECENTS, JSONArray(list.take(MAX_RECENTS)).toString()).apply()
    }

    // --- Rating ---------------------------------------------------------

    var hasRated: Boolean
        get() = sp.getBoolean("has_rated", false)
        set(value) = sp.edit().putBoolean("has_rated", value).apply()

    var rateNeverAsk: Boolean
        get() = sp.getBoolean("rate_never_ask", false)
        set(value) = sp.edit().putBoolean("rate_never_ask", value).apply()

    // --- Pro and reward unlocks -----------------------------------------

    /** The stored purchase flag: false until the paywall records a purchase. */
    var isPro: Boolean
        get() = purchase.getBoolean("is_pro", false)
        set(value) = purchase.edit().putBoolean("is_pro", value).apply()

    /** Rewarded-ad photo batches granted so far (see Pro.canAddPhoto). */
    var photoRewardUnlocks: Int
        get() = sp.getInt("photo_reward_unlocks", 0)
        set(value) = sp.edit().putInt("photo_reward_unlocks", value).apply()

    /*
     * The reward sheets call setX(true) while Pro reads the property, so these are read-only
     * properties with explicit setter functions (a var's own setter would clash on the JVM).
     */
    val expensesBackupUnlockedViaReward: Boolean
        get() = sp.getBoolean(KEY_EXPENSES_BACKUP_REWARD, false)

    fun setExpensesBackupUnlockedViaReward(unlocked: Boolean) =
        sp.edit().putBoolean(KEY_EXPENSES_BACKUP_REWARD, unlocked).apply()

    val statusSaverUnlockedViaReward: Boolean
        get() = sp.getBoolean(KEY_STATUS_SAVER_REWARD, false)

    fun setStatusSaverUnlockedViaReward(unlocked: Boolean) =
        sp.edit().putBoolean(KEY_STATUS_SAVER_REWARD, unlocked).apply()

    val widgetsUnlockedViaReward: Boolean
        get() = sp.getBoolean(KEY_WIDGETS_REWARD, false)

    val invoiceTemplatesUnlockedViaReward: Boolean
        get() = sp.getBoolean(KEY_INVOICE_TEMPLATES_REWARD, false)

    fun setInvoiceTemplatesUnlockedViaReward(unlocked: Boolean) =
        sp.edit().putBoolean(KEY_INVOICE_TEMPLATES_REWARD, unlocked).apply()

    companion object {
        private const val FILE_NAME = "stp_prefs"
        private const val PURCHASE_FILE_NAME = "stp_purchase"
        private const val DEFAULT_CURRENCY = "INR"
        private const val DEFAULT_UNIT_SYSTEM = "metric"
        private const val KEY_CURRENCY = "currency_code"
        private const val KEY_UNIT_SYSTEM = "unit_system"
        private const val KEY_FAVORITES = "favorites"
        private const val KEY_RECENTS = "recents"
        private const val MAX_RECENTS = 20
        private const val KEY_EXPENSES_BACKUP_REWARD = "expenses_backup_reward"
        private const val KEY_STATUS_SAVER_REWARD = "status_saver_reward"
        private const val KEY_WIDGETS_REWARD = "widgets_reward"
        private const val KEY_INVOICE_TEMPLATES_REWARD = "invoice_templates_reward"

        /**
         * A light wrapper made per call: all state lives in SharedPreferences (which caches the
         * file), so nothing here outlives the Application it was read from.
         */
        fun get(context: Context): Prefs = Prefs(context)
    }
}
