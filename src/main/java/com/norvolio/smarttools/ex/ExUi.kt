package com.norvolio.smarttools.ex

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.norvolio.smarttools.R
import java.util.Locale

/**
 * Theme-token-correct styling helpers for the expense screens. Each call resolves its colors
 * FROM THE CURRENT THEME via [ContextCompat.getColor] on `st_*` tokens — never a hardcoded hex.
 */
object ExUi {

    private fun col(c: Context, id: Int): Int = ContextCompat.getColor(c, id)
    /**
     * toInt truncates rather than rounds; at density 2.625, dp(11) gives 28 px (28.875 truncated).
     */
    private fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /** Per-kind accent TOKEN: card danger-red, cash good-green, bank and wallet brand accent. */
    fun accountColor(k: AccountKind): Int = when (k) {
        AccountKind.BANK -> R.color.st_accent
        AccountKind.CREDIT_CARD -> R.color.st_danger
        AccountKind.CASH -> R.color.st_good
        AccountKind.WALLET -> R.color.st_accent
    }

    /** Drawable icon per account kind. */
    fun accountIcon(k: AccountKind): Int = when (k) {
        AccountKind.BANK -> R.drawable.ic_acc_bank
        AccountKind.CREDIT_CARD -> R.drawable.ic_acc_card
        AccountKind.CASH -> R.drawable.ic_acc_cash
        AccountKind.WALLET -> R.drawable.ic_acc_wallet
    }

