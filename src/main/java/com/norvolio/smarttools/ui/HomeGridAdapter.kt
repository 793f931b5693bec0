/*
 * Renders a flat list of home-screen rows in a RecyclerView as five kinds of views: category
 * headers, tool cards, a scrolling strip of recent tools, native ad slots and a grid of category
 * cards. Callers replace the whole list through submit. getItemViewType maps each row subtype to a
 * type constant, onCreateViewHolder builds the matching holder, and onBindViewHolder casts that
 * holder and binds the row. spanSize gives tool cards one span and every other row the full width.
 * Taps are passed back through the constructor lambdas, and ads are read from the nativeAds pool
 * when their slot is bound.
 */
package com.norvolio.smarttools.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAd
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ads.AdManager
import com.norvolio.smarttools.data.HomeCategory
import com.norvolio.smarttools.data.HomeTool
import com.norvolio.smarttools.databinding.ItemCategoryHeaderBinding
import com.norvolio.smarttools.databinding.ItemHomeToolBinding
import com.norvolio.smarttools.util.dp

/**
 * onTool is required. Each nullable callback turns off its feature when it is null: without isFav
 * and onToggleFav no star is shown, without onSeeAll the "see all" link does nothing, and without
 * onCategorySelect the category cards do nothing when tapped.
 */
