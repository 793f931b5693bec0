package com.norvolio.smarttools.tools

import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.norvolio.smarttools.R
import com.norvolio.smarttools.pd.CountdownEngine
import com.norvolio.smarttools.pd.PdFormat
import com.norvolio.smarttools.pd.SystemCountdown
import com.norvolio.smarttools.pd.TimerState
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.view.RingGaugeView

/**
 * Countdown Timer: pick a preset or type a length, then start, pause, resume, add a minute or
 * reset through [CountdownEngine]. When the time is up the screen rings, buzzes and says so.
 */
class CountdownTimerActivity : BaseToolActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var ring: RingGaugeView
    private lateinit var minutes: NumField
    private lateinit var seconds: NumField
    private lateinit var label: NumField
    private lateinit var startButton: MaterialButton
    private var ringtone: Ringtone? = null

    /** Redraws four times a second while the screen is in front, and notices the end. */
    private val poll = object : Runnable {
        override fun run() {
            update()
            handler.postDelayed(this, 250)
        }
    }

    override val toolTitle: String get() = getString(R.string.pd_cd_title)

    override fun buildContent() {
        ring = RingGaugeView(this)
        addCentered(ring, 4)
        sectionLabel(getString(R.string.pd_cd_presets))
        val presets = engine.presetsSec
        addChipRow(presets.map { getString(R.string.pd_cd_minutes_short, it / 60) }, -1, 6).onChange { i ->
            minutes.set((presets[i] / 60).toString()); seconds.set("0")
        }
        minutes = addField(getString(R.string.pd_cd_minutes), "5", decimals = 0).also { it.set("5") }
        seconds = addField(getString(R.string.pd_cd_seconds), "0", decimals = 0).also { it.set("0") }
        label = addField(getString(R.string.pd_cd_label), getString(R.string.pd_cd_label_hint), numeric = false)
        startButton = addPrimaryButton(getString(R.string.pd_cd_start)).apply { setOnClickListener { onStartPause() } }
        addSecondaryButton(getString(R.string.pd_cd_add_minute)) { engine.addSeconds(60); update() }
        addSecondaryButton(getString(R.string.pd_cd_reset)) { stopRinging(); engine.reset(); update() }
        update()
    }

    override fun onResume() {
        super.onResume()
        handler.post(poll)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(poll)
        stopRinging()
    }

    /** One button starts, pauses and resumes, as the timer's state asks. */
    private fun onStartPause() {
        when (engine.status().state) {
            TimerState.RUNNING -> engine.pause()
            TimerState.PAUSED -> engine.resume()
            else -> {
                val total = (minutes.value()?.toInt() ?: 0) * 60 + (seconds.value()?.toInt() ?: 0)
                if (total < 1) { toast(getString(R.string.pd_cd_need_time)); return }
                announced = false
                engine.start(total, label.text())
            }
        }
        update()
    }

    private fun update() {
        val status = engine.status()
        ring.progress = status.pct / 100f
        ring.centerText = status.display
        ring.subText = status.label.ifEmpty { getString(R.string.pd_cd_of_total, PdFormat.clock(status.totalSec)) }
        ring.arcColor = colorInt(if (status.state == TimerState.DONE) R.color.st_danger else R.color.st_accent)
        startButton.text = getString(when (status.state) {
            TimerState.RUNNING -> R.string.pd_cd_pause
            TimerState.PAUSED -> R.string.pd_cd_resume
            else -> R.string.pd_cd_start
        })
        if (status.state == TimerState.DONE && !announced) {
            announced = true
            alert(status.label)
        }
    }

    /** Rings the alarm sound and buzzes until the person answers. */
    private fun alert(label: String) {
        ring.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, View.HAPTIC_FEEDBACK_ENABLED)
        ringtone = runCatching {
            RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))?.also { it.play() }
        }.getOrNull()
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.pd_cd_done_title))
            .setMessage(label.ifEmpty { getString(R.string.pd_cd_done_text) })
            .setPositiveButton(android.R.string.ok) { _, _ -> stopRinging() }
            .setOnDismissListener { stopRinging() }
            .show()
        logHistory(label.ifEmpty { getString(R.string.pd_cd_title) }, PdFormat.clock(engine.status().totalSec))
    }

    private fun stopRinging() {
        runCatching { ringtone?.stop() }
        ringtone = null
    }

    private companion object {
        /**
         * One countdown for the whole app, so it keeps running while the person is elsewhere and
         * the screen shows it again on return.
         */
        val engine: CountdownEngine = SystemCountdown()

        /** Whether the end of the current run has been announced; a new start clears it. */
        var announced = false
    }
}
