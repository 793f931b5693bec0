@file:JvmName("CatalogKt")

package com.norvolio.smarttools.data

import android.content.Context

/**
 * Localized label for a catalog name. The on-screen string is resolved from Android string
 * resources; the English name is the fallback for any entry without one. Resource keys are
 * lowercase-sanitized ("Text Finder" → string "catx_text_finder").
 */
fun catalogDisplay(context: Context, englishName: String): String {
    // Runs of characters outside a-z and 0-9 collapse to one underscore and are trimmed at the
    // ends. For example, "Wi-Fi Scan" becomes "catx_wi_fi_scan".
    val key = "catx_" + englishName.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
    val id = context.resources.getIdentifier(key, "string", context.packageName)
    // getIdentifier returns 0 when no string resource has that name.
    return if (id != 0) context.getString(id) else englishName
}
