/*
 * Shows a live memory dashboard and a one-shot "boost" result screen, and switches the single
 * content container between the two. renderOverview builds the gauge, four stat tiles and a
 * consumers card, then keeps references to the value views so updateOverview can refill them.
 * While the screen is resumed and not boosted, a main-thread runnable calls updateOverview every
 * two seconds, reading totals from ActivityManager and the cached figure from /proc/meminfo. boost
 * reads memory, requests garbage collection, reads again 500 ms later and hands both snapshots to
 * renderBoosted, which stops the refresh. The back button rebuilds the overview and restarts the
 * refresh.
 */
package com.norvolio.smarttools.tools

import android.app.ActivityManager
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.card.MaterialCardView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.RingGaugeView

import java.io.File

/** RAM & memory dashboard backed by ActivityManager, with a top-consumers breakdown and a one-tap
 *  boost (System.gc(), then the difference in available memory). */
class RamMonitorActivity : BaseToolActivity() {

    /**
     * One memory snapshot in bytes, with running as a process count; used and usedPct are derived
     * on each access rather than stored.
     */
    private data class Mem(val total: Long, val avail: Long, val cached: Long, val running: Int) {
        /**
         * Clamped at zero so a reading where avail exceeds total never yields negative usage.
         */
        val used: Long get() = (total - avail).coerceAtLeast(0L)
        /**
         * Integer percentage that truncates, and is 0 when total is zero to avoid dividing by
         * zero; e.g. total 8 GiB, avail 2 GiB gives used 6 GiB and 75.
         */
        val usedPct: Int get() = if (total == 0L) 0 else ((used * 100) / total).toInt()
    }

    /**
     * One process row for the consumers list; bytes is PSS already converted from kB.
     */
    private data class Consumer(val name: String, val bytes: Long)

    /**
     * The lateinit views below are assigned only in renderOverview, so updateOverview must never
     * run before it, or the first access throws.
     */
    private lateinit var ring: RingGaugeView
    private lateinit var freeVal: TextView
    private lateinit var cachedVal: TextView
    private lateinit var runningVal: TextView
    private lateinit var pressureVal: TextView
    private lateinit var consumersCard: Card

