package com.norvolio.smarttools

import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.norvolio.smarttools.ads.AdManager
import com.norvolio.smarttools.ex.ExpenseReminders
import com.norvolio.smarttools.hm.HomeMaintScheduler
import com.norvolio.smarttools.xp.ExpiryReminders
import com.norvolio.smarttools.xp.ExpiryStore

/**
 * The process start: ads and Firebase come up before any screen uses them, and the one-shot
 * reminder alarms are armed again, since the system drops alarms when the app is force-stopped
 * (and on reboot, see BootReceiver).
 */
class SmartToolsApp : Application() {

    override fun onCreate() {
        super.onCreate()
        AdManager.init(this)
        FirebaseApp.initializeApp(this)
        // Remote.* read these until a fetch brings other values.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
        rearmAlarms(this)
    }

    companion object {
        /** Arms the next occurrence of every reminder the person has switched on. */
        fun rearmAlarms(context: Context) {
            ExpenseReminders.sync(context)
            // The expiry digest is on by default, but has nothing to say before any item exists.
            if (ExpiryStore.all(context).isNotEmpty()) ExpiryReminders.sync(context)
            HomeMaintScheduler.rescheduleAll(context)
        }
    }
}
