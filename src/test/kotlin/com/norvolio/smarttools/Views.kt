package com.norvolio.smarttools

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Every view under this one, depth first. */
fun View.descendants(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).descendants() } else emptyList()

/** The first text view under this one that shows exactly [text]. */
fun View.findText(text: String): TextView? =
    descendants().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
