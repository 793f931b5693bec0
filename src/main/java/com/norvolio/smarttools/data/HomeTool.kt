package com.norvolio.smarttools.data

import android.content.Context

import androidx.annotation.DrawableRes

/** A home screen tool: its catalog name and the name of its drawable icon. */
data class HomeTool(val name: String, val icon: String) {
    /**
     * Resolves the icon by name at runtime; returns 0 when no drawable has that name.
     */
    @DrawableRes
    fun iconRes(context: Context): Int =
        context.resources.getIdentifier(icon, "drawable", context.packageName)
    fun label(context: Context): String = catalogDisplay(context, name)
}
