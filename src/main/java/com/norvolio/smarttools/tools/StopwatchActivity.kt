/*
 * A stopwatch screen that keeps its time as a stored total plus the span since the last start,
 * measured with SystemClock.elapsedRealtime. The start, pause, reset and lap actions change the
 * timing fields and then call render(), which clears content and rebuilds the tab switcher and
 * either the running tab or the laps tab. While the stopwatch runs and the running tab is shown, a
 * main-thread Runnable rewrites only the two readout TextViews. Lifecycle callbacks stop that loop
 * on pause and destroy, and restart it on resume.
 */
package com.norvolio.smarttools.tools

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp

class StopwatchActivity : BaseToolActivity() {

    override val toolTitle: String get() = getString(R.string.sw_title)

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Tab index 0 or 1, matching the position in the segmented control built in render().
     */
    private var tab = 0 // 0 running, 1 laps

    // timing state
    private var running = false
    /**
     * Only meaningful while running is true, because elapsed() ignores it otherwise.
     */
    private var startAt = 0L      // SystemClock when started
    private var accumulated = 0L  // ms before current run
    /**
     * Each entry is one split duration, not a cumulative time: laps taken at 5000 ms and 12000 ms
     * store 5000 and 7000.
     */
    private val laps = mutableListOf<Long>()
    /**
     * The elapsed total at the most recent lap, or 0 before any lap; lap() subtracts it to get the
     * next split.
     */
    private var lastLapAt = 0L

    /**
     * Both readout references are null while the laps tab is shown, so updateReadout() calls from
     * tick write nothing.
     */
    private var bigTv: TextView? = null
    private var centisTv: TextView? = null

    /**
     * Reposts itself every 40 ms, about 25 refreshes a second. The running check lets a post that
     * is already queued end the loop after a pause.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            updateReadout()
            handler.postDelayed(this, 40)
        }
    }

    override fun onPause() { super.onPause(); handler.removeCallbacks(tick) }
    override fun onResume() {
        super.onResume()
        // The existing callback is removed before posting, so resuming never starts a second loop.
        if (running && tab == 0) { handler.removeCallbacks(tick); handler.post(tick) }
    }
    override fun onDestroy() { super.onDestroy(); handler.removeCallbacks(tick) }

    override fun buildContent() {
        render()
    }

    /**
     * For example, with accumulated 3000 and a start 1500 ms ago, the result is 4500; when paused
     * it is accumulated alone.
     */
    private fun elapsed(): Long =
        accumulated + if (running) (SystemClock.elapsedRealtime() - startAt) else 0L

    private fun render() {
        content.removeAllViews()
        // Dropping the old references stops tick from updating views that the rebuild just
        // detached.
        bigTv = null; centisTv = null

        addSegmented(listOf(getString(R.string.sw_tab_running), getString(R.string.sw_tab_laps)), tab, 0).onChange {
            // A re-render happens only when the user picks a different tab.
            if (it != tab) { tab = it; render() }
        }

        if (tab == 0) renderRunning() else renderLaps()

        // Every action re-renders, so the pending tick is cleared first to keep exactly one loop
        // alive.
        if (running && tab == 0) { handler.removeCallbacks(tick); handler.post(tick) }
    }

