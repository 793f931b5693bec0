package com.norvolio.smarttools.data

import android.content.Context

/**
 * Groups home tools under an emoji and a name. label passes the name to catalogDisplay.
 */
data class HomeCategory(val emoji: String, val name: String, val tools: List<HomeTool>) {
    fun label(context: Context): String = catalogDisplay(context, name)
}
