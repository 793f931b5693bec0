package com.norvolio.smarttools.fb

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Small set of usage events sent to Firebase Analytics. Failures are swallowed
 * so logging never breaks the app.
 */
object Analytics {
    /**
     * Volatile so the double-checked read in fa() sees a fully set instance from any thread.
     */
    @Volatile private var instance: FirebaseAnalytics? = null

    /**
     * The application context is kept, so an Activity passed in is not held by this singleton.
     */
    private fun fa(ctx: Context): FirebaseAnalytics = instance ?: synchronized(this) {
        instance ?: FirebaseAnalytics.getInstance(ctx.applicationContext).also { instance = it }
    }

    /** A tool completed something; extra values are cut to 90 chars. */
    fun action(ctx: Context, tool: String, action: String, vararg extras: Pair<String, String>) {
        // Any failure, including getInstance, is dropped and the event is lost.
        runCatching {
            fa(ctx).logEvent("tool_action", Bundle().apply {
                putString("tool", tool); putString("action", action)
                // Keys are not cut. A repeated key overwrites the earlier value in the Bundle.
                extras.forEach { (k, v) -> putString(k, v.take(90)) }
            })
        }
    }

    /** A card opened by the user. */
    fun cardTap(ctx: Context, card: String, source: String) {
        // Blank card names log nothing.
        if (card.isBlank()) return
        runCatching {
            fa(ctx).logEvent("card_tap", Bundle().apply {
                putString(FirebaseAnalytics.Param.ITEM_NAME, card)
                putString("source", source)
            })
        }
    }

    /** A card that had no route to open. */
    fun cardUnrouted(ctx: Context, card: String) {
        if (card.isBlank()) return
        runCatching {
            fa(ctx).logEvent("card_unrouted", Bundle().apply {
                putString(FirebaseAnalytics.Param.ITEM_NAME, card)
            })
        }
    }

    /** The promo popup was clicked. */
    fun promoClick(ctx: Context, message: String) {
        runCatching {
            fa(ctx).logEvent("promo_click", Bundle().apply {
                putString("message", message.take(90))
            })
        }
    }

    /** A promo popup was shown to the user. */
    fun promoShown(ctx: Context, message: String) {
        runCatching {
            fa(ctx).logEvent("promo_shown", Bundle().apply {
                putString("message", message.take(90))
            })
        }
    }

    /** A tool surface was opened. */
    fun toolOpen(ctx: Context, name: String) {
        if (name.isBlank()) return
        runCatching {
            fa(ctx).logEvent("tool_open", Bundle().apply {
                putString(FirebaseAnalytics.Param.ITEM_NAME, name)
            })
        }
    }
}