class HomeGridAdapter(
    private val onTool: (HomeTool) -> Unit,
    private val isFav: ((String) -> Boolean)? = null,
    private val onToggleFav: ((HomeTool) -> Boolean)? = null,
    private val onSeeAll: ((HomeCategory) -> Unit)? = null,
    /** Called when a category grid card is tapped — receives the category position. */
    private val onCategorySelect: ((Int) -> Unit)? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Preloaded native ads, indexed by [HomeRow.NativeAdSlot.poolIndex]. */
    var nativeAds: List<com.google.android.gms.ads.nativead.NativeAd> = emptyList()

    // private(set) field catches external replacement attempts at compile time.
    var rows: List<HomeRow> = emptyList()
        /**
         * Outside code can read rows but can only change them through submit, which also tells the
         * view to refresh.
         */
        private set

    /**
     * Stores the new list as given and rebinds every visible row with notifyDataSetChanged, with
     * no diffing and no item animations. Setting nativeAds after a submit has no effect on screen
     * until the next submit or rebind.
     */
    fun submit(newRows: List<HomeRow>) {
        rows = newRows
        notifyDataSetChanged()
    }

    /** Tool cards take one span; every other row spans the full width. */
    fun spanSize(position: Int, spanCount: Int): Int =
        if (rows[position] is HomeRow.Tool) 1 else spanCount

    /**
     * This is a when expression with no else branch, so adding a HomeRow subtype will not compile
     * until it has a type constant here.
     */
    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is HomeRow.Header -> TYPE_HEADER
        is HomeRow.CategoryGrid -> TYPE_CATEGORY_GRID
        is HomeRow.Tool -> TYPE_TOOL
        is HomeRow.Recent -> TYPE_RECENT
        is HomeRow.NativeAdSlot -> TYPE_NATIVE_AD
    }

    override fun getItemCount() = rows.size

    /**
     * The else branch builds a tool card for TYPE_TOOL and for any other unknown type value.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> HeaderVH(ItemCategoryHeaderBinding.inflate(inflater, parent, false))
            TYPE_RECENT -> RecentVH(parent.context)
            TYPE_NATIVE_AD -> NativeAdVH(parent.context)
            TYPE_CATEGORY_GRID -> CategoryGridVH(parent.context)
            else -> ToolVH(ItemHomeToolBinding.inflate(inflater, parent, false))
        }
    }

    /**
     * Each cast depends on getItemViewType and onCreateViewHolder agreeing for every subtype. If
     * they disagree, the cast throws a ClassCastException. getOrNull returns null for a poolIndex
     * beyond the loaded ads, and the ad holder then shows an empty slot.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is HomeRow.Header -> (holder as HeaderVH).bind(row.category, row.hidden)
            is HomeRow.Tool -> (holder as ToolVH).bind(row.tool)
            is HomeRow.Recent -> (holder as RecentVH).bind(row.tools)
            is HomeRow.NativeAdSlot -> (holder as NativeAdVH).bind(nativeAds.getOrNull(row.poolIndex))
            is HomeRow.CategoryGrid -> (holder as CategoryGridVH).bind(row)
        }
    }

    inner class HeaderVH(private val headerBinding: ItemCategoryHeaderBinding) :
        RecyclerView.ViewHolder(headerBinding.root) {
        /**
         * hidden is the number of tools the section does not show. Any value above zero turns on
         * the "see all" link, and zero or less removes it.
         */
        fun bind(c: HomeCategory, hidden: Int) {
            val ctx = headerBinding.root.context
            headerBinding.emoji.text = c.emoji
            // The count in the title is the full size of c.tools, not the number of tools shown
            // below the header.
            val title = ctx.getString(R.string.home_cat_title_count, c.label(ctx), c.tools.size)
            // The check compares the category's name, not its label, with PRO_CATEGORY, so only
            // that exact name gets the accent colour.
            headerBinding.name.text =
                if (c.name == PRO_CATEGORY) accentTier(ctx, title, c.label(ctx)) else title
            if (hidden > 0) {
                headerBinding.count.visibility = View.VISIBLE
                headerBinding.count.text = ctx.getString(R.string.home_see_all)
                headerBinding.count.isClickable = true
                headerBinding.count.setOnClickListener { onSeeAll?.invoke(c) }
            } else {
                // Holders are recycled, so the link must be hidden and its listener removed here.
                // Otherwise a header could keep the previous category's click handler.
                headerBinding.count.visibility = View.GONE
                headerBinding.count.isClickable = false
                headerBinding.count.setOnClickListener(null)
            }
        }
    }

    inner class ToolVH(private val toolBinding: ItemHomeToolBinding) :
        RecyclerView.ViewHolder(toolBinding.root) {
        fun bind(tool: HomeTool) {
            val ctx = toolBinding.root.context
            // Also depends on the value 0 meaning that no icon resource exists.
            val iconRes = tool.iconRes(ctx)
            // A resource id of 0 means no icon, and the image view is cleared.
            if (iconRes != 0) toolBinding.icon.setImageResource(iconRes)
            else toolBinding.icon.setImageDrawable(null)
            // A new drawable is made on every bind. Its colour comes from the hash of the tool's
            // name, so a tool keeps the same badge colour across binds.
            toolBinding.iconBox.background = GradientDrawable().apply {
                cornerRadius = ctx.resources.getDimension(R.dimen.st_radius_tool_icon)
                setColor(ContextCompat.getColor(ctx, toolBadgeColorRes(tool)))
            }
            toolBinding.name.text = tool.label(ctx)
            toolBinding.root.setOnClickListener { onTool(tool) }
            val fav = isFav
            val toggle = onToggleFav
            // The star shows only when both callbacks are supplied.
            if (fav != null && toggle != null) {
                toolBinding.fav.visibility = View.VISIBLE
                setStar(fav(tool.name))
                // The value returned by toggle becomes the star's new state, so onToggleFav must
                // return the favourite state as it is after the toggle.
                toolBinding.fav.setOnClickListener { setStar(toggle(tool)) }
            } else {
                toolBinding.fav.visibility = View.GONE
            }
        }

        /**
         * The drawable and the tint change together. A filled star uses the accent colour, and an
         * outline star uses the sub colour.
         */
        private fun setStar(on: Boolean) {
            val ctx = toolBinding.root.context
            toolBinding.fav.setImageResource(if (on) R.drawable.ic_star_filled else R.drawable.ic_star)
            toolBinding.fav.setColorFilter(
                ContextCompat.getColor(ctx, if (on) R.color.st_accent else R.color.st_sub)
            )
        }
    }

    /**
     * Inline native ad card rendered via AdManager.buildNativeAdView().
     * The FrameLayout root is built programmatically; the ad view is added in bind().
     */
    inner class NativeAdVH(context: Context) : RecyclerView.ViewHolder(
        FrameLayout(context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            /**
             * The padding adds 4dp above and below the ad. An empty slot with no child views is
             * therefore 8dp tall rather than zero.
             */
            setPadding(0, ctxDp(context, 4), 0, ctxDp(context, 4))
        }
    ) {
        // The frame is cleared first so a recycled holder never shows a previous row's ad. A new
        // ad view is built on each bind.
        fun bind(ad: com.google.android.gms.ads.nativead.NativeAd?) {
            val container = itemView as FrameLayout
            container.removeAllViews()
            if (ad == null) return
            container.addView(AdManager.buildNativeAdView(container.context, ad))
        }
    }

    /**
     * Horizontally scrollable row of recently used tool chips.
     * The root is built in code.
     */
    inner class RecentVH(context: Context) : RecyclerView.ViewHolder(buildRoot(context)) {
        /**
         * The lookup works because buildRoot gives the inner horizontal LinearLayout this id.
         */
        private val row = itemView.findViewById<LinearLayout>(R.id.recent_row)

        /**
         * All chips are removed and rebuilt on each bind. Each chip takes 72dp plus a 4dp end
         * margin, so five tools take 380dp and the strip scrolls once that is wider than the
         * screen.
         */
        fun bind(tools: List<HomeTool>) {
            val ctx = row.context
            row.removeAllViews()
            tools.forEach { tool ->
                row.addView(
                    chip(ctx, tool),
                    LinearLayout.LayoutParams(ctxDp(ctx, 72), ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply { marginEnd = ctxDp(ctx, 4) },
                )
            }
        }

        /**
         * A chip is a 52dp rounded badge holding a 26dp tinted icon, with a label of up to two
         * lines below it. Tapping anywhere on the chip calls onTool.
         */
        private fun chip(ctx: Context, tool: HomeTool): View {
            val badgeColor = ContextCompat.getColor(ctx, toolBadgeColorRes(tool))
            return LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                isClickable = true
                isFocusable = true
                setPadding(ctxDp(ctx, 4), ctxDp(ctx, 6), ctxDp(ctx, 4), ctxDp(ctx, 6))
                setOnClickListener { onTool(tool) }

                addView(
                    FrameLayout(ctx).apply {
                        background = GradientDrawable().apply {
                            cornerRadius = ctxDp(ctx, 14).toFloat()
                            // This keeps the badge colour's RGB and replaces its alpha with 0x30,
                            // giving a faint tile. For example, 0xFF112233 becomes 0x30112233.
                            setColor((badgeColor and 0x00FFFFFF) or 0x30000000)
                        }
                        addView(
                            ImageView(ctx).apply {
                                val iconRes = tool.iconRes(ctx)
                                // A resource id of 0 leaves the ImageView empty. The view is new
                                // on every bind, so it cannot show a stale icon.
                                if (iconRes != 0) setImageResource(iconRes)
                                setColorFilter(badgeColor)
                            },
                            FrameLayout.LayoutParams(
                                ctxDp(ctx, 26), ctxDp(ctx, 26), Gravity.CENTER,
                            ),
                        )
                    },
                    LinearLayout.LayoutParams(ctxDp(ctx, 52), ctxDp(ctx, 52)),
                )

                addView(
                    TextView(ctx).apply {
                        text = tool.label(ctx)
                        setTextColor(ContextCompat.getColor(ctx, R.color.st_text))
                        textSize = 11.5f
                        gravity = Gravity.CENTER
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        setLineSpacing(0f, 1.05f)
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply { topMargin = ctxDp(ctx, 7) },
                )
            }
        }
    }

    /**
     * Grid of category cards, three per row.
     * The root view is built in code.
     */
    inner class CategoryGridVH(context: Context) : RecyclerView.ViewHolder(buildCategoryGridRoot(context)) {
        private val grid = itemView.findViewById<LinearLayout>(R.id.cg_grid)

        /**
         * The items are split into rows of CATEGORY_GRID_COLUMNS. For example, seven items make
         * rows of 3, 3 and 1, and the last row is padded with two spacers.
         */
        fun bind(row: HomeRow.CategoryGrid) {
            val ctx = grid.context
            grid.removeAllViews()
            row.items.chunked(CATEGORY_GRID_COLUMNS).forEachIndexed { rowIdx, rowItems ->
                val horiz = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                }
                rowItems.forEachIndexed { colIdx, item ->
                    val absoluteCol = rowIdx * CATEGORY_GRID_COLUMNS + colIdx
                    // absoluteCol is the item's index in row.items. For example, the second row's
                    // first card passes 1 * 3 + 0 = 3 to onCategorySelect.
                    val card = categoryCard(ctx, item) { onCategorySelect?.invoke(absoluteCol) }
                    // A width of 0 with weight 1 splits the row's width evenly among all three
                    // cells.
                    horiz.addView(
                        card,
                        LinearLayout.LayoutParams(
                            0,
                            ctxDp(ctx, CATEGORY_CARD_HEIGHT_DP),
                            1f,
                        ).apply {
                            // The first cell has no start margin, so there is 10dp between cards
                            // but none at the row's edges.
                            if (colIdx > 0) marginStart = ctxDp(ctx, 10)
                        },
                    )
                }
                // Fill remaining columns with invisible spacers so cards stay the same width.
                repeat(CATEGORY_GRID_COLUMNS - rowItems.size) {
                    horiz.addView(
                        View(ctx),
                        LinearLayout.LayoutParams(0, ctxDp(ctx, CATEGORY_CARD_HEIGHT_DP), 1f).apply {
                            // chunked never produces an empty chunk, so a spacer is never in
                            // column 0 and always needs the same 10dp gap as a card.
                            marginStart = ctxDp(ctx, 10)
                        },
                    )
                }
                // Every row after the first gets a 12dp top margin, which sets the vertical gap
                // between rows.
                grid.addView(
                    horiz,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply { if (rowIdx > 0) topMargin = ctxDp(ctx, 12) },
                )
            }
        }

        /**
         * Builds one card from a diagonal gradient with 18dp corners. It holds a 40dp translucent
         * circle with the emoji, the label of up to two lines, and the tool count.
         */
        private fun categoryCard(
            ctx: Context,
            item: CategoryChipItem,
            onClick: () -> Unit,
        ): View = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            setPadding(ctxDp(ctx, 8), ctxDp(ctx, 8), ctxDp(ctx, 8), ctxDp(ctx, 8))
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(
                    ContextCompat.getColor(ctx, R.color.splash_accent_light),
                    ContextCompat.getColor(ctx, R.color.splash_accent),
                ),
            ).apply { cornerRadius = ctxDp(ctx, 18).toFloat() }
            setOnClickListener { onClick() }

            addView(
                FrameLayout(ctx).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(0x40FFFFFF)
                    }
                    addView(
                        TextView(ctx).apply {
                            text = item.emoji
                            textSize = 18f
                            gravity = Gravity.CENTER
                        },
                        FrameLayout.LayoutParams(
                            ctxDp(ctx, 36), ctxDp(ctx, 36), Gravity.CENTER,
                        ),
                    )
                },
                LinearLayout.LayoutParams(ctxDp(ctx, 40), ctxDp(ctx, 40)),
            )

            addView(
                TextView(ctx).apply {
                    text = item.label
                    setTextColor(0xFFFFFFFF.toInt())
                    textSize = 13.5f
                    gravity = Gravity.CENTER
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    setLineSpacing(0f, 0.95f)
                    typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = ctxDp(ctx, 6) },
            )

            addView(
                TextView(ctx).apply {
                    // The tool count is placed into a format string resource, so its wording and
                    // plural form come from that resource.
                    text = ctx.getString(R.string.home_cat_tool_count, item.toolCount)
                    setTextColor(0xCCFFFFFF.toInt())
                    textSize = 11f
                    gravity = Gravity.CENTER
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = ctxDp(ctx, 2) },
            )
        }
    }

    companion object {
        /**
         * This is the category name that turns on the accented header title. It is compared with
         * HomeCategory.name, not with the localised label.
         */
        const val PRO_CATEGORY: String = "Pro Tools"

        /**
         * The values only need to be distinct from one another, since RecyclerView uses them only
         * to match holders to rows.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_TOOL = 1
        private const val TYPE_RECENT = 2
        private const val TYPE_NATIVE_AD = 3
        private const val TYPE_CATEGORY_GRID = 4

        /**
         * This column count drives the chunking, the absolute index math and the number of spacers
         * in CategoryGridVH.
         */
        private const val CATEGORY_GRID_COLUMNS = 3
        private const val CATEGORY_CARD_HEIGHT_DP = 108

        /**
         * toolBadgeColorRes indexes this palette. It clears the sign bit of the name's hash before
         * taking the result modulo 8, so the index is always 0 to 7 and the same name always gets
         * the same colour.
         */
        private val RECENT_COLORS = intArrayOf(
            R.color.st_rec_1, R.color.st_rec_2, R.color.st_rec_3, R.color.st_rec_4,
            R.color.st_rec_5, R.color.st_rec_6, R.color.st_rec_7, R.color.st_rec_8,
        )

        /**
         * View.findViewById also matches the view it is called on. Because this root itself has
         * the cg_grid id, CategoryGridVH's lookup returns the root.
         */
        private fun buildCategoryGridRoot(context: Context): View = LinearLayout(context).apply {
            id = R.id.cg_grid
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            setPadding(0, ctxDp(context, 14), 0, ctxDp(context, 4))
        }

        /**
         * Builds a fixed "recent" title above a HorizontalScrollView with no scroll bar. Inside it
         * is the row that RecentVH fills with chips.
         */
        private fun buildRoot(context: Context): View = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            setPadding(0, ctxDp(context, 14), 0, ctxDp(context, 2))
            addView(
                TextView(context).apply {
                    text = context.getString(R.string.home_recent)
                    setTextColor(ContextCompat.getColor(context, R.color.st_text))
                    textSize = 15f
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    setPadding(ctxDp(context, 2), 0, 0, ctxDp(context, 10))
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
            addView(
                HorizontalScrollView(context).apply {
                    isHorizontalScrollBarEnabled = false
                    clipToPadding = false
                    addView(
                        LinearLayout(context).apply {
                            // RecentVH finds this row by its id, so the id must stay on the inner
                            // LinearLayout.
                            id = R.id.recent_row
                            orientation = LinearLayout.HORIZONTAL
                        },
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ),
                    )
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            )
        }

        /**
         * All sizes in this adapter are converted from dp through the shared dp helper.
         */
        private fun ctxDp(ctx: Context, v: Int): Int = dp(ctx, v)

        // Picks a stable palette colour for each tool from the hash of its name.
        private fun toolBadgeColorRes(tool: HomeTool): Int =
            RECENT_COLORS[(tool.name.hashCode() and 0x7FFFFFFF) % RECENT_COLORS.size]

        /**
         * Looks for PRO_TIER first and falls back to the label. If neither is in the title, it
         * returns the plain string. The match is case-sensitive and uses the first occurrence. For
         * a title of "Pro Tools · 5", "Pro" is found at 0 and characters 0 to 3 are coloured.
         */
        fun accentTier(ctx: Context, title: String, label: String): CharSequence {
            var start = title.indexOf(PRO_TIER)
            if (start < 0) start = title.indexOf(label)
            if (start < 0) return title
            // The end is chosen by checking again which search produced start. When "Pro" is
            // missing, indexOf returns -1, which never equals a valid start, so the label's length
            // is used.
            val end = (if (start == title.indexOf(PRO_TIER)) start + PRO_TIER.length
            else start + label.length)
            return SpannableString(title).apply {
                setSpan(
                    ForegroundColorSpan(ContextCompat.getColor(ctx, R.color.st_accent)),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }

        /**
         * This is the substring accentTier tries to colour before it falls back to the whole
         * category label.
         */
        private const val PRO_TIER = "Pro"
    }
}
