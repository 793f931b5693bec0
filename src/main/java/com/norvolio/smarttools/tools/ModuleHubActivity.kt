package com.norvolio.smarttools.tools

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.catalogDisplay
import com.norvolio.smarttools.ui.BaseToolActivity
import com.norvolio.smarttools.ui.modulePill
import com.norvolio.smarttools.ui.tint14
import com.norvolio.smarttools.util.dp

/**
 * Front page of a module made of several tools (Expenses, Expiry): the module's own header, a
 * wide tile for the main action and an optional second one, then the other tools as two-column
 * tiles under group headings. Each tile opens its tool, with a count badge where [badgeFor] gives
 * one. The screen is redrawn on every return, so badges and headers follow what the tools
 * changed.
 */
abstract class ModuleHubActivity : BaseToolActivity() {

    /**
     * One tool of the hub. [englishName] is the catalog name: it is shown through catalogDisplay
     * and is the key a subclass's [badgeFor] matches. [iconName] is a drawable name, looked up at
     * run time so a missing icon falls back instead of failing.
     */
    data class HubItem(
        val englishName: String,
        val iconName: String,
        val activity: Class<*>,
        @StringRes val captionRes: Int,
        @ColorRes val colorRes: Int,
    )

    /** A titled group of tiles. */
    data class HubGroup(@StringRes val titleRes: Int, val items: List<HubItem>)

    /** The main action, shown first as a filled wide tile. */
    abstract val primary: HubItem

    /** A second wide tile under the primary one, or null for none. */
    abstract val secondary: HubItem?

    /** The other tools, as titled groups of grid tiles below the wide ones. */
    abstract val groups: List<HubGroup>

    /** Draws above the tiles (an overview hero, say). Nothing by default. */
    open fun renderHeader() {}

    /** Draws between the wide tiles and the groups. Nothing by default. */
    open fun renderAfterPrimary() {}

    /** The badge text for [item]'s tile, or null for no badge. */
    open fun badgeFor(item: HubItem): String? = null

    /** Drawn in onResume instead, which follows onCreate and every return from a tool. */
    override fun buildContent() {}

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        content.removeAllViews()
        renderHeader()
        content.addView(tile(primary, wide = true, filled = true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        secondary?.let {
            content.addView(tile(it, wide = true, filled = false), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        }
        renderAfterPrimary()
        groups.forEach { group ->
            sectionLabel(getString(group.titleRes))
            group.items.chunked(2).forEachIndexed { i, pair ->
                val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                // Full-height children give both tiles the taller one's height. The spacer below
                // is full height too: a row whose children do not all fill measures to the others.
                pair.forEachIndexed { j, item ->
                    row.addView(tile(item, wide = false, filled = false), LinearLayout.LayoutParams(0, -1, 1f).apply {
                        if (j == 0) marginEnd = dp(5) else marginStart = dp(5)
                    })
                }
                // A lone last tile keeps half the width instead of stretching across the row.
                if (pair.size == 1) row.addView(View(this), LinearLayout.LayoutParams(0, -1, 1f).apply { marginStart = dp(5) })
                content.addView(row, LinearLayout.LayoutParams(-1, -2).apply { if (i > 0) topMargin = dp(10) })
            }
        }
    }

    /**
     * A tile for [item]: icon chip, name, caption and badge. A [wide] tile lays them in a row with
     * a chevron; a grid tile stacks them. A [filled] tile takes the item's colour as background.
     */
    private fun tile(item: HubItem, wide: Boolean, filled: Boolean): View {
        val tone = colorInt(item.colorRes)
        val textColor = colorInt(if (filled) R.color.st_white else R.color.st_text)
        val iconRes = resources.getIdentifier(item.iconName, "drawable", packageName)
            .takeIf { it != 0 } ?: R.drawable.ic_apps
        val chip = ImageView(this).apply {
            setImageResource(iconRes)
            setColorFilter(colorInt(R.color.st_white))
            val inset = dp(11)
            setPadding(inset, inset, inset, inset)
            background = GradientDrawable().apply {
                cornerRadius = dp(14).toFloat()
                // On a filled tile the chip is a lighter patch of the same colour.
                setColor(if (filled) tint14(colorInt(R.color.st_white)) else tone)
            }
        }
        val name = TextView(this).apply {
            text = catalogDisplay(this@ModuleHubActivity, item.englishName)
            textSize = 15f; maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(textColor)
        }
        val caption = TextView(this).apply {
            setText(item.captionRes)
            textSize = 12f; maxLines = 2
            setLineSpacing(0f, 1.1f)
            setTextColor(if (filled) textColor else colorInt(R.color.st_sub))
            if (filled) alpha = 0.9f
        }
        val badge = badgeFor(item)?.let { modulePill(it, if (filled) R.color.st_white else item.colorRes) }

        return LinearLayout(this).apply {
            orientation = if (wide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            if (wide) gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(16), dp(16), dp(16))
            isClickable = true
            background = GradientDrawable().apply {
                cornerRadius = dp(18).toFloat()
                setColor(if (filled) tone else colorInt(R.color.st_surface))
                if (!filled) setStroke(dp(1), colorInt(R.color.st_border))
            }
            setOnClickListener { startActivity(Intent(this@ModuleHubActivity, item.activity)) }

            if (wide) {
                addView(chip, LinearLayout.LayoutParams(dp(46), dp(46)).apply { marginEnd = dp(14) })
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(name)
                    addView(caption, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(2) })
                }, LinearLayout.LayoutParams(0, -2, 1f))
                badge?.let { addView(it, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) }) }
                addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_chevron)
                    setColorFilter(if (filled) textColor else colorInt(R.color.st_sub))
                }, LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginStart = dp(8) })
            } else {
                // The badge sits at the top end, level with the chip.
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(chip, LinearLayout.LayoutParams(dp(46), dp(46)))
                    addView(View(context), LinearLayout.LayoutParams(0, 0, 1f))
                    badge?.let { addView(it, LinearLayout.LayoutParams(-2, -2)) }
                }, LinearLayout.LayoutParams(-1, -2))
                addView(name, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
                addView(caption, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(3) })
            }
        }
    }
}