    /**
     * True while the boost result screen is shown; it makes tick stop rescheduling and keeps
     * onResume from restarting it.
     */
    private var boosted = false
    /**
     * Bound to the main looper, so tick and the boost delay run on the UI thread and may touch
     * views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling refresh; each run posts itself again 2000 ms later until it is removed or
     * boosted is set.
     */
    private val tick = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop, so views removed by renderBoosted are not
            // updated.
            if (boosted) return
            updateOverview()
            handler.postDelayed(this, 2_000)
        }
    }

    override val toolTitle: String get() = getString(R.string.dev_ram_title)

    /**
     * Not started when boosted, so returning to the result screen keeps it static.
     */
    override fun onResume() { super.onResume(); if (!boosted) handler.post(tick) }
    /**
     * Removes any pending tick so no refresh runs while paused.
     */
    override fun onPause() { super.onPause(); handler.removeCallbacks(tick) }

    override fun buildContent() = renderOverview()

    // ── overview
    private fun renderOverview() {
        // Reset so tick keeps rescheduling after returning from the boost screen.
        boosted = false
        content.removeAllViews()

        // The second argument of addCentered goes with its own layout handling.
        ring = RingGaugeView(this); addCentered(ring, 8)

        // Each tile returns its card and the value TextView; only the value views are kept so
        // updates can change text without rebuilding.
        val (tFree, vFree) = tile(R.drawable.ic_nav_settings, getString(R.string.dev_ram_free), "GB", Emphasis.GOOD)
        val (tCache, vCache) = tile(R.drawable.ic_memory, getString(R.string.dev_ram_cached), "GB", Emphasis.NONE)
        val (tRun, vRun) = tile(R.drawable.ic_apps, getString(R.string.dev_ram_running), getString(R.string.dev_ram_unit_apps), Emphasis.NONE)
        // An empty unit keeps the pressure tile from adding a unit label.
        val (tPress, vPress) = tile(R.drawable.ic_tool_speedometer, getString(R.string.dev_ram_pressure), "", Emphasis.WARN)
        freeVal = vFree; cachedVal = vCache; runningVal = vRun; pressureVal = vPress
        tileRow(tFree, tCache, 16); tileRow(tRun, tPress, 10)

        sectionLabel(getString(R.string.dev_ram_top_consumers))
        consumersCard = addCard()

        addPrimaryButton(getString(R.string.dev_ram_boost)).setOnClickListener { boost() }

        // Fills the new views at once, not waiting for the first tick.
        updateOverview()
    }

    /**
     * Builds a card with an icon and label header and a large value line; the value starts as "—"
     * until updateOverview fills it.
     */
    private fun tile(iconRes: Int, label: String, unit: String, emphasis: Emphasis): Pair<View, TextView> {
        val card = MaterialCardView(this).apply {
            setCardBackgroundColor(colorInt(R.color.st_surface))
            strokeColor = colorInt(R.color.st_border); strokeWidth = 1.dp(this); radius = 16.dp(this).toFloat(); cardElevation = 0f
        }
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(15.dp(this), 14.dp(this), 15.dp(this), 14.dp(this)) }
        body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(FrameLayout(this@RamMonitorActivity).apply {
                setBackgroundResource(R.drawable.bg_tool_icon)
                addView(ImageView(this@RamMonitorActivity).apply { setImageResource(iconRes); setColorFilter(colorInt(R.color.st_accent)) },
                    FrameLayout.LayoutParams(16.dp(this@RamMonitorActivity), 16.dp(this@RamMonitorActivity), Gravity.CENTER))
            }, LinearLayout.LayoutParams(30.dp(this@RamMonitorActivity), 30.dp(this@RamMonitorActivity)))
            addView(TextView(this@RamMonitorActivity).apply { text = label; setTextColor(colorInt(R.color.st_sub)); textSize = 12.5f },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = 8.dp(this@RamMonitorActivity) })
        })
        // The emphasis colour set here lasts only until updateOverview, which re-colours the
        // pressure value on each refresh.
        val value = TextView(this).apply { text = "—"; textSize = 22f; setTextColor(emphasisColor(emphasis)); setTypefaceBoldSans(this) }
        body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.BOTTOM
            addView(value)
            if (unit.isNotEmpty()) addView(TextView(this@RamMonitorActivity).apply { text = unit; textSize = 12.5f; setTextColor(colorInt(R.color.st_sub)) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = 4.dp(this@RamMonitorActivity); bottomMargin = 3.dp(this@RamMonitorActivity) })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 8.dp(this@RamMonitorActivity) })
        card.addView(body)
        return card to value
    }

    /**
     * Keeps the current font family and adds bold.
     */
    private fun setTypefaceBoldSans(tv: TextView) { tv.setTypeface(tv.typeface, Typeface.BOLD) }

    /**
     * Both children have zero width and weight 1, so they split the row equally, and their 5 dp
     * inner margins make a 10 dp gap.
     */
    private fun tileRow(left: View, right: View, topDp: Int) {
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(left, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = 5.dp(this@RamMonitorActivity) })
            addView(right, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = 5.dp(this@RamMonitorActivity) })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = topDp.dp(this@RamMonitorActivity) })
    }

    /**
     * Fetches the system service on each access instead of caching it.
     */
    private val activityManager get() = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    /**
     * Returns the "Cached:" value from /proc/meminfo in bytes, or 0 if the file cannot be read,
     * the line is missing or the digits don't parse.
     */
    private fun readCached(): Long = runCatching {
        val line = File("/proc/meminfo").readLines().firstOrNull { it.startsWith("Cached:") } ?: return 0L
        // Keeps every digit in the line and multiplies by 1024 to turn kB into bytes, e.g.
        // "Cached: 524288 kB" gives 536870912.
        line.filter { it.isDigit() }.toLongOrNull()?.times(1024) ?: 0L
    }.getOrDefault(0L)

    /**
     * Combines ActivityManager totals with the /proc cached value into one Mem.
     */
    private fun readMem(): Mem {
        val info = ActivityManager.MemoryInfo(); activityManager.getMemoryInfo(info)
        // A null process list counts as 0, and any exception from the call also gives 0.
        val running = runCatching { activityManager.runningAppProcesses?.size ?: 0 }.getOrDefault(0)
        return Mem(info.totalMem, info.availMem, readCached(), running)
    }

    /**
     * Own pid or own package name gets a fixed label; any other name keeps only the text after the
     * last dot, e.g. "a.b.mail" becomes "mail" and "a.b.app:sync" becomes "app:sync".
     */
    private fun labelFor(processName: String, pid: Int): String =
        if (pid == Process.myPid() || processName == packageName) "Smart Tools Pro" else processName.substringAfterLast('.')

    /**
     * Lists up to six processes by PSS, largest first; a null process list or any exception yields
     * an empty list.
     */
    private fun topConsumers(): List<Consumer> = runCatching {
        val procs = activityManager.runningAppProcesses ?: return@runCatching emptyList()
        // The returned array is matched to procs by index, so both lists keep the same order.
        val memInfos = activityManager.getProcessMemoryInfo(procs.map { it.pid }.toIntArray())
        procs.mapIndexedNotNull { i, proc ->
            val pss = memInfos.getOrNull(i)?.totalPss ?: 0
            // Processes with zero or missing PSS are dropped, and kB are converted to bytes.
            if (pss > 0) Consumer(labelFor(proc.processName, proc.pid), pss * 1024L) else null
        }.sortedByDescending { it.bytes }.take(6)
    }.getOrDefault(emptyList())

    /**
     * Divisor for binary gigabytes; formatting uses the default locale, so the decimal separator
     * may be a comma.
     */
    private val gib = 1024.0 * 1024.0 * 1024.0
    private fun formatGb(b: Long) = "%.1f".format(b / gib)
    /**
     * Rounds to whole GiB for the total, e.g. 7.6 GiB shows "8".
     */
    private fun formatGbWhole(b: Long) = "%.0f".format(b / gib)
    private fun formatMb(b: Long) = "%.0f MB".format(b / 1048576.0)
    /**
     * Maps usage to a label and colour: 85 and above high/danger, 60 to 84 medium/warn, below 60
     * low/good; e.g. 75 is medium.
     */
    private fun pressure(usedPct: Int) = when {
        usedPct >= 85 -> getString(R.string.dev_ram_pressure_high) to R.color.st_danger
        usedPct >= 60 -> getString(R.string.dev_ram_pressure_med) to R.color.st_warn
        else -> getString(R.string.dev_ram_pressure_low) to R.color.st_good
    }

    /**
     * Takes one fresh snapshot and pushes it into the gauge, tiles and consumers card, so all
     * figures on screen come from the same reading.
     */
    private fun updateOverview() {
        val m = readMem()
        val (p, pColor) = pressure(m.usedPct)
        // Gauge progress is a 0..1 fraction, e.g. 75 becomes 0.75.
        ring.progress = m.usedPct / 100f
        ring.centerText = formatGb(m.used) + " GB"
        ring.subText = getString(R.string.dev_ram_of_used, formatGbWhole(m.total))
        ring.arcColor = colorInt(pColor)
        freeVal.text = formatGb(m.avail)
        cachedVal.text = formatGb(m.cached)
        runningVal.text = m.running.toString()
        pressureVal.text = p; pressureVal.setTextColor(colorInt(pColor))
        // The consumers list is rebuilt on every refresh, as often as every two seconds.
        renderConsumers()
    }

    /**
     * Clears and rebuilds the card, showing a placeholder row when no consumer data is available;
     * the note is added in either case.
     */
    private fun renderConsumers() {
        consumersCard.clear()
        val tops = topConsumers()
        if (tops.isEmpty()) {
            consumersCard.row(getString(R.string.dev_ram_not_available), "")
        } else {
            // Bars are scaled to the largest entry; the floor of 1 keeps the division in
            // consumerRow above zero.
            val max = tops.maxOf { it.bytes }.coerceAtLeast(1L)
            tops.forEach { consumersCard.custom(consumerRow(it, max), topDp = 14, bottomDp = 12) }
        }
        consumersCard.custom(TextView(this).apply {
            text = getString(R.string.dev_ram_consumers_note); setTextColor(colorInt(R.color.st_sub)); textSize = 11.5f; setLineSpacing(0f, 1.1f)
        }, topDp = 14, bottomDp = 10)
    }

    /**
     * One row with icon, name, size in MB and a bar whose length is this process's share of the
     * largest entry.
     */
    private fun consumerRow(c: Consumer, max: Long): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        addView(FrameLayout(this@RamMonitorActivity).apply {
            setBackgroundResource(R.drawable.bg_tool_icon)
            addView(ImageView(this@RamMonitorActivity).apply { setImageResource(R.drawable.ic_apps); setColorFilter(colorInt(R.color.st_accent)) },
                FrameLayout.LayoutParams(20.dp(this@RamMonitorActivity), 20.dp(this@RamMonitorActivity), Gravity.CENTER))
        }, LinearLayout.LayoutParams(40.dp(this@RamMonitorActivity), 40.dp(this@RamMonitorActivity)).apply { marginEnd = 12.dp(this@RamMonitorActivity) })
        addView(LinearLayout(this@RamMonitorActivity).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(this@RamMonitorActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(TextView(this@RamMonitorActivity).apply { text = c.name; setTextColor(colorInt(R.color.st_text)); textSize = 15f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setTypefaceBoldSans(this) },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(TextView(this@RamMonitorActivity).apply { text = formatMb(c.bytes); setTextColor(colorInt(R.color.st_text)); textSize = 13.5f; setTypefaceBoldSans(this) })
            })
            // Clamped so small entries still show a stub, e.g. 20 MB against a 1000 MB maximum is
            // 0.02 and is raised to 0.05.
            val frac = (c.bytes.toFloat() / max).coerceIn(0.05f, 1f)
            addView(FrameLayout(this@RamMonitorActivity).apply {
                background = GradientDrawable().apply { cornerRadius = 3.dp(this@RamMonitorActivity).toFloat(); setColor(colorInt(R.color.st_field)) }
                val bar = View(this@RamMonitorActivity).apply {
                    background = GradientDrawable().apply { cornerRadius = 3.dp(this@RamMonitorActivity).toFloat(); setColor(colorInt(R.color.st_accent)) }
                }
                // Added at zero width because the track's width is unknown until layout.
                addView(bar, FrameLayout.LayoutParams(0, 6.dp(this@RamMonitorActivity)))
                // Runs after the track is laid out so width is real; the width is also kept to at
                // least 6 dp.
                post { bar.layoutParams = FrameLayout.LayoutParams((width * frac).toInt().coerceAtLeast(6.dp(this@RamMonitorActivity)), 6.dp(this@RamMonitorActivity)); bar.requestLayout() }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 6.dp(this@RamMonitorActivity)).apply { topMargin = 8.dp(this@RamMonitorActivity) })
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    // ── boost: collect garbage, then diff the memory reading after a short delay
    private fun boost() {
        // Snapshot taken before collection so the difference can be computed afterwards.
        val before = readMem()
        System.gc(); Runtime.getRuntime().gc()
        // The 500 ms delay gives collection time before the second reading; the view swap happens
        // in renderBoosted.
        handler.postDelayed({
            val after = readMem()
            // A drop in available memory counts as zero freed instead of a negative amount.
            val freed = (after.avail - before.avail).coerceAtLeast(0L)
            renderBoosted(before, after, freed)
        }, 500)
    }

    /**
     * Replaces the overview with the result screen; boosted is set and the tick removed first so a
     * pending refresh cannot touch the discarded views.
     */
    private fun renderBoosted(before: Mem, after: Mem, freed: Long) {
        boosted = true; handler.removeCallbacks(tick)
        content.removeAllViews()
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundResource(R.drawable.bg_hero); setPadding(20.dp(this), 22.dp(this), 20.dp(this), 22.dp(this))
            addView(TextView(this@RamMonitorActivity).apply { text = getString(R.string.dev_ram_memory_freed); setTextColor(colorInt(R.color.st_white)); alpha = 0.85f; textSize = 12f; letterSpacing = 0.08f; setTypefaceBoldSans(this) })
            // Shown to one decimal of GiB, so any amount under 0.05 GiB displays as "0.0 GB".
            addView(TextView(this@RamMonitorActivity).apply { text = "%.1f GB".format(freed / gib); setTextColor(colorInt(R.color.st_white)); textSize = 40f; typeface = Typeface.create("sans-serif-black", Typeface.NORMAL) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 4.dp(this@RamMonitorActivity) })
            // Any positive byte count picks the trimmed message, even when the figure above rounds
            // to 0.0.
            addView(TextView(this@RamMonitorActivity).apply { text = getString(if (freed > 0) R.string.dev_ram_cache_trimmed else R.string.dev_ram_already_optimized); setTextColor(colorInt(R.color.st_white)); alpha = 0.9f; textSize = 13f },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 6.dp(this@RamMonitorActivity) })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 8.dp(this@RamMonitorActivity) })

        sectionLabel(getString(R.string.dev_ram_before_after))
        val card = addCard()
        card.row(getString(R.string.dev_ram_used_before), formatGb(before.used) + " GB", Emphasis.WARN)
        card.row(getString(R.string.dev_ram_used_now), formatGb(after.used) + " GB")
        card.row(getString(R.string.dev_ram_free_now), formatGb(after.avail) + " GB", Emphasis.GOOD)
        // Only the label from pressure is used here; its colour is ignored.
        card.row(getString(R.string.dev_ram_memory_pressure), pressure(after.usedPct).first)

        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            addView(ImageView(this@RamMonitorActivity).apply { setImageResource(R.drawable.ic_check); setColorFilter(colorInt(R.color.st_good)) },
                LinearLayout.LayoutParams(20.dp(this@RamMonitorActivity), 20.dp(this@RamMonitorActivity)).apply { marginEnd = 8.dp(this@RamMonitorActivity) })
            addView(TextView(this@RamMonitorActivity).apply { text = getString(R.string.dev_ram_device_optimized); setTextColor(colorInt(R.color.st_good)); textSize = 15f; setTypefaceBoldSans(this) })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 20.dp(this@RamMonitorActivity) })

        // Rebuilds the overview, which clears boosted, then restarts the two-second refresh.
        addPrimaryButton(getString(R.string.dev_ram_back_to_monitor)).setOnClickListener { renderOverview(); handler.post(tick) }
    }
}
