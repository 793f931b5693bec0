package com.norvolio.smarttools.tools

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.LocationManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ui.BaseToolActivity

/**
 * Base of the GPS instruments: a dark "gps" look (panels with a thin border, condensed type,
 * neon pill buttons, label-over-value telemetry blocks) built into [content], and the banner
 * shown when location services are off, since no instrument here can work without them.
 */
abstract class GpsInstrumentActivity : BaseToolActivity() {

    /** dp to whole pixels; a member so the instrument builders read as plainly as the views do. */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /** A colour resource as a colour value. */
    fun gc(@ColorRes color: Int): Int = ContextCompat.getColor(this, color)

    /** The instruments' condensed face, bold for figures and headings. */
    fun condensed(bold: Boolean): Typeface =
        Typeface.create("sans-serif-condensed", if (bold) Typeface.BOLD else Typeface.NORMAL)

    /** Full-width column params with a top margin in dp. */
    fun lp(top: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(top) }

    /** A vertical panel: dark fill, thin border, rounded; padding in dp. */
    fun panel(padH: Int = 16, padV: Int = 14): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(padH), dp(padV), dp(padH), dp(padV))
        background = GradientDrawable().apply {
            cornerRadius = dp(16).toFloat()
            setColor(gc(R.color.gps_panel))
            setStroke(dp(1), gc(R.color.gps_border))
        }
    }

    /** Wraps [child] in a [panel] and adds it to [content] with margins in dp. */
    fun addPanel(child: View, top: Int = 0, marginBottom: Int = 0) {
        val holder = panel()
        holder.addView(child, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        content.addView(holder, lp(top).apply { bottomMargin = dp(marginBottom) })
    }

    /**
     * A label over a value; callers keep child 1, the value, to update it. [border] sets the block
     * off from its left neighbour with a divider line.
     */
    fun telemetry(label: String, value: String, valueColor: Int, border: Boolean = false): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(if (border) 14 else 0), dp(4), dp(4), dp(4))
            if (border) background = GradientDrawable().apply {
                // Only the left edge shows: the other three are pushed outside the block.
                setStroke(dp(1), gc(R.color.gps_border))
            }.let { android.graphics.drawable.InsetDrawable(it, 0, -dp(2), -dp(2), -dp(2)) }
            addView(TextView(context).apply {
                text = label; setTextColor(gc(R.color.gps_sub)); textSize = 11f
                letterSpacing = 0.08f; typeface = condensed(true)
            })
            addView(TextView(context).apply {
                text = value; setTextColor(valueColor); textSize = 22f; typeface = condensed(true)
            })
        }

    /** A pill button: filled cyan when [primary], outlined otherwise. */
    fun neonButton(label: String, primary: Boolean = false): TextView = TextView(this).apply {
        text = label
        textSize = 15f
        typeface = condensed(true)
        gravity = Gravity.CENTER
        isClickable = true
        setPadding(dp(14), dp(12), dp(14), dp(12))
        setTextColor(gc(if (primary) R.color.gps_bg else R.color.gps_cyan))
        background = GradientDrawable().apply {
            cornerRadius = dp(14).toFloat()
            if (primary) setColor(gc(R.color.gps_cyan))
            else { setColor(gc(R.color.gps_panel)); setStroke(dp(1), gc(R.color.gps_border_cyan)) }
        }
    }

    /**
     * With location services off, adds a banner that opens the location settings; the tool still
     * builds, so it works once they are turned on.
     */
    fun requireLocationEnabledOrBanner() {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (LocationManagerCompat.isLocationEnabled(manager)) return
        val banner = panel(16, 12).apply {
            addView(TextView(context).apply {
                text = getString(R.string.gps_location_off)
                setTextColor(gc(R.color.gps_red)); textSize = 14f; typeface = condensed(true)
            })
        }
        banner.addView(neonButton(getString(R.string.gps_open_location_settings), primary = true).apply {
            setOnClickListener { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
        }, lp(10))
        content.addView(banner, lp(6))
    }
}
