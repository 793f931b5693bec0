/*
 * Binds a fixed list of history entries into rows, each showing the tool's display name, an icon,
 * the entry's summary and result, and a time relative to now. Row taps reach the optional handler
 * only when one was given to the constructor.
 */
package com.norvolio.smarttools.ui

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norvolio.smarttools.R
import com.norvolio.smarttools.data.Catalog
import com.norvolio.smarttools.data.HistoryEntry
import com.norvolio.smarttools.data.catalogDisplay
import com.norvolio.smarttools.databinding.ItemHistoryBinding

/**
 * Calculation history rows. When [onOpen] is supplied, tapping a row passes its entry to it.
 */
class HistoryAdapter(
    private val items: List<HistoryEntry>,
    private val onOpen: ((HistoryEntry) -> Unit)? = null,
) : RecyclerView.Adapter<HistoryAdapter.VH>() {

    inner class VH(val b: ItemHistoryBinding) : RecyclerView.ViewHolder(b.root)

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val e = items[position]
        val ctx = holder.b.root.context
        // The listener is set again on every bind, so a recycled row opens the entry now at its
        // position. It is never set when onOpen is null.
        onOpen?.let { handler -> holder.b.root.setOnClickListener { handler(e) } }
        holder.b.toolName.text = catalogDisplay(ctx, e.toolId)
        // Catalog metadata is matched by tool name. An unknown tool, or an icon resolving to 0,
        // falls back to the history icon.
        val meta = Catalog.load(ctx).allTools.firstOrNull { it.name == e.toolId }
        val icon = meta?.iconRes(ctx) ?: 0
        holder.b.icon.setImageResource(
            if (icon != 0) icon else R.drawable.ic_nav_history
        )
        holder.b.detail.text = "${e.summary}  →  ${e.result}"
        // Measured against the clock at bind time, so the label only changes when the row is
        // rebound. Spans shorter than a minute are not shown in seconds.
        holder.b.time.text = DateUtils.getRelativeTimeSpanString(
            e.timestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS
        )
    }
}
