/*
 * Shows a live loudness reading from the microphone, with a gauge, a waveform, min/average/max
 * stats, a 60-point history chart and a table of reference levels. renderState() picks one of
 * three screens from whether a microphone exists and whether RECORD_AUDIO is granted. On the READY
 * screen it starts a daemon thread that reads mono PCM16 at 44100 Hz, turns each buffer into an
 * SPL value and 40 waveform bars, and posts them to the main thread's onReading(). The `recording`
 * flag and `recorder` reference are shared by that thread and the main thread, and together they
 * end the read loop. onPause() stops recording, and onResume() either re-renders or restarts it.
 */
package com.norvolio.smarttools.tools

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PointF
import android.graphics.Typeface
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.norvolio.smarttools.R
import com.norvolio.smarttools.cm.CmFormat
import com.norvolio.smarttools.cm.DbFormat
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.util.startActivitySafely
import com.norvolio.smarttools.view.BatteryChartView
import com.norvolio.smarttools.view.SpeedGaugeView
import com.norvolio.smarttools.view.WaveformView
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

/**
 * Sound Meter — live loudness (SPL, dB) from the microphone.
 *
 * Raw PCM16 is read with [AudioRecord] and converted to an approximate SPL
 * using a fixed offset.
 *
 * One state machine ([State]) drives the whole screen. The microphone
 * permission is requested only when the user taps the button.
 */
class SoundMeterActivity : BaseToolActivity() {

    /**
     * desiredState() never returns NONE, so NONE is only the starting value, and the first
     * comparison in onResume() against it always differs.
     */
    private enum class State { NONE, NO_MIC, PERMISSION, READY }

    private var state = State.NONE

    /**
     * The recording thread posts every reading through this handler, so views are only touched on
     * the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Volatile because the read loop polls it on its own thread while stopRecording() clears it
     * from the main thread.
     */
    @Volatile private var recording = false
    /**
     * The read loop also exits once this no longer points to its own AudioRecord, so replacing or
     * clearing it ends an older loop.
     */
    private var recorder: AudioRecord? = null

    // Live views
    private lateinit var gauge: SpeedGaugeView
    private lateinit var bigNum: TextView
    private lateinit var subNum: TextView
    private lateinit var wave: WaveformView
    private lateinit var minVal: TextView
    private lateinit var avgVal: TextView
    private lateinit var maxVal: TextView
    private lateinit var chart: BatteryChartView
    /**
     * onReading() compares each reading with the first value of each pair to choose which row's
     * TextView to highlight.
     */
    private val refRows = mutableListOf<Pair<Double, TextView>>() // spl -> row value

    /**
     * Starting at MAX_VALUE makes the first reading the minimum. maxSpl can start at 0 because
     * readings are clamped to zero or above.
     */
    private var minSpl = Double.MAX_VALUE
    private var maxSpl = 0.0
    private var sumSpl = 0.0
    /**
     * onReading() increments this before dividing sumSpl by it, so the average never divides by
     * zero.
     */
    private var count = 0L
    /**
     * Starting at 0 lets the first reading enter the history at once, because elapsedRealtime
     * counts from boot.
     */
    private var lastHistoryMs = 0L
    private val splHistory = ArrayList<Double>() // ~60 most recent points

    // --- Permission ---

