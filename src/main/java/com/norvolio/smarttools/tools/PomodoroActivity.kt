/*
 * Runs the Pomodoro screen, with a Focus tab that has a ring timer, session dots, reset and
 * play/pause buttons, and a Stats tab that has stat tiles and duration editors. Timer state lives
 * in PomodoroController. While the activity is resumed, a main-thread loop calls tick every 400 ms
 * and repaints the focus views. Play, pause and reset change the controller first and then send a
 * matching action string to PomodoroService. render() clears all view references and rebuilds the
 * content for the current tab. Config edits go through save(), which hands the new PomoConfig to
 * the controller and by default re-renders.
 */
package com.norvolio.smarttools.tools

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.pd.PdFormat
import com.norvolio.smarttools.pd.PomoConfig
import com.norvolio.smarttools.pd.PomoPhase
import com.norvolio.smarttools.pd.PomodoroController
import com.norvolio.smarttools.pd.TimerState
import com.norvolio.smarttools.service.PomodoroService
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.util.dp
import com.norvolio.smarttools.view.RingGaugeView
import java.util.Locale

/** Pomodoro: big ring timer driven by [PomodoroController], session dots,
 *  start/pause/reset, and a Stats tab (streak, sessions, durations). */
class PomodoroActivity : BaseToolActivity() {

    override val toolTitle: String get() = getString(R.string.pd_pomo_title)

    /**
     * Bound to the main looper, so the poll loop and the delayed refreshes all run on the UI
     * thread and may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Selected tab: 0 is Focus, and any other value renders Stats.
     */
    private var tab = 0
    /**
     * These view references are set only by renderFocus and cleared by render. While Stats is
     * shown they are null or empty, so updateFocusViews changes nothing.
     */
    private var ring: RingGaugeView? = null
    private var dotViews: List<View> = emptyList()
    private var sessionTv: TextView? = null
    private var playIcon: ImageView? = null
    /**
     * Limits the notification permission prompt to one request per activity instance.
     */
    private var askedNotif = false

    /**
     * Registered as a field initializer so it exists before the activity starts. The result is
     * ignored, so denial is not handled.
     */
    private val notifLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private fun ensureNotifPermission() {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older devices skip
        // the request.
        if (askedNotif || Build.VERSION.SDK_INT < 33) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) return
        // Set before launching, so a denial is not asked again by later taps or by the sound
        // switch.
        askedNotif = true
        notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Ticks the controller on every pass, even on the Stats tab, but repaints only on Focus. Then
     * it reschedules itself 400 ms later.
     */
    private val poll = object : Runnable {
        override fun run() {
            PomodoroController.tick(this@PomodoroActivity)
            if (tab == 0) updateFocusViews()
            handler.postDelayed(this, 400)
        }
    }

    /**
     * ensureLoaded runs before the first repaint, and posting poll starts the loop. onPause
     * removes the pending poll, so a later resume starts only one loop.
     */
    override fun onResume() { super.onResume(); PomodoroController.ensureLoaded(this); if (tab == 0) updateFocusViews(); handler.post(poll) }
    override fun onPause() { super.onPause(); handler.removeCallbacks(poll) }
    override fun onDestroy() { super.onDestroy(); handler.removeCallbacks(poll) }

    /**
     * Formats whole minutes. For example, 135 gives "2h 15m", 60 gives "1h 0m" and 45 gives "45m".
     */
    private fun fmtMins(m: Int) = if (m >= 60) "${m / 60}h ${m % 60}m" else "${m}m"

