/*
 * Lets the user pick a charge level of 80, 90 or 100 percent, then start or stop a foreground
 * service that gets that level as an int extra named "target". The segmented control keeps the
 * target field and the big preview figure in step. start reads the field when the button is
 * tapped, so the last choice made is what gets sent.
 */
package com.norvolio.smarttools.tools

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.service.BatteryChargeAlarmService
import com.norvolio.smarttools.ui.BaseToolActivity

class BatteryChargeAlarmActivity : BaseToolActivity() {
    override val toolTitle: String get() = getString(R.string.tool_battery_charge_alarm)
    /**
     * Starts at 80 to match segment 0 and the preview text "80"; change all three together.
     */
    private var target = 80

    override fun buildContent() {
        addInfoCard(R.drawable.ic_tool_battery_health_monitor, getString(R.string.battery_intro), R.color.st_accent, 0)
        sectionLabel(getString(R.string.section_alert_at))
        val options = listOf("80%", "90%", "100%")

        addBigResult("80", "%", getString(R.string.battery_preview), 12)
        // The big figure of the block just added, so the preview follows the chosen target.
        val preview = ((content.getChildAt(content.childCount - 1) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as TextView
        // The tapped index picks from the same order as options, so index 1 gives target 90 and
        // the preview shows "90".
        addSegmented(options, 0).onChange { target = listOf(80, 90, 100)[it]; preview.text = target.toString() }
        addPrimaryButton(getString(R.string.action_start_charge_alarm)).setOnClickListener { start() }
        addSecondaryButton(getString(R.string.action_stop_alarm)) {
            // Stops the service that start launched.
            stopService(Intent(this, BatteryChargeAlarmService::class.java))
            toast(getString(R.string.battery_alarm_stopped))
        }
    }

    private fun start() {
        // Starts the service as a foreground service.
        ContextCompat.startForegroundService(this, Intent(this, BatteryChargeAlarmService::class.java).putExtra("target", target))
        // The chip shows the same target value that was just sent to the service.
        addStatusChip(getString(R.string.battery_monitoring_until, target), R.color.st_good, R.drawable.ic_check, 12)
    }
}
