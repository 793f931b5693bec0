/*
 * Builds drawables and plain views that share one color palette, resolving colors from resources
 * and converting dp sizes through the given context at call time. Each builder returns a newly
 * constructed object, so a caller can change one result without affecting another.
 */
package com.norvolio.smarttools.inv

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.util.dp

/** Shared Invoice Noir drawables and colors (bottom sheets, fields, badges, dividers). */
object InvoiceNoirUi {
    fun color(context: Context, res: Int): Int = ContextCompat.getColor(context, res)

    /**
     * The gradient runs from the accent color at the top-left to the deeper accent at the
     * bottom-right.
     */
    fun accentGradient(context: Context, cornerDp: Int): GradientDrawable {
        return GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(
                color(context, R.color.inv_accent),
                color(context, R.color.inv_accent_deep),
            ),
        ).apply { cornerRadius = context.dp(cornerDp).toFloat() }
    }

    /**
     * Fill and stroke default to the surface and soft line colors, resolved from the same context.
     */
    fun fieldBg(
        context: Context,
        cornerDp: Int,
        fillColor: Int = color(context, R.color.inv_surface),
        strokeColor: Int = color(context, R.color.inv_line_soft),
        strokeDp: Int = 1,
    ): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = context.dp(cornerDp).toFloat()
            setColor(fillColor)
            setStroke(context.dp(strokeDp), strokeColor)
        }
    }

    fun sheetRootBg(context: Context): GradientDrawable {
        val r = context.dp(26).toFloat()
        return GradientDrawable().apply {
            // Radii pairs go top-left, top-right, bottom-right, bottom-left, so only the top
            // corners are rounded, which suits a sheet anchored to the bottom edge.
            cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
            setColor(color(context, R.color.inv_surface))
        }
    }

    fun sheetHandleBg(context: Context): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = context.dp(3).toFloat()
            setColor(color(context, R.color.inv_line))
        }
    }

    fun badgeCircleBg(context: Context): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color(context, R.color.inv_surface3))
            setStroke(context.dp(1), color(context, R.color.inv_accent_dim))
        }
    }

    /**
     * Only the color is set here; the caller must give the view its size through layout params.
     */
    fun divider(context: Context): View {
        return View(context).apply {
            setBackgroundColor(color(context, R.color.inv_line_soft))
        }
    }
}
