package com.norvolio.smarttools.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.gms.ads.nativead.NativeAd
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ads.AdManager
import com.norvolio.smarttools.ads.InterstitialGate
import com.norvolio.smarttools.calc.ToolCatalog
import com.norvolio.smarttools.data.Catalog
import com.norvolio.smarttools.data.HomeCategory
import com.norvolio.smarttools.data.HomeTool
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.data.catalogDisplay
import com.norvolio.smarttools.databinding.FragmentFeedBinding
import com.norvolio.smarttools.fb.Analytics
import com.norvolio.smarttools.fb.Crash
import com.norvolio.smarttools.fb.Remote
import com.norvolio.smarttools.tools.ExtraTools

/** Bottom-nav "Favorites": the user's pinned tools, grouped by category with a category filter,
 *  in a grid. */
class FavoritesFragment : Fragment() {

    private var _binding: FragmentFeedBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView. Outside that window _binding is null and
     * this throws.
     */
    private val b get() = _binding!!
    private lateinit var adapter: HomeGridAdapter
    private lateinit var catalog: Catalog
    private var nativeAd: NativeAd? = null
    private var nativeAdRequested = false

    // Display route: catalog English name → its Activity, plus the extra tools' routes.
    private val routes: Map<String, Class<*>?> by lazy {
        // With Map `+`, an ExtraTools route replaces a catalog route that has the same name.
        ToolCatalog.all.associate { it.englishName to it.activity } + ExtraTools.routes
    }

    // Category-chip filter; "" means "All".
    private val chipViews = ArrayList<TextView>()
    private var selectedCategory = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentFeedBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        catalog = Catalog.load(requireContext())
        b.headerTitle.text = getString(R.string.nav_favorites)