    /**
     * A horizontal row of account-kind cells — a circular icon on a soft kind-tinted field plus
     * the kind label beneath; the SELECTED kind fills its kind tone (accent-contrast icon) and
     * bolds. Equal-weight even cells.
     */
    fun accountKindGrid(ctx: Context, selected: AccountKind, onPick: (AccountKind) -> Unit): View {
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
        for (k in AccountKind.entries) {
            val on = k == selected
            val tone = col(ctx, accountColor(k))
            val cell = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                isClickable = true
                // The grid does not restyle itself on click; the selected look is fixed at build
                // time, so a new selection shows only when the caller rebuilds the grid.
                setOnClickListener { onPick(k) }
            }
            val iconView = ImageView(ctx).apply {
                setImageResource(accountIcon(k))
                // A selected icon sits on a circle filled with its own tone, so it switches to the
                // on-accent color to stay visible.
                setColorFilter(if (on) col(ctx, R.color.st_on_accent) else tone)
                val p = ctx.dp(11); setPadding(p, p, p, p)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // Same soft-fill formula as circleBg: the tone's RGB under a 0x24 alpha.
                    setColor(if (on) tone else (0x24000000 or (tone and 0x00FFFFFF)))
                    if (on) setStroke(ctx.dp(2), tone)
                }
            }
            cell.addView(iconView, LinearLayout.LayoutParams(ctx.dp(46), ctx.dp(46)))
            cell.addView(TextView(ctx).apply {
                text = accountKindLabel(ctx, k)
                gravity = Gravity.CENTER
                textSize = 10.5f
                maxLines = 2
                setTextColor(col(ctx, if (on) R.color.st_text else R.color.st_sub))
                setTypeface(typeface, if (on) Typeface.BOLD else Typeface.NORMAL)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = ctx.dp(5) })
            // Zero width with weight 1 splits the row evenly among the kind cells, whatever their
            // label lengths.
            row.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        return row
    }

    /** Localized display name for an [AccountKind] (`exa_<kind>` string), falling back to the key. */
    fun accountKindLabel(ctx: Context, k: AccountKind): String {
        // getIdentifier returns 0 when no exa_ string exists for the kind, which triggers the
        // raw-key fallback.
        val res = ctx.resources.getIdentifier("exa_${k.key.lowercase()}", "string", ctx.packageName)
        return if (res != 0) ctx.getString(res) else k.key
    }

    /** Per-category accent TOKEN: groceries/health good, dining/coffee warn, bills danger, else brand accent. */
    fun categoryColor(c: ExCategory): Int = when (c) {
        ExCategory.GROCERIES, ExCategory.HEALTH -> R.color.st_good
        ExCategory.DINING, ExCategory.COFFEE -> R.color.st_warn
        ExCategory.BILLS -> R.color.st_danger
        else -> R.color.st_accent
    }

    /**
     * A grid of circular category cells — an icon on a soft category-tinted circle + the label
     * beneath; the SELECTED category fills its tone (accent-contrast icon) and bolds. User
     * [customs] append at the end tinted by a stable name hash, selected by custom name. When
     * both [addLabel] and [onAdd] are given, a trailing "add" cell (circled +, accent-tinted)
     * rides the last row.
     *
     * Each row holds [perRow] equal-weight columns; a short row ends with empty filler cells so
     * its cells keep the same width as in a full row.
     */
    fun categoryGrid(
        ctx: Context,
        selected: CatChoice?,
        customs: List<CustomCat> = emptyList(),
        perRow: Int = 5,
        addLabel: String? = null,
        onAdd: (() -> Unit)? = null,
        onDeleteCustom: ((CustomCat) -> Unit)? = null,
        onPick: (CatChoice) -> Unit,
    ): View {
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // The add-cell (a null entry) rides the end of the LAST row — appended only when both a
        // label and a callback are given.
        val trailingAdd = addLabel != null && onAdd != null
        // Cell order is fixed: built-ins in enum order, then customs in list order (each carried
        // as OTHER plus its name), then the optional add cell.
        val cells: List<CatChoice?> = allCategories.map { CatChoice(it) } +
            customs.map { CatChoice(ExCategory.OTHER, it.name) } + (if (trailingAdd) listOf(null) else emptyList())
        // chunked throws IllegalArgumentException when perRow is zero or negative, so perRow must
        // be at least 1.
        cells.chunked(perRow).forEach { rowItems ->
            root.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                rowItems.forEach { choice ->
                    if (choice == null) {
                        // A null entry exists only when trailingAdd is true, so both addLabel and
                        // onAdd are non-null here.
                        addView(addCell(ctx, addLabel!!, onAdd!!),
                            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); return@forEach
                    }
                    // With no selection (null), no cell renders as selected.
                    val on = selected != null && choice.matches(selected)
                    // Custom categories take a stable name-hash tone, so a custom shows the same
                    // tone everywhere.
                    val tone = if (choice.isCustom) customTone(ctx, choice.custom!!) else col(ctx, categoryColor(choice.category))
                    val cell = LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER_HORIZONTAL
                        isClickable = true
                        // Same as the kind grid: picking only reports the choice; the caller
                        // rebuilds to show the new selection.
                        setOnClickListener { onPick(choice) }
                    }
                    // The user's custom category behind this cell, if any; only such cells get a
                    // long-press handler.
                    val deletableCustom = customs.firstOrNull { it.name.equals(choice.custom, ignoreCase = true) }
                    if (choice.isCustom) {
                        // The custom's own glyph, or a generic tag when it has none.
                        cell.addView(TextView(ctx).apply {
                            text = deletableCustom?.glyph ?: "\uD83C\uDFF7"
                            gravity = Gravity.CENTER
                            textSize = 20f
                            background = circleBg(on, tone, ctx)
                        }, LinearLayout.LayoutParams(ctx.dp(46), ctx.dp(46)))
                    } else {
                        cell.addView(ImageView(ctx).apply {
                            setImageResource(categoryIcon(choice.category))
                            setColorFilter(if (on) col(ctx, R.color.st_on_accent) else tone)
                            val p = ctx.dp(11); setPadding(p, p, p, p)
                            background = circleBg(on, tone, ctx)
                        }, LinearLayout.LayoutParams(ctx.dp(46), ctx.dp(46)))
                    }
                    if (choice.isCustom && deletableCustom != null && onDeleteCustom != null) {
                        cell.isLongClickable = true
                        // Returning true consumes the long press, so the cell's click listener
                        // does not also fire.
                        cell.setOnLongClickListener { onDeleteCustom(deletableCustom); true }
                    }
                    cell.addView(TextView(ctx).apply {
                        text = if (choice.isCustom) choice.custom else categoryLabel(ctx, choice.category)
                        gravity = Gravity.CENTER
                        textSize = 10.5f
                        maxLines = 2
                        setTextColor(col(ctx, if (on) R.color.st_text else R.color.st_sub))
                        setTypeface(typeface, if (on) Typeface.BOLD else Typeface.NORMAL)
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { topMargin = ctx.dp(5) })
                    addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
                // Empty filler slots for the row's unclaimed columns (see the kdoc above).
                repeat((perRow - rowItems.size).coerceAtLeast(0)) {
                    // A 1px-high weighted blank takes a column's share of the width without adding
                    // height.
                    addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = ctx.dp(10) })
        }
        return root
    }

    /** The grid's trailing "add" cell: accent-tinted circled + + label. */
    private fun addCell(ctx: Context, label: String, onAdd: () -> Unit): View {
        val tone = col(ctx, R.color.st_accent)
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isClickable = true
            setOnClickListener { onAdd() }
            addView(TextView(ctx).apply {
                text = "+"
                gravity = Gravity.CENTER
                textSize = 24f
                setTextColor(tone)
                // The light sans-serif face keeps the + glyph thin inside the stroked circle.
                setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL), Typeface.NORMAL)
                // Transparent fill with an accent stroke sets the add cell apart from the filled
                // or tinted category circles.
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.TRANSPARENT); setStroke(ctx.dp(2), tone) }
            }, LinearLayout.LayoutParams(ctx.dp(46), ctx.dp(46)))
            addView(TextView(ctx).apply {
                text = label
                gravity = Gravity.CENTER
                textSize = 10.5f
                maxLines = 2
                setTextColor(tone)
                setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = ctx.dp(5) })
        }
    }

    /** The shared circular cell backdrop: filled with the tone when selected, a soft tinted
     *  circle otherwise (used by both the icon and custom-emoji cells). */
    private fun circleBg(on: Boolean, tone: Int, ctx: Context): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        // 0x24 alpha (36/255, about 14% opacity) replaces the tone's own alpha byte, giving the
        // soft unselected fill; e.g. tone 0xFF2E7D32 becomes 0x242E7D32.
        setColor(if (on) tone else (0x24000000 or (tone and 0x00FFFFFF)))
        if (on) setStroke(ctx.dp(2), tone)
    }

    /** Drawable icon per built-in category; customs keep their emoji. */
    fun categoryIcon(c: ExCategory): Int = when (c) {
        ExCategory.GROCERIES -> R.drawable.ic_cat_groceries
        ExCategory.DINING -> R.drawable.ic_cat_dining
        ExCategory.TRANSPORT -> R.drawable.ic_cat_transport
        ExCategory.BILLS -> R.drawable.ic_cat_bills
        ExCategory.ENTERTAINMENT -> R.drawable.ic_cat_entertainment
        ExCategory.HEALTH -> R.drawable.ic_cat_health
        ExCategory.COFFEE -> R.drawable.ic_cat_coffee
        ExCategory.RENT -> R.drawable.ic_cat_rent
        ExCategory.SHOPPING -> R.drawable.ic_cat_shopping
        ExCategory.OTHER -> R.drawable.ic_cat_other
    }

    /** Localized category label (falls back to the capitalized enum key). */
    fun categoryLabel(ctx: Context, c: ExCategory): String {
        val res = ctx.resources.getIdentifier("exc_${c.key.lowercase()}", "string", ctx.packageName)
        // Without an exc_ string, a key such as "DINING" would show as "Dining".
        return if (res != 0) ctx.getString(res) else c.key.lowercase().replaceFirstChar { it.uppercase() }
    }

    /** Stable per-name tint for user custom categories (8-step rec palette, name hash). */
    fun customTone(ctx: Context, label: String): Int {
        val ids = intArrayOf(R.color.st_rec_1, R.color.st_rec_2, R.color.st_rec_3, R.color.st_rec_4,
            R.color.st_rec_5, R.color.st_rec_6, R.color.st_rec_7, R.color.st_rec_8)
        // Masking off the sign bit keeps a negative hash from giving a negative index, so the
        // modulo always lands in 0..7. Lowercasing first gives names differing only in case the
        // same tone.
        return ContextCompat.getColor(ctx, ids[(label.lowercase().hashCode() and 0x7fffffff) % ids.size])
    }

    /** Ordered built-in categories. */
    val allCategories: List<ExCategory> get() = ExCategory.entries

    /** Localized kind label. */
    fun kindLabel(ctx: Context, k: TxnKind): String = when (k) {
        TxnKind.EXPENSE -> ctx.getString(R.string.ex_kind_expense)
        TxnKind.INCOME -> ctx.getString(R.string.ex_kind_income)
        TxnKind.TRANSFER -> ctx.getString(R.string.ex_kind_transfer)
    }

    /** Budget/limit tone colour TOKEN. */
    fun toneColor(t: ExTone): Int = when (t) {
        ExTone.GOOD -> R.color.st_good
        ExTone.WARN -> R.color.st_warn
        ExTone.DANGER -> R.color.st_danger
    }

    /**
     * Display label for a transaction's category: the trimmed [Txn.customCategory] when it is
     * not blank, otherwise the built-in [ExCategory] label.
     */
    fun txnCategoryLabel(ctx: Context, t: Txn): String =
        t.customCategory.trim().ifBlank { categoryLabel(ctx, t.category) }
}
