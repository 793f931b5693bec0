/*
 * Builds the home screen: a searchable grid of tools, a recents row, category chips, an optional
 * native ad slot and a promo banner for non-Pro users. onViewCreated loads the catalog, wires the
 * grid adapter and listeners, then calls rebuild, which turns either the search query or the
 * default layout into HomeRow items for the adapter. refresh runs on every resume or unhide to
 * drop ads and the promo once the user is Pro. Tapping a tool records it as recent, then opens the
 * activity found in routes through InterstitialGate.
 */
package com.norvolio.smarttools.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ads.AdManager
import com.norvolio.smarttools.ads.InterstitialGate
import com.norvolio.smarttools.calc.ToolCatalog
import com.norvolio.smarttools.data.Catalog
import com.norvolio.smarttools.data.HomeTool
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.data.catalogDisplay
import com.norvolio.smarttools.databinding.FragmentHomeBinding
import com.norvolio.smarttools.fb.Analytics
import com.norvolio.smarttools.fb.Crash
import com.norvolio.smarttools.fb.Remote
import com.norvolio.smarttools.tools.ExtraTools

class HomeFragment : Fragment() {

    private var _b: FragmentHomeBinding? = null
    /**
     * Throws if used after onDestroyView, so every callback that can arrive late checks _b first.
     */
    private val b get() = _b!!

    private lateinit var adapter: HomeGridAdapter
    private var nativeAds: List<NativeAd> = emptyList()
    /**
     * A fragment field rather than view state, so the ad pool is requested at most once per
     * fragment instance, even after the view is recreated.
     */
    private var nativeAdRequested = false

