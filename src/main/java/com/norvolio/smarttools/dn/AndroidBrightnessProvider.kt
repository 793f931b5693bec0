package com.norvolio.smarttools.dn

import android.content.Context
import android.provider.Settings
import com.norvolio.smarttools.data.BrightnessStore
import com.norvolio.smarttools.receiver.BrightnessScheduleReceiver

/**
 * [BrightnessProvider] over Settings.System (the screen brightness, which needs the
 * WRITE_SETTINGS special access) and [BrightnessStore] for the schedules. Every change to the
 * schedules re-arms the alarm of [BrightnessScheduleReceiver], so the next start follows it.
 */
class AndroidBrightnessProvider(private val context: Context) : BrightnessProvider {

    private val store = BrightnessStore.get(context)

    /** Whether the person has let this app change system settings (granted in the system screen). */
    fun canWrite(): Boolean = runCatching { Settings.System.canWrite(context) }.getOrDefault(false)

    override fun currentBrightnessPct(): Int = BrightnessProvider.systemToUi(
        Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128))

    /** Without the grant the system refuses the write, so nothing is tried. */
    override fun setBrightnessPct(pct: Int) {
        if (!canWrite()) return
        // Adaptive brightness would override a fixed level at once.
        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, BrightnessProvider.uiToSystem(pct))
    }

    override fun schedules(): List<BrightnessSchedule> = store.schedules()

    override fun upsert(schedule: BrightnessSchedule): Long =
        store.upsert(schedule).id.also { BrightnessScheduleReceiver.arm(context) }

    override fun delete(id: Long) {
        store.delete(id)
        BrightnessScheduleReceiver.arm(context)
    }

    override fun setSchedulingEnabled(on: Boolean) {
        store.setMasterEnabled(on)
        BrightnessScheduleReceiver.arm(context)
    }
}
