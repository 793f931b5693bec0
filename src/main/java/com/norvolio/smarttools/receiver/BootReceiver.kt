package com.norvolio.smarttools.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norvolio.smarttools.SmartToolsApp

/** A reboot clears every alarm; this arms the reminders again without the app being opened. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        SmartToolsApp.rearmAlarms(context)
    }
}
