package com.norvolio.smarttools.dn

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import com.norvolio.smarttools.data.BatteryHistoryStore

/**
 * [BatteryProvider] over the platform: the sticky ACTION_BATTERY_CHANGED broadcast for level,
 * status, temperature and voltage, BatteryManager for the charge counter and the time to full,
 * the framework's power profile for the design capacity, and [BatteryHistoryStore] for the
 * levels logged while the Battery tool was open.
 */
class AndroidBatteryProvider(private val context: Context) : BatteryProvider {

    private val manager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager

    override fun snapshot(): BatterySnapshot {
        // Registering no receiver only returns the last sticky broadcast.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: Intent()
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100).takeIf { it > 0 } ?: 100
        val levelPct = level * 100 / scale
        val status = when (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)) {
            BatteryManager.BATTERY_STATUS_CHARGING -> BatteryStatus.CHARGING
            BatteryManager.BATTERY_STATUS_FULL -> BatteryStatus.FULL
            BatteryManager.BATTERY_STATUS_DISCHARGING -> BatteryStatus.DISCHARGING
            else -> BatteryStatus.NOT_CHARGING
        }
        return BatterySnapshot(
            levelPct = levelPct,
            status = status,
            // The broadcast gives tenths of a degree and millivolts.
            temperatureC = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0,
            voltageV = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0,
            technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY).orEmpty(),
            currentFullMah = fullChargeMah(levelPct),
            designMah = designMah(),
            // The cycle count is in the broadcast from Android 14 only; -1 means not reported.
            cycleCount = intent.getIntExtra("android.os.extra.CYCLE_COUNT", -1),
            minutesRemaining = if (status == BatteryStatus.CHARGING) minutesToFull() else -1,
        )
    }

    /**
     * Apps may not read other apps' battery use (that needs the system's BATTERY_STATS), so
     * nothing is reported.
     */
    override fun usageSinceFullCharge(): List<BatteryUsageEntry> = emptyList()

    override fun levelHistory24h(): List<Pair<Long, Int>> {
        val cutoff = System.currentTimeMillis() - 24L * 3_600_000L
        return BatteryHistoryStore.get(context).read().filter { it.first >= cutoff }
    }

    /**
     * The charge now held, scaled up to 100 %: 3,000,000 µAh at 75 % gives 4000 mAh. 0 when the
     * device doesn't report its charge counter.
     */
    private fun fullChargeMah(levelPct: Int): Int {
        val microAmpHours = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
        if (microAmpHours <= 0 || levelPct <= 0) return 0
        return (microAmpHours / 1000L * 100L / levelPct).toInt()
    }

    /**
     * The design capacity has no public API; the framework's power profile holds it. 0 when it
     * can't be read.
     */
    private fun designMah(): Int = runCatching {
        val profile = Class.forName("com.android.internal.os.PowerProfile")
            .getConstructor(Context::class.java).newInstance(context)
        (profile.javaClass.getMethod("getBatteryCapacity").invoke(profile) as Double).toInt()
    }.getOrDefault(0)

    /** Minutes until full while charging (Android 9+), -1 when the system can't tell. */
    private fun minutesToFull(): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return -1
        val ms = manager.computeChargeTimeRemaining()
        return if (ms < 0) -1 else (ms / 60_000L).toInt()
    }
}
