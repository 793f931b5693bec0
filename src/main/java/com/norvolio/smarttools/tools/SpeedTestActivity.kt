/*
 * Runs a network speed test and shows it live on a gauge. buildContent lays out the gauge, the
 * large figure, the phase line, the start button and a hidden results card. runTest launches
 * client.run in lifecycleScope; each progress callback is moved to the UI thread and handled by
 * showProgress. When the run ends, the button comes back and either showResult fills and reveals
 * the card or an error message replaces the phase text. running keeps a second tap from starting
 * another test while one is active.
 */
package com.norvolio.smarttools.tools

import android.view.Gravity
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.norvolio.smarttools.R
import com.norvolio.smarttools.dn.DnFormat
import com.norvolio.smarttools.dn.HttpSpeedTestClient
import com.norvolio.smarttools.dn.SpeedResult
import com.norvolio.smarttools.dn.SpeedTestClient
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.view.SpeedGaugeView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Network speed test: ping, download and upload against the speed-test server, the gauge moving
 * with the speed as it is measured, then the results with a grade and what the connection is
 * good for. The server is the one the setting names ([HttpSpeedTestClient.BASE_URL_PROPERTY]).
 */
class SpeedTestActivity : BaseToolActivity() {

    /**
     * Created on first use, on the first tap of start.
     */
    private val client: SpeedTestClient by lazy { HttpSpeedTestClient(this) }

    private lateinit var gauge: SpeedGaugeView
    private lateinit var speed: TextView
    private lateinit var phase: TextView
    private lateinit var start: MaterialButton
    private lateinit var results: Card
    /**
     * The job of the test in progress; runTest checks it to refuse a second run.
     */
    private var running: Job? = null

    override val toolTitle: String get() = getString(R.string.spt_title)

    override fun buildContent() {
        gauge = SpeedGaugeView(this).also { addCentered(it, 8) }
        speed = TextView(this).apply {
            gravity = Gravity.CENTER; textSize = 36f; setTextColor(colorInt(R.color.st_text)); text = "0.0"
        }.also { addCentered(it, 4) }
        phase = TextView(this).apply {
            gravity = Gravity.CENTER; textSize = 14f; setTextColor(colorInt(R.color.st_sub)); text = getString(R.string.spt_ready)
        }.also { addCentered(it, 2) }
        start = addPrimaryButton(getString(R.string.spt_start))
        start.setOnClickListener { runTest() }
        results = addCard()
        results.inner.visibility = android.view.View.GONE
    }

    private fun runTest() {
        // The button is disabled as well, but this also stops any call that slips past it.
        if (running?.isActive == true) return
        start.isEnabled = false
        // Hides the previous results while the new test runs.
        results.inner.visibility = android.view.View.GONE
        running = lifecycleScope.launch {
            // runCatching turns any exception from the client into a failed outcome rather than a
            // crash.
            val outcome = runCatching {
                // The second callback value is not used; runOnUiThread is there because the
                // callback may come from a worker thread.
                client.run { value, _, step -> runOnUiThread { showProgress(value, step) } }
            }
            // The button is re-enabled on either outcome and relabelled for another run.
            start.isEnabled = true
            start.text = getString(R.string.spt_again)
            outcome.onSuccess { showResult(it) }.onFailure {
                // An IllegalStateException is shown as no server; any other failure gets the
                // generic message, and the gauge and figure go back to zero.
                phase.text = getString(if (it is IllegalStateException) R.string.spt_no_server else R.string.spt_failed)
                gauge.progress = 0f
                speed.text = "0.0"
            }
        }
    }

    private fun showProgress(value: Double, step: SpeedTestClient.Phase) {
        // Progress posted after the activity began finishing is dropped.
        if (isFinishing) return
        when (step) {
            SpeedTestClient.Phase.PING -> {
                phase.text = getString(R.string.spt_pinging)
                // Ping is shown in whole milliseconds; the gauge stays where it was.
                speed.text = getString(R.string.spt_ms, value.toInt())
            }
            SpeedTestClient.Phase.DOWNLOAD, SpeedTestClient.Phase.UPLOAD -> {
                phase.text = getString(if (step == SpeedTestClient.Phase.DOWNLOAD) R.string.spt_downloading else R.string.spt_uploading)
                speed.text = mbps(value)
                // The helper gives a percentage, so 50 becomes a gauge progress of 0.5.
                gauge.progress = DnFormat.speedToGaugePct(value) / 100f
            }
        }
    }

    private fun showResult(result: SpeedResult) {
        phase.text = getString(R.string.spt_done, result.grade)
        speed.text = mbps(result.downloadMbps)
        gauge.progress = DnFormat.speedToGaugePct(result.downloadMbps) / 100f
        // Cleared first so a second run does not stack rows under the first.
        results.clear()
        results.row(getString(R.string.spt_download), mbps(result.downloadMbps), Emphasis.ACCENT)
        results.row(getString(R.string.spt_upload), mbps(result.uploadMbps))
        results.row(getString(R.string.spt_ping), getString(R.string.spt_ms, result.pingMs))
        results.row(getString(R.string.spt_jitter), getString(R.string.spt_ms, result.jitterMs))
        // Download at 40 Mbps or more is good, 10 up to 40 is plain, and below 10 is a warning; 25
        // Mbps shows plain.
        results.row(getString(R.string.spt_grade), result.grade,
            if (result.downloadMbps >= 40) Emphasis.GOOD else if (result.downloadMbps >= 10) Emphasis.NONE else Emphasis.WARN)
        results.row(getString(R.string.spt_good_for), DnFormat.speedUseCase(result.downloadMbps))
        results.row(getString(R.string.spt_server), result.server)
        // The ISP row is left out when the result has none.
        if (result.isp.isNotEmpty()) results.row(getString(R.string.spt_isp), result.isp)
        results.row(getString(R.string.spt_connection), result.connType)
        results.inner.visibility = android.view.View.VISIBLE
        // Records the grade with download and upload in the tool's history.
        logHistory(result.grade, "↓ ${mbps(result.downloadMbps)} · ↑ ${mbps(result.uploadMbps)}")
    }

    private fun mbps(value: Double) = getString(R.string.spt_mbps, value)
}