    // ===== Running tab: orb readout + transport controls =====
    private fun renderRunning() {
        // big readout orb
        val orbHost = FrameLayout(this)
        val ring = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(colorInt(R.color.st_surface))
            setStroke(dp(orbHost, 3), colorInt(R.color.st_border))
        }
        orbHost.background = ring
        val ov = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        bigTv = TextView(this).apply {
            typeface = Typeface.MONOSPACE; textSize = 44f
            setTextColor(colorInt(R.color.st_text)); setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER_HORIZONTAL
        }
        centisTv = TextView(this).apply {
            typeface = Typeface.MONOSPACE; textSize = 20f
            setTextColor(colorInt(R.color.st_accent)); setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER_HORIZONTAL
        }
        ov.addView(bigTv!!, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        ov.addView(centisTv!!, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            // The negative margin pulls the centiseconds line up, close under the main digits.
            topMargin = -dp(this@StopwatchActivity, 8)
        })
        orbHost.addView(ov, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        content.addView(LinearLayout(this).apply { gravity = Gravity.CENTER_HORIZONTAL
            addView(orbHost, LinearLayout.LayoutParams(dp(this@StopwatchActivity, 230), dp(this@StopwatchActivity, 230)))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, -2).apply {
            topMargin = dp(this@StopwatchActivity, 10) })
        // Fills the new views at once; otherwise a paused readout, which gets no ticks, would stay
        // blank.
        updateReadout()

        // transport
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // There are three states. Idle with zero time shows Start. Running shows Lap and Stop.
        // Paused with time shows Reset and Resume.
        val notRunning = !running && accumulated <= 0L
        if (notRunning) {
            row.addView(btn(getString(R.string.sw_start), R.drawable.ic_play, accent = true) { start() },
                LinearLayout.LayoutParams(0, dp(this, 56), 1f))
        } else if (running) {
            row.addView(btn(getString(R.string.sw_lap), R.drawable.ic_tool_stopwatch) { lap() },
                LinearLayout.LayoutParams(0, dp(this, 56), 1f).apply { marginEnd = dp(this@StopwatchActivity, 6) })
            row.addView(btn(getString(R.string.sw_stop), R.drawable.ic_pause, danger = true) { pause() },
                LinearLayout.LayoutParams(0, dp(this, 56), 1f).apply { marginStart = dp(this@StopwatchActivity, 6) })
        } else {
            row.addView(btn(getString(R.string.sw_reset), R.drawable.ic_refresh) { reset() },
                LinearLayout.LayoutParams(0, dp(this, 56), 1f).apply { marginEnd = dp(this@StopwatchActivity, 6) })
            row.addView(btn(getString(R.string.sw_resume), R.drawable.ic_play, accent = true) { start() },
                LinearLayout.LayoutParams(0, dp(this, 56), 1f).apply { marginStart = dp(this@StopwatchActivity, 6) })
        }
        content.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, -2).apply {
            topMargin = dp(this@StopwatchActivity, 18) })

        if (laps.isNotEmpty()) {
            sectionLabel(getString(R.string.sw_recent_laps))
            val c = addCard()
            // Shows the three newest laps, newest first, and keeps their original 1-based numbers.
            laps.indices.reversed().take(3).forEach { i ->
                c.row(getString(R.string.sw_lap_n, i + 1), fmt(laps[i]))
            }
        }
    }

    // ===== Laps tab =====
    private fun renderLaps() {
        if (laps.isEmpty()) {
            addCard().row(getString(R.string.sw_no_laps), "")
            return
        }
        // The average is truncated to whole milliseconds. Tiles show seconds with one decimal, so
        // a best of 12340 ms reads "12.3".
        val best = laps.min(); val worst = laps.max(); val avg = laps.average().toLong()
        addStatTiles(listOf(
            StatTile(getString(R.string.sw_total), fmtShort(elapsed()), Emphasis.ACCENT),
            StatTile(getString(R.string.sw_laps), "${laps.size}"),
            StatTile(getString(R.string.sw_best), "%.1f".format(best / 1000.0), Emphasis.GOOD),
            StatTile(getString(R.string.sw_average), "%.1f".format(avg / 1000.0)),
        ), topMarginDp = 12)
        sectionLabel(getString(R.string.sw_all_laps))
        val c = addCard()
        for (i in laps.indices.reversed()) {
            val ms = laps[i]
            val em = when {
                // A single lap gets no badge. Best is checked before worst, so when every lap is
                // equal, all of them are marked best.
                laps.size > 1 && ms == best -> Emphasis.GOOD
                laps.size > 1 && ms == worst -> Emphasis.WARN
                else -> Emphasis.NONE
            }
            val tag = when (em) { Emphasis.GOOD -> getString(R.string.sw_best_badge); Emphasis.WARN -> getString(R.string.sw_worst_badge); else -> "" }
            c.custom(lapRow(i + 1, tag, fmt(ms), em), topDp = 14, bottomDp = 11)
        }
    }

    // ===== actions =====
    private fun start() {
        // Also used for Resume, because accumulated is kept and only startAt restarts.
        running = true; startAt = SystemClock.elapsedRealtime(); render()
    }
    private fun pause() {
        // elapsed() must be read before running is cleared, or the time of the current run would
        // be lost.
        accumulated = elapsed(); running = false; handler.removeCallbacks(tick); render()
    }
    private fun reset() {
        // Clearing lastLapAt along with laps makes the first lap after a reset measure from zero.
        running = false; accumulated = 0L; lastLapAt = 0L; laps.clear()
        handler.removeCallbacks(tick); render()
    }
    private fun lap() {
        val now = elapsed()
        laps.add(now - lastLapAt); lastLapAt = now; render()
    }

    private fun updateReadout() {
        val ms = elapsed()
        // For example, 125430 ms gives s = 125, which shows "02:05", and cs = 12543 % 100 = 43,
        // which shows ".43". Minutes are not wrapped into hours.
        val cs = (ms / 10) % 100
        val s = ms / 1000
        bigTv?.text = "%02d:%02d".format(s / 60, s % 60)
        centisTv?.text = ".%02d".format(cs.toInt())
    }

    // ===== widgets =====
    private fun lapRow(n: Int, badge: String, time: String, em: Emphasis): View =
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(this@StopwatchActivity).apply {
                text = getString(R.string.sw_lap_n, n); setTextColor(colorInt(R.color.st_sub)); textSize = 14f
            }, LinearLayout.LayoutParams(dp(this@StopwatchActivity, 56), -2))
            addView(TextView(this@StopwatchActivity).apply {
                text = badge; setTextColor(emphasisColor(em)); textSize = 12f; setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(TextView(this@StopwatchActivity).apply {
                text = time; typeface = Typeface.MONOSPACE; setTypeface(typeface, Typeface.BOLD); textSize = 16f
                setTextColor(emphasisColor(em))
            })
        }

    /**
     * When both flags are set, danger wins over accent. The accent and default styles clear
     * backgroundTintList so the drawable background shows untinted.
     */
    private fun btn(label: String, iconRes: Int, accent: Boolean = false, danger: Boolean = false, action: () -> Unit) =
        MaterialButton(this).apply {
            text = label; isAllCaps = false; textSize = 15f; gravity = Gravity.CENTER
            icon = ContextCompat.getDrawable(this@StopwatchActivity, iconRes)
            iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START; iconPadding = dp(this, 8)
            when {
                danger -> { setBackgroundColor(colorInt(R.color.st_danger)); setTextColor(colorInt(R.color.st_white)); iconTint = android.content.res.ColorStateList.valueOf(colorInt(R.color.st_white)) }
                accent -> { setBackgroundResource(R.drawable.bg_button_primary); backgroundTintList = null
                    setTextColor(colorInt(R.color.st_white)); iconTint = android.content.res.ColorStateList.valueOf(colorInt(R.color.st_white)) }
                else -> { setBackgroundResource(R.drawable.bg_field); backgroundTintList = null
                    setTextColor(colorInt(R.color.st_text)); iconTint = android.content.res.ColorStateList.valueOf(colorInt(R.color.st_text)) }
            }
            setOnClickListener { action() }
        }

    /**
     * Same layout as the readout on one line, so 65070 ms becomes "01:05.07".
     */
    private fun fmt(ms: Long): String {
        val cs = (ms / 10) % 100
        val s = ms / 1000
        return "%02d:%02d.%02d".format(s / 60, s % 60, cs)
    }
    /**
     * Drops centiseconds and leaves minutes unpadded, so 65070 ms becomes "1:05".
     */
    private fun fmtShort(ms: Long): String {
        val s = ms / 1000
        return "%d:%02d".format(s / 60, s % 60)
    }
}
