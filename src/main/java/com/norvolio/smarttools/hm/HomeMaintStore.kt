/*
 * Stores maintenance tasks as one JSON array string in a preferences file, which is encrypted when
 * it can be created and a plain private file otherwise. Every read goes through all(), which
 * parses the stored list and sorts it by due time. Each write rebuilds the whole list and saves it
 * back, so get, upsert, delete and canAddMore all re-read the stored list first. The same file
 * also holds the next-id counter and the rewarded-unlock count.
 */
package com.norvolio.smarttools.hm

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.norvolio.smarttools.data.Pro
import org.json.JSONArray
import org.json.JSONObject

object HomeMaintStore {
    private const val FILE = "hm_data"
    private const val K_TASKS = "tasks"
    private const val K_NEXT_ID = "nextId"
    private const val K_REWARD_UNLOCKS = "rewardUnlocks"

    /** Free users can add up to this many tasks. Each rewarded unlock adds another REWARD_BATCH. */
    const val FREE_MAX_TASKS = 5
    const val REWARD_BATCH = 5

    @Volatile private var cached: SharedPreferences? = null

    /**
     * Double-checked locking builds the preferences once and caches them. Using applicationContext
     * keeps the cached instance from holding the caller's context.
     */
    private fun prefs(c: Context): SharedPreferences =
        cached ?: synchronized(this) {
            cached ?: buildPrefs(c.applicationContext).also { cached = it }
        }

    private fun buildPrefs(app: Context): SharedPreferences =
        try {
            val master = MasterKey.Builder(app)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                app,
                FILE,
                master,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            // If the encrypted store cannot be built, tasks go to an unencrypted private file
            // under the same name.
            app.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        }

    fun all(c: Context): List<MaintTask> = try {
        val raw = prefs(c).getString(K_TASKS, null) ?: return emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { i ->
            try {
            val o = arr.getJSONObject(i)
            MaintTask(
                id = o.getLong("id"),
                name = o.getString("name"),
                intervalDays = o.getInt("interval"),
                lastDoneMillis = if (o.has("last") && !o.isNull("last")) o.getLong("last") else null,
                notify = o.optBoolean("notify", true),
                notes = o.optString("notes"),
                createdAt = o.optLong("created"),
            )
            } catch (t: Throwable) {
                null
            }
        }
    } catch (t: Throwable) {
        // Unparsable JSON makes the whole list empty; a single malformed entry is skipped.
        emptyList()
    }.sortedBy { it.nextDueMillis }

    private fun save(c: Context, list: List<MaintTask>) {
        val arr = JSONArray()
        // org.json drops a key put with a null value, so a null lastDoneMillis leaves "last" out,
        // and all() reads that back as null.
        for (t in list) arr.put(
            JSONObject()
                .put("id", t.id).put("name", t.name).put("interval", t.intervalDays)
                .put("last", t.lastDoneMillis).put("notify", t.notify)
                .put("notes", t.notes).put("created", t.createdAt)
        )
        prefs(c).edit().putString(K_TASKS, arr.toString()).apply()
    }

    /** Cap: Pro unlimited, free = base cap + rewarded unlocks. */
    fun canAddMore(c: Context): Boolean {
        if (Pro.isActive(c)) return true
        // For example, with 2 rewarded unlocks a free user can hold 5 + 2 × 5 = 15 tasks.
        val cap = FREE_MAX_TASKS + rewardUnlocks(c) * REWARD_BATCH
        return all(c).size < cap
    }

    fun rewardUnlocks(c: Context): Int = prefs(c).getInt(K_REWARD_UNLOCKS, 0)

    fun grantRewardedUnlock(c: Context) {
        prefs(c).edit().putInt(K_REWARD_UNLOCKS, rewardUnlocks(c) + 1).apply()
    }

    fun get(c: Context, id: Long): MaintTask? = all(c).find { it.id == id }

    /** Insert (id == 0) or update. Returns the saved task with its assigned id. */
    fun upsert(c: Context, task: MaintTask): MaintTask {
        val list = all(c).toMutableList()
        val saved = if (task.id == 0L) {
            // Ids start at 1, so 0 stays free to mean a new task. The counter is advanced before
            // the list is saved.
            val id = prefs(c).getLong(K_NEXT_ID, 1)
            prefs(c).edit().putLong(K_NEXT_ID, id + 1).apply()
            task.copy(id = id)
        } else task
        val idx = list.indexOfFirst { it.id == saved.id }
        // An update keeps the task in its current slot, and the next read sorts the list again.
        if (idx >= 0) list[idx] = saved else list.add(saved)
        save(c, list)
        return saved
    }

    fun delete(c: Context, id: Long) {
        // An unknown id leaves the list unchanged, but the list is still written back.
        save(c, all(c).filterNot { it.id == id })
    }
}