    /**
     * Registered as a property initializer, because registerForActivityResult must be called
     * before the fragment is created.
     */
    private val micPermission: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startVoiceSearch()
        else Toast.makeText(requireContext(), getString(R.string.voice_search_permission_denied), Toast.LENGTH_SHORT).show()
    }

    // tool name -> activity, from the tool catalog plus the extra tools
    private val routes: Map<String, Class<*>?> by lazy {
        // In Map plus, later keys win, so an ExtraTools entry replaces a catalog entry with the
        // same name; null values are kept and are treated as unrouted by openTool.
        ToolCatalog.all.associate { it.englishName to it.activity } + ExtraTools.routes
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentHomeBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Native ads must be destroyed explicitly; nativeAdRequested stays true, so the pool is
        // not requested again.
        nativeAds.forEach { it.destroy() }
        nativeAds = emptyList()
        _b = null
    }

    /**
     * Set once and never reset, so the impression is logged once per fragment instance, however
     * many times applyRemote runs.
     */
    private var promoLogged = false
    private fun applyRemote() {
        if (_b == null) return
        val promo = Remote.promoMessage()
        // The banner shows only when neither the local Pro flag nor the remote unlock is set and
        // the promo text is non-blank; otherwise it is hidden.
        if (!Remote.proUnlocked() && !Prefs.get(requireContext()).isPro && promo.isNotBlank()) {
            b.promoBanner.text = promo
            b.promoBanner.visibility = View.VISIBLE
            // log the promo impression only once
            if (!promoLogged) { Analytics.promoShown(requireContext(), promo); promoLogged = true }
            b.promoBanner.setOnClickListener {
                Analytics.promoClick(requireContext(), promo)
                openPaywall()
            }
        } else b.promoBanner.visibility = View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Brand: "Pro" in bold accent color
        paintBrand()

        // rebuild and chipEmoji read catalog, so this must run before the first rebuild and before
        // any listener that triggers one.
        catalog = Catalog.load(requireContext())
        // Hero question
        b.tagline.text = getString(R.string.home_question)

        val prefs = Prefs.get(requireContext())
        adapter = HomeGridAdapter(
            onTool = { openTool(it) },
            isFav = { prefs.isFavorite(it) },
            onToggleFav = { prefs.toggleFavorite(it.name) },
            onCategorySelect = { openCategory(it) }
        )
        // 4-column grid; the adapter decides each row's span
        val layout = GridLayoutManager(requireContext(), 4).apply {
            // Each position's span is out of 4; a full-width row would return 4 and a single tool
            // card a smaller share.
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int =
                    adapter.spanSize(position, 4)
            }
        }
        b.toolsRecycler.layoutManager = layout
        b.toolsRecycler.adapter = adapter
        b.toolsRecycler.addItemDecoration(
            HomeGridDecoration(resources.getDimensionPixelSize(R.dimen.st_grid_gap))
        )

        // Request the native ad pool once, for free users only
        if (!nativeAdRequested && !prefs.isPro && !Remote.proUnlocked()) {
            nativeAdRequested = true
            AdManager.loadNativeAdPool(requireContext(), NATIVE_AD_POOL_SIZE) { ads ->
                if (_b == null) {
                    ads.forEach { it.destroy() }
                    return@loadNativeAdPool
                }
                nativeAds = ads
                adapter.nativeAds = ads
                val q = b.search.text?.toString().orEmpty()
                // While a search is active the results are left untouched; the ad row appears on
                // the next rebuild with an empty query.
                if (q.isEmpty()) rebuild()
            }
        }

        b.search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Uses the raw text, so a query of only spaces shows the clear button even though
                // rebuild trims it to empty.
                b.searchClear.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                rebuild()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        b.searchClear.setOnClickListener { b.search.setText("") }
        b.searchMic.setOnClickListener { onMicTapped() }

        b.crown.setOnClickListener {
            if (prefs.isPro || Remote.proUnlocked()) {
                // hand off to the Settings tab (bottom nav)
                requireActivity().findViewById<BottomNavigationView?>(R.id.bottomNav)
                    ?.selectedItemId = R.id.nav_settings
            } else openPaywall()
        }

        rebuild()
        applyRemote()
        // Re-applies the banner whenever remote values arrive; applyRemote returns early if the
        // view is gone by then.
        Remote.refresh { applyRemote() }
    }

    private fun paintBrand() {
        val full = getString(R.string.app_name)
        b.brand.text = boldAccent(full, "Pro") ?: full
    }

    /** Paints the first occurrence of [target] in bold accent color (Montserrat Bold). */
    private fun boldAccent(full: String, target: String): SpannableString? {
        // Only the first match is styled: for "ABC Pro", start is 4 and end is 7; if target is
        // absent the caller falls back to plain text.
        val start = full.indexOf(target)
        if (start < 0) return null
        val end = start + target.length
        val mont = ResourcesCompat.getFont(requireContext(), R.font.montserrat_bold)
            ?: Typeface.DEFAULT_BOLD
        return SpannableString(full).apply {
            setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.st_accent)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(CustomTypefaceSpan(mont), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * A MetricAffectingSpan changes both measuring and drawing, so the text width matches the
     * custom font; fake bold is turned off because the font is already bold.
     */
    private class CustomTypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
        private fun apply(paint: TextPaint) {
            paint.typeface = typeface
            paint.isFakeBoldText = false
        }
        override fun updateDrawState(ds: TextPaint) = apply(ds)
        override fun updateMeasureState(paint: TextPaint) = apply(paint)
    }

    private lateinit var catalog: Catalog

    /** Rebuilds the home state: rows (empty search) or search results (typing). */
    private fun rebuild(resetScroll: Boolean = true) {
        // Trimmed, so whitespace-only input shows the default rows instead of search results.
        val query = b.search.text?.toString()?.trim().orEmpty()
        val rows: List<HomeRow> = if (query.isNotEmpty()) {
            // Matches case-insensitively against both the internal name and the localized label.
            catalog.allTools
                .filter { it.name.contains(query, true) || it.label(requireContext()).contains(query, true) }
                .map { HomeRow.Tool(it) }
        } else {
            val rows = mutableListOf<HomeRow>()
            // Recent names with no matching tool are dropped before the limit of 8 is applied, so
            // up to 8 valid tools are shown in recents order.
            val recentTools = Prefs.get(requireContext()).recents()
                .mapNotNull { name -> catalog.allTools.firstOrNull { it.name == name } }
                .take(8)
            if (recentTools.isNotEmpty()) rows += HomeRow.Recent(recentTools)
            rows += HomeRow.CategoryGrid(
                catalog.chips.map { chip ->
                    CategoryChipItem(
                        emoji = chipEmoji(chip),
                        label = catalogDisplay(requireContext(), chip),
                        toolCount = catalog.categoriesForChip(chip).sumOf { it.tools.size }
                    )
                }
            )
            // A single slot at index 0 matches the pool size of 1 requested in onViewCreated.
            if (nativeAds.isNotEmpty()) rows += HomeRow.NativeAdSlot(0)
            rows
        }
        // Typing resets to the top; refresh passes false so the layout manager's saved state is
        // restored after the new rows are submitted and the scroll position holds.
        if (resetScroll) {
            adapter.submit(rows).also {
                b.toolsRecycler.scrollToPosition(0)
            }
        } else {
            val layout = b.toolsRecycler.layoutManager
            val state = layout?.onSaveInstanceState()
            adapter.submit(rows)
            if (state != null) layout?.onRestoreInstanceState(state)
        }
    }

    private fun chipEmoji(chip: String): String = when {
        // The "All" chip matches case-insensitively; other chips take their first category's
        // emoji, or the wrench when the chip has no category or emoji.
        chip.equals("All", true) -> "🧰"
        else -> catalog.categoriesForChip(chip).firstOrNull()?.emoji ?: "🔧"
    }

    private fun refresh() {
        if (_b == null) return
        // The user became Pro: drop any loaded ads and re-run applyRemote to hide the
        // promo.
        val pro = Prefs.get(requireContext()).isPro || Remote.proUnlocked()
        // Becoming Pro destroys any loaded ads and clears them from the adapter, so the next
        // rebuild adds no ad row.
        if (pro && nativeAds.isNotEmpty()) {
            nativeAds.forEach { it.destroy() }
            nativeAds = emptyList()
            adapter.nativeAds = emptyList()
        }
        // applyRemote hides the banner now that either Pro check passes.
        if (pro) applyRemote()
        // Only the default rows are rebuilt; active search results are left as they are.
        if (b.search.text.isNullOrEmpty()) rebuild(resetScroll = false)
    }

    /**
     * With show/hide navigation, onResume does not fire when the fragment is shown again, so the
     * same refresh runs here.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refresh()
    }

    override fun onResume() {
        super.onResume()
        refresh()
        com.norvolio.smarttools.ads.InterstitialGate.preloadIfNext(requireContext())
    }

    // ---- Voice search ----

    private fun onMicTapped() {
        // With the permission already granted, search starts directly; otherwise the request goes
        // through micPermission, whose callback starts search only if granted.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED
        ) startVoiceSearch()
        else micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }

    private fun startVoiceSearch() {
        if (_b == null) return
        VoiceSearchSheet.show(requireContext()) { spoken ->
            if (_b == null) return@show // view destroyed before the result arrived
            // setText fires the TextWatcher, which rebuilds the search results; the selection then
            // puts the cursor after the spoken text.
            b.search.setText(spoken)
            b.search.setSelection(spoken.length)
        }
    }

    private fun openTool(tool: HomeTool) {
        Analytics.cardTap(requireContext(), tool.name, "home_grid")
        Crash.card(tool.name, "home_grid")
        // Null both for a name missing from routes and for a name mapped to a null activity; both
        // cases show the coming-soon toast.
        val cls = routes[tool.name]
        if (cls == null) {
            Analytics.cardUnrouted(requireContext(), tool.name)
            Toast.makeText(requireContext(), getString(R.string.coming_soon, tool.name), Toast.LENGTH_SHORT).show()
            return
        }
        // Recorded before the interstitial gate, so the tool shows in recents even if the callback
        // later finds the fragment detached.
        Prefs.get(requireContext()).addRecent(tool.name)
        InterstitialGate.openTool(requireActivity(), tool.name) {
            // The gate's callback can run after the fragment is detached, when requireContext
            // would throw.
            if (!isAdded) return@openTool
            startActivity(Intent(requireContext(), cls))
        }
    }

    private fun openCategory(chipIndex: Int) {
        startActivity(
            Intent(requireContext(), CategoryToolsActivity::class.java)
                .putExtra("chip_index", chipIndex)
        )
    }

    private fun openPaywall() {
        startActivity(Intent(requireContext(), PaywallActivity::class.java))
    }

    companion object {
        /** Number of native ads requested for the home grid. */
        private const val NATIVE_AD_POOL_SIZE = 1
    }
}