    /**
     * Builds a new oval for each dot. A filled dot uses the danger colour, and an empty dot uses
     * the field colour with a 1 dp border.
     */
    private fun dotBg(on: Boolean) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        if (on) setColor(colorInt(R.color.st_danger))
        else { setColor(colorInt(R.color.st_field)); setStroke(dp(1), colorInt(R.color.st_field_border)) }
    }

    private fun resetBg() = GradientDrawable().apply {
        shape = GradientDrawable.OVAL; setColor(colorInt(R.color.st_field))
        setStroke(dp(1), colorInt(R.color.st_border))
    }

    /**
     * Returns the clickable container together with its icon, so that updateFocusViews can swap
     * the play/pause image and set the description on the icon's parent.
     */
    private fun playButton(onClick: () -> Unit): Pair<View, ImageView> {
        val bg = GradientDrawable(GradientDrawable.Orientation.TL_BR,
            intArrayOf(colorInt(R.color.st_accent), colorInt(R.color.st_accent2))).apply { shape = GradientDrawable.OVAL }
        val fl = FrameLayout(this).apply { background = bg; isClickable = true; setOnClickListener { onClick() } }
        val icon = ImageView(this).apply {
            setImageResource(R.drawable.ic_play); setColorFilter(colorInt(R.color.st_white))
        }
        fl.addView(icon, FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER))
        return fl to icon
    }

    private fun circleButton(iconRes: Int, tint: Int, iconDp: Int, bg: Drawable, onClick: () -> Unit): View {
        val fl = FrameLayout(this).apply { background = bg; isClickable = true; setOnClickListener { onClick() } }
        val icon = ImageView(this).apply { setImageResource(iconRes); setColorFilter(tint) }
        fl.addView(icon, FrameLayout.LayoutParams(dp(iconDp), dp(iconDp), Gravity.CENTER))
        return fl
    }

    /**
     * Any state other than RUNNING, such as idle or paused, counts as start/resume. The permission
     * check comes first, so the first tap may show the system prompt.
     */
    private fun onPlayPause() {
        ensureNotifPermission()
        if (PomodoroController.state == TimerState.RUNNING) {
            PomodoroController.pause()
            PomodoroService.send(this, "com.norvolio.smarttools.pomo.PAUSE")
        } else {
            PomodoroController.startOrResume()
            PomodoroService.send(this, "com.norvolio.smarttools.pomo.START")
        }
        quickRefresh()
    }

    private fun onReset() {
        PomodoroController.reset()
        PomodoroService.send(this, "com.norvolio.smarttools.pomo.RESET")
        quickRefresh()
    }

    /** Refreshes the focus views shortly after play/pause/reset, ahead of the next poll. */
    private fun quickRefresh() {
        // Two early repaints at 80 and 260 ms, each checking the tab again, show the new state
        // without waiting up to 400 ms for the poll.
        handler.postDelayed({ if (tab == 0) updateFocusViews() }, 80)
        handler.postDelayed({ if (tab == 0) updateFocusViews() }, 260)
    }

    private fun sessionLine(): String {
        val cfg = PomodoroController.config.sessionsPerCycle
        return if (PomodoroController.phase == PomoPhase.FOCUS) {
            // The current focus session is clamped to 1..cfg. For example, with 4 per cycle and 4
            // completed, it reads 4 of 4, not 5.
            val n = (PomodoroController.sessionsCompleted + 1).coerceIn(1, cfg)
            getString(R.string.pd_pomo_session_line, n, cfg, cfg)
        } else {
            // A break shows its phase name, looked up through localizedName with the "pd_w_"
            // prefix, instead of a session number.
            localizedName("pd_w_", PomodoroController.phase.label).let {
                getString(R.string.pd_pomo_break_line, it, cfg)
            }
        }
    }

    private fun updateFocusViews() {
        val c = PomodoroController
        val isFocus = c.phase == PomoPhase.FOCUS
        ring?.run {
            progress = c.progress()
            centerText = PdFormat.clock(c.remainingSec())
            subText = localizedName("pd_w_", c.phase.label).uppercase(Locale.ROOT)
            arcColor = colorInt(if (isFocus) R.color.st_danger else R.color.st_accent)
        }
        val cfg = c.config.sessionsPerCycle
        // A focus session that is running or paused counts as a filled dot, and an idle one does
        // not. For example, with cfg 4, 2 completed and focus running, 3 dots fill. When idle, 2
        // dots fill. The total is clamped to 0..cfg.
        val completed = (c.sessionsCompleted + if (isFocus && c.state != TimerState.IDLE) 1 else 0)
            .coerceIn(0, cfg)
        // Dot i is filled when i < completed, so filled dots always form a run from the left.
        dotViews.forEachIndexed { i, v -> v.background = dotBg(i < completed) }
        sessionTv?.text = sessionLine()
        playIcon?.setImageResource(if (c.state == TimerState.RUNNING) R.drawable.ic_pause else R.drawable.ic_play)
        // The round button itself is what a tap or a screen reader lands on, so it says what it does now.
        (playIcon?.parent as? View)?.contentDescription = getString(if (c.state == TimerState.RUNNING) R.string.pd_pomo_pause else R.string.pd_pomo_start)
    }

    override fun buildContent() {
        PomodoroController.ensureLoaded(this)
        render()
    }

    private fun render() {
        content.removeAllViews()
        // Cleared before the rebuild so that polls and pending refreshes never write into views
        // from the previous tab.
        ring = null; dotViews = emptyList(); sessionTv = null; playIcon = null
        // Rebuilds only when the selection actually changes, so tapping the active segment does
        // nothing.
        addSegmented(listOf(getString(R.string.pd_pomo_tab_focus), getString(R.string.pd_pomo_tab_stats)), tab, 0).onChange {
            if (it != tab) { tab = it; render() }
        }
        if (tab == 0) renderFocus() else renderStats()
    }

    private fun renderFocus() {
        val c = PomodoroController
        // ring
        val r = RingGaugeView(this).also { ring = it }
        addCentered(r, 10)
        // session dots
        val cfg = c.config.sessionsPerCycle
        val dotsRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
        }
        val dv = mutableListOf<View>()
        // Creates one 12 dp dot per session in the cycle. A new sessionsPerCycle changes the dot
        // count only after the next render.
        repeat(cfg) {
            val v = View(this); dotsRow.addView(v, LinearLayout.LayoutParams(dp(12), dp(12)).apply { marginStart = dp(4); marginEnd = dp(4) })
            dv.add(v)
        }
        dotViews = dv; addCentered(dotsRow, 12)
        sessionTv = TextView(this).apply { setTextColor(colorInt(R.color.st_sub)); textSize = 13.5f; gravity = Gravity.CENTER }
        addCentered(sessionTv!!, 12)

        // The reset button (64 dp, 14 dp end margin) is added inside apply. The 78 dp play button
        // is added in also, after its icon has been stored in playIcon.
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            addView(circleButton(R.drawable.ic_refresh, colorInt(R.color.st_text), 26, resetBg()) { onReset() }
                .apply { contentDescription = getString(R.string.pd_pomo_reset) },
                LinearLayout.LayoutParams(dp(64), dp(64)).apply { marginEnd = dp(14) })
        }.also { row ->
            val (play, icon) = playButton { onPlayPause() }
            playIcon = icon
            row.addView(play, LinearLayout.LayoutParams(dp(78), dp(78)))
            addCentered(row, 18)
        }
        // Paints the new views at once instead of leaving them blank until the next poll.
        updateFocusViews()
    }

    private fun renderStats() {
        val c = PomodoroController
        // Stats are read once per render, and the poll does not refresh this tab, so values stay
        // fixed until the tab is rebuilt.
        val s = c.stats(this)
        addIconTiles(listOf(
            IconTile(R.drawable.ic_tool_pomodoro_focus_timer, getString(R.string.pd_pomo_sessions_today), s.sessionsToday.toString(), tint = Emphasis.ACCENT),
            IconTile(R.drawable.ic_clock, getString(R.string.pd_pomo_focus_time), fmtMins(s.focusMinutesToday)),
            IconTile(R.drawable.ic_flame, getString(R.string.pd_pomo_day_streak), s.dayStreak.toString(), tint = Emphasis.WARN),
            IconTile(R.drawable.ic_trophy, getString(R.string.pd_pomo_this_week), s.sessionsThisWeek.toString()),
        ), 16)

        sectionLabel(getString(R.string.pd_pomo_durations))
        val cfg = c.config
        val card = addCard()
        // Each row has a label that takes the spare width, a bold value and a chevron. The whole
        // row is one click target that opens the editor.
        fun durRow(label: String, value: String, onClick: () -> Unit) {
            card.custom(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; isClickable = true; setOnClickListener { onClick() }
                addView(TextView(this@PomodoroActivity).apply { setTextAppearance(R.style.Text_STP_RowLabel); text = label },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(TextView(this@PomodoroActivity).apply { text = value; setTextColor(colorInt(R.color.st_text)); textSize = 14f; setTypeface(typeface, android.graphics.Typeface.BOLD) })
                addView(ImageView(this@PomodoroActivity).apply { setImageResource(R.drawable.ic_chevron); setColorFilter(colorInt(R.color.st_sub)) },
                    LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginStart = dp(4) })
            }, topDp = 14, bottomDp = 13)
        }
        durRow(getString(R.string.pd_pomo_focus), "${cfg.focusMin} min") {
            // Focus length is limited to 1..120 minutes. Saves copy c.config, since the switches
            // below change it without a re-render.
            editNumber(getString(R.string.pd_pomo_focus_len), cfg.focusMin, 1, 120) { save(c.config.copy(focusMin = it)) }
        }
        // The short break is limited to 1..60 minutes.
        durRow(getString(R.string.pd_pomo_short_break), "${cfg.shortBreakMin} min") {
            editNumber(getString(R.string.pd_pomo_short_len), cfg.shortBreakMin, 1, 60) { save(c.config.copy(shortBreakMin = it)) }
        }
        // The long break is limited to 1..60 minutes.
        durRow(getString(R.string.pd_pomo_long_break), "${cfg.longBreakMin} min") {
            editNumber(getString(R.string.pd_pomo_long_len), cfg.longBreakMin, 1, 60) { save(c.config.copy(longBreakMin = it)) }
        }
        // Sessions per cycle is limited to 2..12. The default re-render shows the new value, and
        // the dots change when Focus is rebuilt.
        durRow(getString(R.string.pd_pomo_sessions_cycle), cfg.sessionsPerCycle.toString()) {
            editNumber(getString(R.string.pd_pomo_sessions_cycle), cfg.sessionsPerCycle, 2, 12) { save(c.config.copy(sessionsPerCycle = it)) }
        }
        // Saves without re-rendering so the switch keeps its view. Later edits read c.config, not
        // the captured cfg, so this change is not lost.
        addSwitchRow(getString(R.string.pd_pomo_auto_breaks), cfg.autoStartBreaks).switch.setOnCheckedChangeListener { _, v -> save(c.config.copy(autoStartBreaks = v), rerender = false) }
        // Turning sound on asks for notification permission first, subject to the same
        // once-per-instance limit.
        addSwitchRow(getString(R.string.pd_pomo_sound), cfg.soundOnDone).switch.setOnCheckedChangeListener { _, v -> if (v) ensureNotifPermission(); save(c.config.copy(soundOnDone = v), rerender = false) }
        content.addView(TextView(this).apply {
            text = getString(R.string.pd_pomo_note); setTextColor(colorInt(R.color.st_sub)); textSize = 12f; setLineSpacing(0f, 1.15f)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) })
    }

    /**
     * Shows a numeric-only input, starting with the current value and the cursor at its end.
     */
    private fun editNumber(title: String, current: Int, min: Int, max: Int, onSet: (Int) -> Unit) {
        val edit = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER; setText(current.toString()); setSelection(text.length)
        }
        val wrap = LinearLayout(this).apply { setPadding(dp(20), dp(8), dp(20), 0); addView(edit) }
        AlertDialog.Builder(this).setTitle(title).setView(wrap)
            .setPositiveButton(getString(R.string.pd_pomo_set)) { _, _ ->
                val v = edit.text.toString().toIntOrNull() ?: current
                onSet(v.coerceIn(min, max))
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /**
     * Passes the new config to the controller. By default it rebuilds the current tab so the
     * duration rows show the new values.
     */
    private fun save(c: PomoConfig, rerender: Boolean = true) {
        PomodoroController.setConfig(this, c)
        if (rerender) render()
    }

}
