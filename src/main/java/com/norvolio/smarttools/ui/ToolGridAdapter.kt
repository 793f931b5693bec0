/*
 * Shows a list of ToolMeta entries as tappable cards, each with an icon, title and subtitle, and
 * opens the entry's activity when tapped. The list sits in a mutable field that submit replaces as
 * a whole, after which every row is redrawn.
 */
package com.norvolio.smarttools.ui

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norvolio.smarttools.calc.ToolMeta
import com.norvolio.smarttools.databinding.ItemToolBinding

class ToolGridAdapter(private var items: List<ToolMeta>) :
    RecyclerView.Adapter<ToolGridAdapter.VH>() {

    /**
     * Keeps the inflated item binding so binding can reach the row's views directly.
     */
    inner class VH(val b: ItemToolBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemToolBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val ctx = holder.b.root.context
        holder.b.icon.setImageResource(item.iconRes)
        holder.b.title.setText(item.titleRes)
        holder.b.subtitle.setText(item.subtitle)
        // The listener is set again on every bind and captures this position's item, so a recycled
        // holder never launches the activity of the row it showed before.
        holder.b.root.setOnClickListener {
            ctx.startActivity(Intent(ctx, item.activity))
        }
    }

    fun submit(list: List<ToolMeta>) {
        items = list
        // No diff is computed between the old and new lists, so every visible row is rebound.
        notifyDataSetChanged()
    }
}
