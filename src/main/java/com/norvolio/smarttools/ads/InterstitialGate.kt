package com.norvolio.smarttools.ads

import android.app.Activity
import android.content.Context

/**
 * Stands between a tap on a tool and the tool itself: every [EVERY_NTH_OPEN]th opening goes
 * through an interstitial ad first (for free users), the others open at once. The count is kept
 * in preferences so that restarting the app does not reset the rhythm.
 */
object InterstitialGate {

    /** One ad per this many tool openings; fewer would get in the way of quick tools. */
    private const val EVERY_NTH_OPEN = 3
    private const val FILE_NAME = "stp_ad_gate"
    private const val KEY_OPENS = "tool_opens"

    private fun opens(context: Context): Int =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getInt(KEY_OPENS, 0)

    /** Whether the next opening is the one an ad comes before. */
    private fun adIsNext(context: Context): Boolean = (opens(context) + 1) % EVERY_NTH_OPEN == 0

    /**
     * Counts this opening and calls [onContinue] once: straight away, or after the ad closes or
     * fails to show. AdManager itself skips the ad for Pro users and during its cooldown.
     */
    fun openTool(activity: Activity, toolName: String, onContinue: () -> Unit) {
        val showAd = adIsNext(activity)
        activity.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
            .putInt(KEY_OPENS, opens(activity) + 1).apply()
        if (showAd) AdManager.showInterstitialWithRetry(activity) { onContinue() }
        else onContinue()
    }

    /** Starts loading the interstitial ahead of the opening that will show it. */
    fun preloadIfNext(context: Context) {
        if (adIsNext(context)) AdManager.preloadInterstitial(context)
    }
}
