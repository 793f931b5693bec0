/*
 * Shows stored calculation history as a list, with chips that narrow it to one tool, a header
 * action that clears history, and a native ad slot for non-pro users. render() re-reads the store
 * and rebuilds the chips and adapter each time. It runs on view creation, on resume, when the
 * fragment is unhidden, after a chip tap and after a confirmed clear. The binding exists only
 * between onCreateView and onDestroyView, so refresh and the ad callback check _b before touching
 * views. Tapping a row looks up the tool's activity in routes and starts it.
 */
package com.norvolio.smarttools.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.ads.nativead.NativeAd
import com.norvolio.smarttools.R
import com.norvolio.smarttools.ads.AdManager
import com.norvolio.smarttools.calc.ToolCatalog
import com.norvolio.smarttools.data.HistoryStore
import com.norvolio.smarttools.data.Prefs
import com.norvolio.smarttools.data.catalogDisplay
import com.norvolio.smarttools.databinding.FragmentFeedBinding
import com.norvolio.smarttools.fb.Analytics
import com.norvolio.smarttools.fb.Crash
import com.norvolio.smarttools.fb.Remote
import com.norvolio.smarttools.tools.ExtraTools

/**
 * The History tab: past calculations, optionally narrowed to one tool. The tool chips only
 * appear when more than one tool has entries.
 */
class HistoryFragment : Fragment() {

    private var _b: FragmentFeedBinding? = null
    /**
     * Throws when read outside the view's lifetime. Code that can run after onDestroyView reads _b
     * instead.
     */
    private val binding get() = _b!!
    private var nativeAd: NativeAd? = null
    /**
     * Set on the first request and never cleared, including in onDestroyView.
     */
    private var nativeAdRequested = false

    /** The chip views ("All" plus one per tool) from the last [buildChips] call. */
    private val chipViews = mutableListOf<TextView>()

    /** The tool the list is narrowed to, or `""` for "everything". */
    private var selectedTool: String = ""

