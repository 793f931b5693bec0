package com.norvolio.smarttools.ui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ads.InterstitialGate
import com.norvolio.smarttools.calc.ToolCatalog
import com.norvolio.smarttools.data.Catalog
import com.norvolio.smarttools.data.HomeTool
import com.norvolio.smarttools.data.catalogDisplay
import com.norvolio.smarttools.fb.Analytics
import com.norvolio.smarttools.fb.Crash
import com.norvolio.smarttools.tools.ExtraTools
import com.norvolio.smarttools.util.dp

/**
 * The tools behind one category card of the Home tab ([EXTRA_CHIP_INDEX] counts into the
 * catalog's chips), grouped under their category headers. When the card stands for several
 * categories, long ones show their first [COLLAPSED_TOOLS] tools and a "see all".
 */
class CategoryToolsActivity : BaseToolActivity() {

    private val catalog by lazy { Catalog.load(this) }

    /** An index from an older catalog that no longer exists falls back to the first chip. */
    private val chip: String by lazy {
        catalog.chips.getOrElse(intent.getIntExtra(EXTRA_CHIP_INDEX, 0)) { catalog.chips.first() }
    }

    // tool name -> activity, the same routes as the Home tab
    private val routes: Map<String, Class<*>?> by lazy {
        ToolCatalog.all.associate { it.englishName to it.activity } + ExtraTools.routes
    }

    /** Categories opened with "see all"; they stay open while the screen lives. */
    private val expanded = mutableSetOf<String>()

    private lateinit var adapter: HomeGridAdapter

    override val toolTitle: String get() = catalogDisplay(this, chip)

    override fun buildContent() {
        adapter = HomeGridAdapter(
            onTool = { openTool(it) },
            isFav = { prefs.isFavorite(it) },
            onToggleFav = { prefs.toggleFavorite(it.name) },
            onSeeAll = { category -> expanded += category.name; render() },
        )
        val recycler = RecyclerView(this).apply {
            layoutManager = GridLayoutManager(this@CategoryToolsActivity, COLUMNS).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int =
                        this@CategoryToolsActivity.adapter.spanSize(position, COLUMNS)
                }
            }
            adapter = this@CategoryToolsActivity.adapter
            addItemDecoration(HomeGridDecoration(resources.getDimensionPixelSize(R.dimen.st_grid_gap)))
            // The content column's side and bottom room, kept while the rows scroll under it.
            setPadding(dp(16), dp(4), dp(16), dp(24))
            clipToPadding = false
        }
        // The grid scrolls by itself in place of the frame's scroll view, which would keep it from
        // recycling its rows.
        val frame = binding.root
        binding.scroll.visibility = View.GONE
        frame.addView(recycler, frame.indexOfChild(binding.scroll) + 1,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        render()
    }

    override fun onResume() {
        super.onResume()
        // A star may have changed inside the tool that was open.
        adapter.notifyDataSetChanged()
    }

    private fun render() {
        val categories = catalog.categoriesForChip(chip)
        val rows = buildList {
            for (category in categories) {
                // A card of one category shows it whole; there is nothing else to make room for.
                val collapse = categories.size > 1 && category.name !in expanded &&
                    category.tools.size > COLLAPSED_TOOLS
                val shown = if (collapse) category.tools.take(COLLAPSED_TOOLS) else category.tools
                add(HomeRow.Header(category, hidden = category.tools.size - shown.size))
                shown.forEach { add(HomeRow.Tool(it)) }
            }
        }
        adapter.submit(rows)
    }

    private fun openTool(tool: HomeTool) {
        Analytics.cardTap(this, tool.name, SOURCE)
        Crash.card(tool.name, SOURCE)
        val cls = routes[tool.name]
        if (cls == null) {
            Analytics.cardUnrouted(this, tool.name)
            Toast.makeText(this, getString(R.string.coming_soon, tool.name), Toast.LENGTH_SHORT).show()
            return
        }
        // As on Home, only tools with a screen become recent.
        prefs.addRecent(tool.name)
        InterstitialGate.openTool(this, tool.name) {
            if (!isFinishing) startActivity(Intent(this, cls))
        }
    }

    companion object {
        const val EXTRA_CHIP_INDEX = "chip_index"
        private const val COLUMNS = 4
        /** Two rows of the four-column grid. */
        private const val COLLAPSED_TOOLS = 8
        private const val SOURCE = "category"
    }
}