    private val permLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // This is set after any result, so buildPermission() can tell a first request from a
            // later refusal.
            askedOnce = true
            renderState()
        }
    private var askedOnce = false

    // --- State machine ---

    private fun desiredState(): State {
        if (!hasMic()) return State.NO_MIC
        if (!hasPermission()) return State.PERMISSION
        return State.READY
    }

    /**
     * The whole screen is rebuilt from scratch on every call. The READY branch also calls
     * startRecording(), which returns early if a loop is already running.
     */
    private fun renderState() {
        content.removeAllViews()
        state = desiredState()
        when (state) {
            State.NO_MIC -> stateView(
                R.drawable.ic_tool_sound_meter, getString(R.string.sm_no_mic_title),
                getString(R.string.sm_no_mic_msg), null
            ) {}
            State.PERMISSION -> buildPermission()
            State.READY -> { buildReady(); startRecording() }
            State.NONE -> {}
        }
    }

    private fun buildPermission() {
        // shouldShowRequestPermissionRationale is also false before the first request, so
        // askedOnce is needed. Only after a refusal does false mean the dialog will no longer
        // appear, and the button then opens the app's settings instead.
        val permanentlyDenied = askedOnce &&
            !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
        val title = getString(if (permanentlyDenied) R.string.cm_permission_needed else R.string.sm_perm_title)
        val msg = getString(R.string.sm_perm_msg)
        val btn = getString(if (permanentlyDenied) R.string.cm_open_settings else R.string.cm_grant_mic)
        stateView(R.drawable.ic_tool_sound_meter, title, msg, btn) {
            if (permanentlyDenied) {
                // The Settings intent targets this package's own details page, where the user can
                // grant the permission by hand.
                val i = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null))
                startActivitySafely(i)
            } else permLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // --- Ready UI ---

    private fun buildReady() {
        // Each call creates new views and reassigns the lateinit fields, so onReading() always
        // writes to the screen currently shown.
        gauge = SpeedGaugeView(this)
        bigNum = TextView(this).apply {
            gravity = Gravity.CENTER
            textSize = 44f
            setTextColor(colorInt(R.color.st_text))
            typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)
            text = "0"
        }
        subNum = TextView(this).apply {
            gravity = Gravity.CENTER; textSize = 13f; setTextColor(colorInt(R.color.st_sub))
            text = "dB"
        }
        val numbers = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            addView(bigNum); addView(subNum)
        }
        val gaugeStack = FrameLayout(this).apply {
            // The 180dp number column is centred over the 230dp gauge so the reading sits inside
            // the arc.
            addView(gauge, FrameLayout.LayoutParams(dp(230), dp(230)))
            addView(numbers, FrameLayout.LayoutParams(dp(180), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        addCentered(gaugeStack, topMarginDp = 8)

        wave = WaveformView(this)
        content.addView(wave, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })

        val stats = addCard()
        minVal = stats.row(getString(R.string.cm_minimum), "—", Emphasis.GOOD)
        avgVal = stats.row(getString(R.string.cm_average), "—")
        maxVal = stats.row(getString(R.string.cm_maximum), "—", Emphasis.WARN)

        sectionLabel(getString(R.string.sm_last_60))
        chart = BatteryChartView(this)
        addCard().custom(chart, topDp = 10, bottomDp = 10)

        sectionLabel(getString(R.string.cm_reference))
        val ref = addCard()
        // Cleared so that a rebuild does not keep rows whose views were removed with the old
        // content.
        refRows.clear()
        for ((label, range, ref2) in getRef()) {
            val value = ref.row(label, range)
            refRows.add(ref2 to value)
        }

        // Disclaimer below the reference card.
        content.addView(TextView(this).apply {
            text = getString(R.string.sm_disclaimer)
            setTextColor(colorInt(R.color.st_sub)); textSize = 11.5f; setLineSpacing(0f, 1.1f)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
    }

    /**
     * A centred icon, title and message, with a button only when buttonLabel is non-null. NO_MIC
     * passes null and an empty lambda, so its onClick is never wired.
     */
    private fun stateView(iconRes: Int, title: String, message: String, buttonLabel: String?, onClick: () -> Unit) {
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(8), dp(48), dp(8), dp(8))
        }
        container.addView(
            FrameLayout(this).apply {
                setBackgroundResource(R.drawable.bg_icon_chip)
                addView(ImageView(this@SoundMeterActivity).apply {
                    setImageResource(iconRes); setColorFilter(colorInt(R.color.st_accent))
                }, FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER))
            }, LinearLayout.LayoutParams(dp(64), dp(64))
        )
        container.addView(TextView(this@SoundMeterActivity).apply {
            text = title; setTextColor(colorInt(R.color.st_text)); textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) })
        container.addView(TextView(this@SoundMeterActivity).apply {
            text = message; setTextColor(colorInt(R.color.st_sub)); textSize = 14f; gravity = Gravity.CENTER; setLineSpacing(0f, 1.15f)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8); leftMargin = dp(24); rightMargin = dp(24) })
        if (buttonLabel != null) {
            container.addView(
                MaterialButton(this@SoundMeterActivity).apply {
                    text = buttonLabel; isAllCaps = false; textSize = 16f
                    setBackgroundResource(R.drawable.bg_button_primary)
                    // This clears the MaterialButton tint so the drawable background shows in its
                    // own colours.
                    backgroundTintList = null
                    setTextColor(colorInt(R.color.st_white))
                    setOnClickListener { onClick() }
                    width = dp(240)
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(50)).apply { topMargin = dp(22) }
            )
        }
        content.addView(container, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    // --- Microphone ---

    private fun startRecording() {
        // This prevents a second read thread and never builds an AudioRecord without permission.
        if (recording || !hasPermission()) return
        val sampleRate = 44100
        // getMinBufferSize returns a negative error code on failure, and taking max with 4096
        // keeps the size positive.
        val bufSize = max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096)
        // The constructor can throw on bad parameters. Both a throw and an uninitialized recorder
        // end with a toast and no recording.
        val ar = runCatching {
            AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
        }.getOrNull()
        if (ar == null || ar.state != AudioRecord.STATE_INITIALIZED) {
            ar?.release(); toast(getString(R.string.sm_mic_unavailable)); return
        }
        // recorder is assigned before the thread starts, so the loop's identity check passes on
        // its first iteration.
        recorder = ar; ar.startRecording(); recording = true
        thread(isDaemon = true) {
            val buf = ShortArray(bufSize)
            while (recording && recorder === ar) {
                // Zero or negative results, which include error codes, are skipped, and the loop
                // simply tries again.
                val n = ar.read(buf, 0, buf.size)
                if (n > 0) {
                    // The copy is trimmed to the n samples actually read, so stale data from
                    // earlier reads does not enter the RMS or the bars.
                    val snapshot = buf.copyOf(n)
                    // coerceAtLeast clamps any negative result to 0, which keeps the stats, gauge
                    // and chart non-negative.
                    val spl = DbFormat.rmsToSpl(DbFormat.rms(snapshot), offset).coerceAtLeast(0.0)
                    val bars = downsample(snapshot, 40)
                    main.post { onReading(spl, bars) }
                }
            }
        }
    }

    /**
     * recording is cleared first so the loop stops. stop and release are guarded separately, so a
     * failing stop still lets release run.
     */
    private fun stopRecording() {
        recording = false
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
    }

    /** Fixed offset from the mic's dB(FS) level to the displayed SPL. */
    private val offset = 90.0

    /**
     * Splits the buffer into equal chunks and takes each chunk's peak absolute sample, scaled by
     * 32767. For 4410 samples and 40 bars, step is 110 and bar i covers samples 110i to 110i+109.
     * For a buffer shorter than `bars`, step is 0 and bars reuse single samples modulo the size. A
     * sample of -32768 gives a value just above 1.
     */
    private fun downsample(buf: ShortArray, bars: Int): FloatArray {
        if (buf.isEmpty() || bars <= 0) return FloatArray(0)
        val step = buf.size / bars
        if (step == 0) return FloatArray(bars) { kotlin.math.abs(buf[it % buf.size].toInt()) / 32767f }
        return FloatArray(bars) { i ->
            var m = 0
            val a = i * step; val b = min(a + step, buf.size)
            for (j in a until b) { val v = kotlin.math.abs(buf[j].toInt()); if (v > m) m = v }
            m / 32767f
        }
    }

    private fun onReading(spl: Double, bars: FloatArray) {
        // Readings posted just before the screen left READY are dropped here.
        if (state != State.READY) return
        minSpl = min(minSpl, spl); maxSpl = max(maxSpl, spl)
        sumSpl += spl; count++
        gauge.progress = (spl / 120.0).coerceIn(0.0, 1.0).toFloat()
        gauge.arcColor = colorInt(levelColor(spl))
        bigNum.text = "%.0f".format(spl)
        subNum.text = "dB · ${localizedName("cm_w_", CmFormat.dbWord(spl))}"
        wave.bars = bars
        minVal.text = "%.0f dB".format(minSpl)
        avgVal.text = "%.0f dB".format(sumSpl / count)
        maxVal.text = "%.0f dB".format(maxSpl)

        val now = SystemClock.elapsedRealtime()
        // At most one history point per second is stored, however often readings arrive.
        if (now - lastHistoryMs >= 1000) { // ~60 s of history at 1 Hz
            lastHistoryMs = now
            splHistory.add(spl)
            // Only the newest 60 points are kept, trimmed from the oldest end.
            while (splHistory.size > 60) splHistory.removeAt(0)
            val n = splHistory.size
            // x spreads the points evenly over 0–1, so three points sit at 0, 0.5 and 1, and a
            // single point sits at 0. y is the SPL divided by 120, clamped to 0–1.
            chart.setPoints(splHistory.mapIndexed { i, v ->
                PointF(if (n <= 1) 0f else i.toFloat() / (n - 1), (v / 120.0).toFloat().coerceIn(0f, 1f))
            })
        }
        // Highlight the reference row nearest the current reading.
        val nearest = refRows.minByOrNull { kotlin.math.abs(it.first - spl) }
        for ((_, valueView) in refRows) {
            // Rows are matched by view identity, so only one row is bold and accented at a time.
            val active = valueView === nearest?.second
            valueView.setTextColor(colorInt(if (active) R.color.st_accent else R.color.st_text))
            valueView.setTypeface(valueView.typeface, if (active) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    // --- Helpers ---

    private fun levelColor(spl: Double) = when {
        // Boundaries fall into the higher band, so 40 dB is accent and 90 dB is danger.
        spl < 40 -> R.color.st_good
        spl < 70 -> R.color.st_accent
        spl < 90 -> R.color.st_warn
        else -> R.color.st_danger
    }

    /** (label, typical range, approximate SPL to match for highlighting). */
    private fun getRef(): List<Triple<String, String, Double>> = listOf(
        Triple(getString(R.string.sm_ref_whisper), "20–30 dB", 25.0),
        Triple(getString(R.string.sm_ref_quiet_office), "40–50 dB", 45.0),
        Triple(getString(R.string.sm_ref_conversation), "55–65 dB", 60.0),
        Triple(getString(R.string.sm_ref_busy_traffic), "70–80 dB", 75.0),
        Triple(getString(R.string.sm_ref_power_tools), "90–100 dB", 95.0),
        Triple(getString(R.string.sm_ref_concert_siren), "110–120 dB", 115.0),
    )

    private fun hasMic() = packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
    private fun hasPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    override val toolTitle: String get() = getString(R.string.sm_title)
    /**
     * Building the content means choosing and drawing the current state.
     */
    override fun buildContent() = renderState()

    /**
     * The microphone is released whenever the activity is paused.
     */
    override fun onPause() { super.onPause(); stopRecording() }
    /**
     * The permission may change in Settings while the activity is away, so a changed state
     * re-renders. Otherwise a READY screen only restarts the recording that onPause() stopped.
     */
    override fun onResume() { super.onResume(); val s = desiredState(); if (s != state) renderState() else if (state == State.READY) startRecording() }
}