    /** English-name → Activity, built from [ToolCatalog] plus the [ExtraTools] routes. */
    private val routes: Map<String, Class<*>?> by lazy {
        buildMap {
            // ExtraTools routes are added last, so they replace catalog entries with the same key.
            // Values may be null, and openTool then stops.
            ToolCatalog.all.forEach { put(it.englishName, it.activity) }
            putAll(ExtraTools.routes)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentFeedBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.headerTitle.text = getString(R.string.nav_history)
        binding.recycler.layoutManager = LinearLayoutManager(requireContext())
        // The clear covers only the selected chip's tool, or everything when "All" is selected.
        binding.headerAction.setOnClickListener { confirmClear() }
        render()
        loadNativeAdOnce()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Show and hide transactions do not call onResume, so the list is refreshed here too.
        if (!hidden) refresh()
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        // Can be called while no view exists, so it stops before touching the binding.
        if (_b == null) return
        // Pro comes from either local prefs or the remote flag. Either one removes the current ad
        // and hides its slot.
        if (Prefs.get(requireContext()).isPro || Remote.proUnlocked()) {
            // Drop the ad once pro is active.
            nativeAd?.destroy(); nativeAd = null
            binding.nativeAdSlot.removeAllViews(); binding.nativeAdSlot.visibility = View.GONE
        }
        render()
    }

    /** Requests the native ad at most once; pro users get none. */
    private fun loadNativeAdOnce() {
        if (nativeAdRequested) return
        if (Prefs.get(requireContext()).isPro || Remote.proUnlocked()) return
        // Set before the asynchronous load starts, so repeated calls cannot queue more requests.
        nativeAdRequested = true
        AdManager.loadNativeAd(requireContext()) { ad ->
            val b = _b
            // The ad may arrive after the view was destroyed. It is then destroyed instead of
            // being kept.
            if (b == null) { ad.destroy(); return@loadNativeAd }
            nativeAd = ad
            b.nativeAdSlot.removeAllViews()
            b.nativeAdSlot.addView(AdManager.buildNativeAdView(requireContext(), ad))
            b.nativeAdSlot.visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The ad's view lived in this binding's slot, so the ad is released along with it.
        nativeAd?.destroy(); nativeAd = null
        _b = null
    }

    private fun render() {
        // Re-read on every render so that entries added or cleared elsewhere show up.
        val all = HistoryStore.get(requireContext()).entries()

        if (all.isEmpty()) {
            binding.recycler.visibility = View.GONE
            binding.empty.visibility = View.VISIBLE
            binding.emptyIcon.setImageResource(R.drawable.ic_nav_history)
            binding.emptyText.text = getString(R.string.history_empty)
            binding.headerAction.visibility = View.GONE
            binding.headerSubtitle.text = getString(R.string.history_nothing_yet)
            binding.chipsScroll.visibility = View.GONE
            return
        }

        // Tools that have at least one entry.
        val usedTools = all.map { it.toolId }.distinct()
        // Reset a selection whose tool no longer has entries.
        if (selectedTool.isNotEmpty() && selectedTool !in usedTools) selectedTool = ""
        // With a single tool, the chips are hidden and the filter is dropped. For example, entries
        // A and A give usedTools [A], so there are no chips and both rows show.
        if (usedTools.size > 1) {
            binding.chipsScroll.visibility = View.VISIBLE
            buildChips(usedTools)
        } else {
            binding.chipsScroll.visibility = View.GONE
            selectedTool = ""
        }

        // With entries A, B, A and B selected, one row shows and the subtitle counts 1.
        val items = if (selectedTool.isEmpty()) all else all.filter { it.toolId == selectedTool }
        binding.recycler.adapter = HistoryAdapter(items) { openTool(it.toolId) }
        binding.recycler.visibility = View.VISIBLE
        binding.empty.visibility = View.GONE
        // Counts the rows shown, not all stored entries.
        binding.headerSubtitle.text = resources.getQuantityString(R.plurals.calculations, items.size, items.size)
        binding.headerAction.visibility = View.VISIBLE
        binding.headerAction.text = getString(
            if (selectedTool.isEmpty()) R.string.history_clear else R.string.history_clear_short,
        )
    }

    /** "All" plus one chip per distinct tool, using the item_home_chip layout. */
    private fun buildChips(usedTools: List<String>) {
        // The empty id at index 0 is the "All" chip, matching the meaning of an empty
        // selectedTool.
        val options = listOf("") + usedTools
        binding.chips.removeAllViews()
        chipViews.clear()
        options.forEachIndexed { index, toolId ->
            val chip = layoutInflater.inflate(
                R.layout.item_home_chip, binding.chips, false,
            ) as TextView
            chip.text = if (index == 0) getString(R.string.catx_all)
            else catalogDisplay(requireContext(), toolId)
            chip.isSelected = toolId == selectedTool
            chip.setOnClickListener {
                // Tapping the chip that is already selected does nothing and skips a rebuild.
                if (toolId == selectedTool) return@setOnClickListener
                selectedTool = toolId
                chipViews.forEach { it.isSelected = false }
                chip.isSelected = true
                // render calls buildChips again, so these chip views are replaced right away.
                render()
            }
            chipViews.add(chip)
            binding.chips.addView(chip)
        }
    }

    /**
     * Asks before clearing. When a tool is selected only that tool's entries are cleared,
     * otherwise the whole history.
     */
    private fun confirmClear() {
        val store = HistoryStore.get(requireContext())
        // The scope is captured when the dialog opens, so confirming clears what the dialog named.
        val scopedTo = selectedTool
        val (title, message) = if (scopedTo.isEmpty()) {
            getString(R.string.history_clear) to getString(R.string.history_clear_all_msg)
        } else {
            getString(R.string.history_clear_tool, catalogDisplay(requireContext(), scopedTo)) to
                getString(R.string.history_clear_tool_msg, catalogDisplay(requireContext(), scopedTo))
        }
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.history_clear)) { _, _ ->
                if (scopedTo.isEmpty()) store.clear() else store.clear(scopedTo)
                // If the selected tool has no entries left, render resets the selection to "All".
                render()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun openTool(toolId: String) {
        // Logged before the route lookup, so taps on tools without a route are recorded too.
        Analytics.cardTap(requireContext(), toolId, "history")
        Crash.card(toolId, "history")
        // With no route or a null activity, nothing starts and the recent list stays unchanged.
        val target = routes[toolId] ?: return
        Prefs.get(requireContext()).addRecent(toolId)
        startActivity(Intent(requireContext(), target))
    }
}