        adapter = HomeGridAdapter(
            onTool = { tool -> openTool(tool) },      // open the tapped tool
            isFav = { name -> Prefs.get(requireContext()).isFavorite(name) },
            onToggleFav = { tool ->
                val now = Prefs.get(requireContext()).toggleFavorite(tool.name)
                // Un-pinning removes the card → re-render after this callback returns.
                b.recycler.post { render() }
                now
            }
        )
        val glm = GridLayoutManager(requireContext(), 3)
        glm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // The 3 here must equal the span count given to GridLayoutManager above, or rows such
            // as headers will not fill the width.
            override fun getSpanSize(position: Int): Int = adapter.spanSize(position, 3)
        }
        b.recycler.layoutManager = glm
        b.recycler.adapter = adapter
        b.recycler.addItemDecoration(
            HomeGridDecoration(resources.getDimensionPixelSize(R.dimen.st_grid_gap))
        )
        render()
        // Load the native ad once (skipped for Pro).
        loadNativeAdOnce()
    }

    private fun openTool(tool: HomeTool) {
        Analytics.cardTap(requireContext(), tool.name, "favorites")
        Crash.card(tool.name, "favorites")
        val cls = routes[tool.name]
        if (cls == null) {
            // No native screen for this catalog entry yet: log the gap and show "coming soon".
            Analytics.cardUnrouted(requireContext(), tool.name)
            Toast.makeText(requireContext(), getString(R.string.coming_soon, tool.name), Toast.LENGTH_SHORT).show()
            return
        }
        // The interstitial gate may show an ad before opening the tool.
        InterstitialGate.openTool(requireActivity(), tool.name) {
            if (!isAdded) return@openTool   // user backed out during the ad → don't launch into a torn-down fragment
            startActivity(Intent(requireContext(), cls))
        }
    }

    /** Re-read favorites after returning from a tool. */
    private fun refresh() {
        // onResume and onHiddenChanged can both call this. Without a view there is nothing to
        // update.
        if (_binding == null) return
        // If Pro became active meanwhile, tear the loaded native ad down.
        val prefs = Prefs.get(requireContext())
        // Pro means either the local flag or the remote unlock. loadNativeAdOnce uses the same
        // check.
        if (prefs.isPro || Remote.proUnlocked()) {
            nativeAd?.destroy(); nativeAd = null
            b.nativeAdSlot.removeAllViews(); b.nativeAdSlot.visibility = View.GONE
        }
        render()
    }

    private fun render() {
        val prefs = Prefs.get(requireContext())
        // Pinned tools per category, category order preserved; empty categories dropped.
        val cats = catalog.categories
            .map { c -> c.copy(tools = c.tools.filter { prefs.isFavorite(it.name) }) }
            .filter { it.tools.isNotEmpty() }
        // The count is passed twice: once to choose the plural form and once as the format
        // argument. For example, 1 gives the singular text and 5 gives the plural text with "5".
        val total = cats.sumOf { it.tools.size }
        b.headerSubtitle.text =
            if (total == 0) getString(R.string.favorites_empty_short)
            else resources.getQuantityString(R.plurals.pinned_tools, total, total)

        // With no favorites, the chips and grid are hidden and the empty state is shown. The
        // return skips adapter.submit, so the hidden grid keeps its old rows.
        if (total == 0) {
            b.chipsScroll.visibility = View.GONE
            b.recycler.visibility = View.GONE
            b.empty.visibility = View.VISIBLE
            b.emptyIcon.setImageResource(R.drawable.ic_star)
            b.emptyText.text = getString(R.string.favorites_empty)
            return
        }
        b.empty.visibility = View.GONE
        b.recycler.visibility = View.VISIBLE

        // Category chips appear only when favorites span 2+ categories (one row needs no filter).
        if (cats.size > 1) {
            b.chipsScroll.visibility = View.VISIBLE
            buildChips(cats)
        } else {
            b.chipsScroll.visibility = View.GONE
            // With one category there are no chips to change the filter. Clearing it means a
            // leftover selection can never hide the only category.
            selectedCategory = ""
        }

        // An empty selectedCategory matches every category. Otherwise only the chosen category's
        // header and tools are listed.
        val shown = cats.filter { selectedCategory.isEmpty() || it.name == selectedCategory }
        val rows = buildList {
            for (c in shown) {
                add(HomeRow.Header(c))
                c.tools.forEach { add(HomeRow.Tool(it)) }
            }
        }
        adapter.submit(rows)
    }

    /** Inflate "All" + one pill per favorite category; selection is local. */
    private fun buildChips(cats: List<HomeCategory>) {
        // First chip ("All") maps to the `selectedCategory` sentinel "".
        val labels = listOf("All") + cats.map { it.name }
        // This runs before the filter in render(), so a stale selection is cleared first and never
        // leaves the grid with no rows.
        if (selectedCategory.isNotEmpty() && cats.none { it.name == selectedCategory }) {
            selectedCategory = ""    // category emptied since last render → fall back to All
        }
        b.chips.removeAllViews()
        chipViews.clear()
        labels.forEachIndexed { i, label ->
            val target = if (i == 0) "" else label
            val chip = layoutInflater.inflate(R.layout.item_home_chip, b.chips, false) as TextView
            chip.text = catalogDisplay(requireContext(), label)
            // After each rebuild, exactly one chip is selected: the one whose target equals
            // selectedCategory.
            chip.isSelected = target == selectedCategory
            chip.setOnClickListener {
                if (selectedCategory != target) {
                    selectedCategory = target
                    chipViews.forEach { it.isSelected = false }
                    chip.isSelected = true
                    // render() rebuilds the chips and the grid with the new filter.
                    render()
                }
            }
            chipViews += chip
            b.chips.addView(chip)
        }
    }

    /** Requests one native ad per view and shows it in the ad slot. */
    private fun loadNativeAdOnce() {
        val prefs = Prefs.get(requireContext())
        if (nativeAdRequested || prefs.isPro || Remote.proUnlocked()) return
        // Set before the request is sent, so a second call while the first load is pending returns
        // early instead of requesting again.
        nativeAdRequested = true
        AdManager.loadNativeAd(requireContext()) { ad ->
            if (_binding == null) { ad.destroy(); return@loadNativeAd }
            nativeAd = ad
            b.nativeAdSlot.removeAllViews()
            b.nativeAdSlot.addView(AdManager.buildNativeAdView(requireContext(), ad))
            b.nativeAdSlot.visibility = View.VISIBLE
        }
    }

    // Re-render when the fragment becomes visible again and on resume.
    override fun onHiddenChanged(hidden: Boolean) { super.onHiddenChanged(hidden); if (!hidden) refresh() }
    override fun onResume() { super.onResume(); refresh() }

    override fun onDestroyView() {
        super.onDestroyView()
        nativeAd?.destroy(); nativeAd = null   // free the loaded ad
        _binding = null
    }
}
